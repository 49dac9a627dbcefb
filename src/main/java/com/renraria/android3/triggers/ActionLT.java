/*
 * Matches answers to the question refId that were not skipped in any of the three ways and whose
 * number is strictly less than value, then hands them to the inherited decider to choose which
 * occurrences count. It also adds refId to the reference map under the list chosen by refType.
 */
package com.renraria.android3.triggers;

import com.renraria.android3.db.PastResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActionLT extends Action {

    public String refType;
    public String refId;
    public long value;

    @Override
    public List<PastResponse> findResponsesThatSatisfyActions(List<PastResponse> responses) {
        return findResponsesThatMeetDecider(findRelevantResponses(responses));
    }

    public List<PastResponse> findRelevantResponses(List<PastResponse> responses) {
        List<PastResponse> result = new ArrayList<>();
        //for each response, if it is relevant, find out if it is less than value

        for (PastResponse response : responses) {
            // Only questionId decides relevance here; refType is used only when collecting
            // reference ids, and answers without a number are left out.
            if (response.questionId != null && response.questionId.equals(refId)) {
                if (!response.skipped && !response.conditionSkipped && !response.timeSkipped) {
                    //not skipped so let's attempt to find out if it is less than
                    if (response.numberResponse != null && response.numberResponse.longValue() < value) {
                        result.add(response);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Appends refId to the existing studyIds, surveyIds or questionIds list selected by refType;
     * any other refType, or a null refType or refId, adds nothing. The selected list has to be
     * present already, as add is called on it directly. Non-empty lists go back under their keys
     * and the same map is returned.
     */
    @Override
    public HashMap<String, List<String>> getReferenceIdsFromAction(HashMap<String, List<String>> referenceIds) {

        List<String> studyIds = referenceIds.get("studyIds");
        List<String> surveyIds = referenceIds.get("surveyIds");
        List<String> questionIds = referenceIds.get("questionIds");

        if(refType != null && refId != null){
            switch (refType) {
                case "study":
                    studyIds.add(refId);
                    break;
                case "survey":
                    surveyIds.add(refId);
                    break;
                case "question":
                    questionIds.add(refId);
                    break;
                default:
                    break;
            }
        }

        if(studyIds != null && studyIds.size() > 0){
            referenceIds.put("studyIds", studyIds);
        }

        if(surveyIds != null && surveyIds.size() > 0){
            referenceIds.put("surveyIds", surveyIds);
        }

        if(questionIds != null && questionIds.size() > 0){
            referenceIds.put("questionIds", questionIds);
        }

        return referenceIds;
    }
}
