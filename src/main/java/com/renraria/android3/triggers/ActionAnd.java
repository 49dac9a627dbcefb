/*
 * Combines child actions so that all must match: each child is evaluated in order on the same full
 * response list, the first child that finds nothing ends the check with an empty result, and
 * otherwise the result holds one response, the first one returned by the last child. With no
 * children the result is empty.
 */
package com.renraria.android3.triggers;

import com.renraria.android3.db.PastResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActionAnd extends Action {

    public List<Action> actions;

    @Override
    public List<PastResponse> findResponsesThatSatisfyActions(List<PastResponse> responses) {
        List<PastResponse> result = new ArrayList<>();
        List<PastResponse> innerResult = new ArrayList<>();

        //check every action against all responses
        //stop at the first action that finds nothing, otherwise keep the last action's results

        for(Action action : actions){
            innerResult = action.findResponsesThatSatisfyActions(responses);
            if(innerResult.size() == 0){
                break;
            }
        }

        if(innerResult.size() > 0){
            result.add(innerResult.get(0));
        }
        return result;
    }

    @Override
    public HashMap<String, List<String>> getReferenceIdsFromAction(HashMap<String, List<String>> referenceIds) {
        for(Action action : this.actions){
            referenceIds = action.getReferenceIdsFromAction(referenceIds);
        }

        return referenceIds;
    }
}
