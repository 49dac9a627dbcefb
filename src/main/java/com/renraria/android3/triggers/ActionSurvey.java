/*
 * Keeps every past response that belongs to one survey, answered or skipped, and passes them to
 * the inherited findResponsesThatMeetDecider. It adds the survey id to a caller-supplied map when
 * refType is "survey".
 */
package com.renraria.android3.triggers;

import com.renraria.android3.db.PastResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActionSurvey extends Action
{
	public String refType;
	public String refId;

	private List<PastResponse> findRelevantResponses (List<PastResponse> responses)
	{
		// All responses from a certain survey - whether skipped or answered, as long as it was a part of that survey
		List<PastResponse> relevant = new ArrayList<>();
		for (PastResponse response: responses) {
			// Matching is by surveyId alone, so questionId, studyId and the skip flags are not
			// consulted.
			if (response.surveyId != null && response.surveyId.equals(this.refId)) {
				relevant.add(response);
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
		List<String> surveyIds = referenceIds.get("surveyIds");

		// Any refType other than "survey" leaves the map unchanged. The list is appended in place,
		// so the map already holds the new id.
		if (this.refType != null && this.refId != null && this.refType.equals("survey")) {
			surveyIds.add(this.refId);
		}

		if (surveyIds != null && surveyIds.size() > 0) {
			referenceIds.put("surveyIds", surveyIds);
		}

		return referenceIds;
	}
}
