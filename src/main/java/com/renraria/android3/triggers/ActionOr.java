/*
 * Combines child actions with OR. Children are tried in list order, the first one that yields any
 * response decides, and the result holds at most one response.
 */
package com.renraria.android3.triggers;

import com.renraria.android3.db.PastResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActionOr extends Action
{
	public List<Action> actions;

	public List<PastResponse> findResponsesThatSatisfyActions(List<PastResponse> responses)
	{
		List<PastResponse> pastResponses = new ArrayList<>();
		List<PastResponse> relevant = new ArrayList<>();
		for (Action action: this.actions) {
			pastResponses = action.findResponsesThatSatisfyActions(responses);
			// Later children are not evaluated once one matches: children returning [], [r1, r2]
			// and [r3] give [r1].
			if (pastResponses.size() > 0) {
				break;
			}
		}
		// or will only return one response which will fulfill the action
		if (pastResponses.size() > 0) {
			relevant.add(pastResponses.get(0));
		}
		return relevant;
	}

	public HashMap<String, List<String>> getReferenceIdsFromAction(HashMap<String, List<String>> referenceIds)
	{
		// The same map is passed through every child, so each child adds its own ids.
		for (Action action: this.actions) {
			referenceIds = action.getReferenceIdsFromAction(referenceIds);
		}
		return referenceIds;
	}
}
