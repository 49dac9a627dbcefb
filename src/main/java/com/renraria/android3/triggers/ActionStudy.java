/*
 * Keeps every past response that belongs to one study, answered or skipped, and passes them to the
 * inherited findResponsesThatMeetDecider. It adds the study id to a caller-supplied map when
 * refType is "study".
 */
package com.renraria.android3.triggers;

import com.renraria.android3.db.PastResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActionStudy extends Action
{
	public String refType;
	public String refId;

	private List<PastResponse> findRelevantResponses (List<PastResponse> responses)
	{
		// All responses from a certain study - whether skipped or answered, as long as it was a part of that study
		List<PastResponse> relevant = new ArrayList<>();
		for (PastResponse response : responses) {
			// Matching is by studyId alone, so questionId, surveyId and the skip flags are not
			// consulted.
			if (response.studyId != null && response.studyId.equals(this.refId)) {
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
		List<String> studyIds = referenceIds.get("studyIds");

		// Any refType other than "study" leaves the map unchanged. The list is appended in place,
		// so the map already holds the new id.
		if (this.refType != null && this.refId != null && this.refType.equals("study")) {
			studyIds.add(this.refId);
		}

		if (studyIds != null && studyIds.size() > 0) {
			referenceIds.put("studyIds", studyIds);
		}

		return referenceIds;
	}
}
