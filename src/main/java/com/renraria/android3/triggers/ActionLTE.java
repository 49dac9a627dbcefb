/*
 * Keeps past answers to one question whose number is at or below a threshold, and adds the
 * referenced id to a caller-supplied map of id lists. findResponsesThatSatisfyActions filters with
 * findRelevantResponses, then hands the result to the inherited findResponsesThatMeetDecider.
 */
package com.renraria.android3.triggers;

import com.renraria.android3.db.PastResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActionLTE extends Action
{
	public String refType;
	public String refId;
	/**
	 * Inclusive upper bound, compared with the answer's longValue(): with value 5, answers 3, 5
	 * and 7 keep 3 and 5.
	 */
	public long value;

	private List<PastResponse> findRelevantResponses (List<PastResponse> responses)
	{
		List<PastResponse> relevant = new ArrayList<>();
		for (PastResponse response : responses) {
			// Only answers to refId count; skipped, condition-skipped and time-skipped responses
			// are dropped, as are answers without a number.
			if (response.questionId != null && response.questionId.equals(this.refId) && !response.skipped && !response.conditionSkipped && !response.timeSkipped) {
				// compare to number value
				if (response.numberResponse != null && response.numberResponse.longValue() <= this.value) {
					relevant.add(response);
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
			// refType picks the list that gets refId, and any other refType adds nothing. The
			// lists are changed in place, so the caller's map already holds the new id.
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
