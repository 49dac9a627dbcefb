/*
 * Tests past choice answers to one question by looking up each chosen option index in a table of
 * booleans, under a selector. Single-choice answers are read from numberResponse and multi-choice
 * answers from numberGroupResponse. The matches go to the inherited findResponsesThatMeetDecider,
 * and the referenced id can be added to a caller-supplied id map.
 */
package com.renraria.android3.triggers;

import com.renraria.android3.db.PastResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActionValues extends Action
{
	public String refType;
	public String refId;
	/**
	 * Compared with "any" and "none" below; in the single-choice branch any other value adds
	 * nothing.
	 */
	public String selector;
	/**
	 * Indexed by option number: values.get(i) says whether choosing option i counts as true, and a
	 * null entry counts as false.
	 */
	public List<Boolean> values;

	public List<PastResponse> findRelevantResponses (List<PastResponse> responses)
	{
		List<PastResponse> relevant = new ArrayList<>();
		for (PastResponse response: responses) {
			// Here a null skip flag counts as not skipped. An empty values table matches nothing.
			if (response.questionId != null && response.questionId.equals(this.refId)
					&& (response.skipped == null || !response.skipped)
					&& (response.conditionSkipped == null || !response.conditionSkipped)
					&& (response.timeSkipped == null || !response.timeSkipped)
					&& this.values.size() > 0) {

				// single choices will use the numberResponse
				if (response.numberResponse != null && response.numberResponse <= this.values.size() - 1) {
					// With values [false, true, false], numberResponse 1 reads true, so "any" adds
					// the response, and numberResponse 0 reads false, so "none" adds it.
					boolean valueResponse = false;
					if (this.values.get(response.numberResponse.intValue()) != null) {
						valueResponse = this.values.get(response.numberResponse.intValue());
					}
					if ((this.selector.equals("any") && valueResponse) || (this.selector.equals("none") && !valueResponse)) {
						relevant.add(response);
					}
				// multiple choices will use the numberGroupResponse
				} else if (response.numberGroupResponse.length > 0 && response.numberGroupResponse.length <= this.values.size()) {
					// Reached when numberResponse is null or past the table. The group needs
					// between one and values.size() picks.
					boolean valueResponse = false;
					switch (this.selector) {
						case "any":
							// Stops at the first chosen index flagged true, ignoring null or
							// out-of-range indices. With the table above, picks [0, 2] stay false
							// and picks [1, 2] become true.
							for (int i = 0; i < response.numberGroupResponse.length && !valueResponse; i++) {
								if (response.numberGroupResponse[i] != null && response.numberGroupResponse[i] <= this.values.size()-1 && this.values.get(response.numberGroupResponse[i]) != null) {
									valueResponse = this.values.get(response.numberGroupResponse[i]);
								}
							}
							break;
						case "none":
							// Starts true and turns false at the first chosen index flagged true,
							// so picks [0, 2] against the table above are added.
							valueResponse = true;
							for (int i = 0; i < response.numberGroupResponse.length && valueResponse; i++) {
								if (response.numberGroupResponse[i] != null && response.numberGroupResponse[i] <= this.values.size()-1 && this.values.get(response.numberGroupResponse[i]) != null) {
									valueResponse = !this.values.get(response.numberGroupResponse[i]);
								}
							}
							break;
						case "all":
							for (int i = 0; i < response.numberGroupResponse.length && valueResponse; i++) {
							}
							break;
					}

					// if the response was true, add to list
					if (valueResponse) {
						relevant.add(response);
					}
				}
			}
		}
		return relevant;
	}

	public List<PastResponse> findResponsesThatSatisfyActions(List<PastResponse> responses)
	{
		return findResponsesThatMeetDecider(findRelevantResponses(responses));
	}

	public HashMap<String, List<String>> getReferenceIdsFromAction(HashMap<String, List<String>> referenceIds)
	{
		List<String> studyIds = referenceIds.get("studyIds");
		List<String> surveyIds = referenceIds.get("surveyIds");
		List<String> questionIds = referenceIds.get("questionIds");
		if (this.refType != null && this.refId != null) {
			switch (this.refType) {
				case "question":
					questionIds.add(this.refId);
					break;
				case "survey":
					surveyIds.add(this.refId);
					break;
				case "study":
					studyIds.add(this.refId);
					break;
			}
		}

		if (studyIds != null && studyIds.size() > 0) {
			referenceIds.put("studyIds", studyIds);
		}
		if (surveyIds != null && surveyIds.size() > 0) {
			referenceIds.put("surveyIds", surveyIds);
		}
		if (questionIds != null && questionIds.size() > 0) {
			referenceIds.put("questionIds", questionIds);
		}

		return referenceIds;
	}
}
