/*
 * Keeps past numeric answers to one question that equal a target value exactly, then passes them
 * to the inherited findResponsesThatMeetDecider. It also adds the referenced id to a
 * caller-supplied map of id lists. Unlike the sibling actions, findRelevantResponses here is
 * public.
 */
package com.renraria.android3.triggers;

import com.renraria.android3.db.PastResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActionValue extends Action
{
	public String refType;
	public String refId;
	/**
	 * Compared with the answer's longValue(): with value 2, answers 1, 2 and 3 keep only 2.
	 */
	public long value;

	public List<PastResponse> findResponsesThatSatisfyActions(List<PastResponse> responses)
	{
		return findResponsesThatMeetDecider(findRelevantResponses(responses));
	}

	public List<PastResponse> findRelevantResponses(List<PastResponse> responses)
	{
		List<PastResponse> relevant = new ArrayList<>();
		for (PastResponse response : responses) {
			// Skipped, condition-skipped and time-skipped answers never match, and neither do
			// answers without a number.
			if (response.questionId != null && response.questionId.equals(this.refId) && !response.skipped && !response.conditionSkipped && !response.timeSkipped) {
				// compare to number value
				if (response.numberResponse != null && response.numberResponse.longValue() == value) {
					relevant.add(response);
				}
			}
		}
		return relevant;
	}

	public HashMap<String, List<String>> getReferenceIdsFromAction(HashMap<String, List<String>> referenceIds)
	{
		List<String> studyIds = referenceIds.get("studyIds");
		List<String> surveyIds = referenceIds.get("surveyIds");
		List<String> questionIds = referenceIds.get("questionIds");
		if (this.refType != null && this.refId != null) {
			// refType sends refId to the question, survey or study list, and an unknown refType
			// adds nothing. The lists change in place, and non-empty ones are put back under their
			// own keys.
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
