/*
 * Keeps every past response to one question, answered or skipped, and passes them to the inherited
 * findResponsesThatMeetDecider. getReferenceIdsFromAction adds the question id to a
 * caller-supplied map of id lists.
 */
package com.renraria.android3.triggers;

import com.renraria.android3.db.PastResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActionQuestion extends Action
{
	public String refType;
	public String refId;

	private List<PastResponse> findRelevantResponses (List<PastResponse> responses)
	{
		// Can find any response, even if it was skipped or answered, as long as there is a response
		List<PastResponse> relevant = new ArrayList<>();
		for (PastResponse response: responses) {
			// Matching is by questionId alone; no skip flag or answer value is consulted.
			if (response.questionId != null && response.questionId.equals(this.refId)) {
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
		List<String> questionIds = referenceIds.get("questionIds");

		// Only a refType of "question" contributes, so study or survey types leave the map
		// unchanged. The list is appended in place, so the map already holds the new id.
		if (this.refType != null && this.refId != null && this.refType.equals("question")) {
			questionIds.add(this.refId);
		}

		if (questionIds != null && questionIds.size() > 0) {
			referenceIds.put("questionIds", questionIds);
		}

		return referenceIds;
	}
}
