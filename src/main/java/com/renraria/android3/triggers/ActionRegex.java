/*
 * Tests past text answers to one question against a regular expression and passes the matching
 * responses to the inherited findResponsesThatMeetDecider. It also adds refId to the caller's
 * question id list.
 */
package com.renraria.android3.triggers;

import com.renraria.android3.db.PastResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class ActionRegex extends Action
{
	public String refId;
	public RegexValidation regexValidation;


	/**
	 * pattern is the expression that is applied; description is not read here.
	 */
	public class RegexValidation
	{
		public String description;
		public String pattern;
	}

	private List<PastResponse> findRelevantResponses (List<PastResponse> responses)
	{
		List<PastResponse> relevant = new ArrayList<>();
		for (PastResponse response : responses) {
			// Only unskipped answers to refId are tested. Pattern.matches needs the whole string
			// to match, so pattern "[0-9]+" accepts "42" but not "42a". A missing pattern or a
			// missing text answer excludes the response.
			if (response.questionId != null && response.questionId.equals(this.refId) && !response.skipped && !response.conditionSkipped && !response.timeSkipped) {
				// match the string response against the regex pattern
				if (response.stringResponse != null
						&& this.regexValidation != null
						&& this.regexValidation.pattern != null
						&& Pattern.matches(this.regexValidation.pattern, response.stringResponse)) {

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

	/**
	 * Adds refId, the question whose answers are matched, to the map's "questionIds" list.
	 */
	public HashMap<String, List<String>> getReferenceIdsFromAction(HashMap<String, List<String>> referenceIds)
	{
		// Unlike the sibling actions, refId is added without any refType check.
		if (this.refId != null) {
			referenceIds.get("questionIds").add(this.refId);
		}

		return referenceIds;
	}
}
