/*
 * Base for trigger conditions decoded from JSON by their type property, through the Jackson
 * annotations or the Gson factory from getTypeAdapter. Each subclass filters a list of past
 * responses to the matches for its condition and, where it uses the shared decider fields, passes
 * those matches through findResponsesThatMeetDecider to pick which occurrences count. Subclasses
 * also add the study, survey and question ids they reference into one shared map.
 */
package com.renraria.android3.triggers;

import android.util.SparseArray;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.gson.TypeAdapterFactory;
import com.renraria.android3.db.PastResponse;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "type"
)
@JsonSubTypes({
        @JsonSubTypes.Type(name = "AND", value = ActionAnd.class),
        @JsonSubTypes.Type(name = "OR", value = ActionOr.class),
        @JsonSubTypes.Type(name = "VALUE", value = ActionValue.class),
        @JsonSubTypes.Type(name = "VALUES", value = ActionValues.class),
        @JsonSubTypes.Type(name = "LT", value = ActionLT.class),
        @JsonSubTypes.Type(name = "LTE", value = ActionLTE.class),
        @JsonSubTypes.Type(name = "GT", value = ActionGT.class),
        @JsonSubTypes.Type(name = "GTE", value = ActionGTE.class),
        @JsonSubTypes.Type(name = "STUDY", value = ActionStudy.class),
        @JsonSubTypes.Type(name = "SURVEY", value = ActionSurvey.class),
        @JsonSubTypes.Type(name = "QUESTION", value = ActionQuestion.class)
})
public abstract class Action implements Serializable {
    //abstracted and will only have concrete implementation in specific classes
    //everything must implement this function
    public abstract List<PastResponse> findResponsesThatSatisfyActions(List<PastResponse> responses);

    // collects the study, survey and question ids referenced by this action
    public abstract HashMap<String, List<String>> getReferenceIdsFromAction(HashMap<String, List<String>> referenceIds);

    // Selects occurrences: all, first, nth, repeat, instance or consecutive; any other value keeps
    // every match. deciderValue is the number that nth, repeat, instance and consecutive read.
    public String decider;
    public int deciderValue;

    // Sorts the given list in place by surveyAnswerTimestamp, oldest first, then picks by decider.
    // An empty list returns an empty result before decider is read.
    public List<PastResponse> findResponsesThatMeetDecider(List<PastResponse> responses) {
        //filter the list provided using decider and deciderValue
        List<PastResponse> result = new ArrayList<>();

        //Sort Ascending by survey answer timestamp
        Comparator<PastResponse> orderByInstance = (PastResponse a1, PastResponse a2) -> {
            // Maps the long difference to -1, 0 or +1, since a comparator must return an int.
            long compare = a1.surveyAnswerTimestamp - a2.surveyAnswerTimestamp;
            return compare > 0 ? +1 : compare == 0 ? 0: -1;
        };

        //Sort Ascending based on the instance index
        Comparator<PastResponse> orderByTriggerInstanceIndex = (PastResponse a1, PastResponse a2) -> {
            long compare = a1.triggerInstanceIndex - a2.triggerInstanceIndex;
            return compare > 0 ? +1 : compare == 0 ? 0: -1;
        };

        if(responses.size() == 0){
            return result;
        }
        Collections.sort(responses, orderByInstance);

        if (decider.equals("all")) {
            result = new ArrayList<>(responses);
        } else if (decider.equals("first")) {
            result.add(responses.get(0));
        } else if (decider.equals("nth") && deciderValue >= 0 && responses.size() > deciderValue && responses.get(deciderValue) != null) {
            result.add(responses.get(deciderValue));

        } else if (decider.equals("repeat") && deciderValue > 0) {

            // Takes every deciderValue-th response starting from the oldest: deciderValue 3 over
            // seven responses picks indexes 0, 3 and 6.
            for (int i = 0; i < responses.size(); i += deciderValue) {
                if (responses.get(i) != null) {
                    result.add(responses.get(i));
                }
            }

        } else if ((decider.equals("instance") || decider.equals("consecutive")) && deciderValue >= 0) {
            //match responses to triggerIndex in one sparse array
            SparseArray<List<PastResponse>> sparseArray = new SparseArray<>();
            List<Integer> indexArray = new ArrayList<>();

            // Groups responses by triggerIndex, keeping the groups in the order of each index's
            // oldest response.
            for (PastResponse response : responses) {
                if (sparseArray.get(response.triggerIndex) == null) {
                    sparseArray.put(response.triggerIndex, new ArrayList<>());
                    if (!indexArray.contains(response.triggerIndex)) {
                        indexArray.add(response.triggerIndex);
                    }
                }
                sparseArray.get(response.triggerIndex).add(response);
            }

            for (int i = 0; i < indexArray.size(); i++) {
                List<PastResponse> item = sparseArray.get(indexArray.get(i));

                if (item != null && item.size() > 0 && item.size() >= deciderValue) {

                    if (decider.equals("instance")) {
                        // instance is one-based within each group: deciderValue 2 returns each
                        // group's second-oldest response, groups smaller than that add nothing,
                        // and deciderValue 0 adds nothing.
                        if(deciderValue > 0 && item.get(deciderValue - 1) != null){
                            result.add(item.get(deciderValue - 1));
                        }
                    } else { //only supporting fix numbers for consecutive at the moment
                        //need to find deciderValue consecutive positive indexed values
                        Collections.sort(item, orderByTriggerInstanceIndex);

                        if(item.size() -2 >= 0) {
                            List<PastResponse> positive = new ArrayList<>();
                            int consecutiveCount = 1;

                            // Walks adjacent pairs from the highest triggerInstanceIndex down,
                            // counting a run while indexes differ by exactly 1; a gap restarts the
                            // run and equal indexes leave it unchanged. Example with indexes 1, 2,
                            // 4, 5, 6 and deciderValue 3: pairs 6-5 and 5-4 reach a count of 3, so
                            // the response with index 4, the lowest of that run, is added and the
                            // group stops. A group of one response adds nothing.
                            for (int k = item.size() - 2; k >= 0; k--) {

                                PastResponse pastResponse = item.get(k + 1);
                                PastResponse comparedPastResponse = item.get(k);

                                int delta = Math.abs(pastResponse.triggerInstanceIndex - comparedPastResponse.triggerInstanceIndex);

                                if (delta == 1) {
                                    if(consecutiveCount == 1){
                                        positive.add(pastResponse);
                                    }
                                    consecutiveCount++;
                                    positive.add(comparedPastResponse);
                                } else if (delta < 0 || delta > 1) {
                                    positive.clear();
                                    consecutiveCount = 1;
                                }

                                if (consecutiveCount >= deciderValue && !positive.isEmpty()) {
                                    result.add(positive.get(positive.size() - 1));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            //no appropriate decider, will add all
            result.addAll(responses);
        }
        return result;
    }

    // Gson counterpart of the Jackson annotations, keyed by the same type property; it also maps
    // REGEX to ActionRegex, which the annotation list does not name.
    public static TypeAdapterFactory getTypeAdapter() {
        return RuntimeTypeAdapterFactory
                .of(Action.class, "type")
                .registerSubtype(ActionAnd.class, "AND")
                .registerSubtype(ActionOr.class, "OR")
                .registerSubtype(ActionRegex.class, "REGEX")
                .registerSubtype(ActionValue.class, "VALUE")
                .registerSubtype(ActionValues.class, "VALUES")
                .registerSubtype(ActionLT.class, "LT")
                .registerSubtype(ActionLTE.class, "LTE")
                .registerSubtype(ActionGT.class, "GT")
                .registerSubtype(ActionGTE.class, "GTE")
                .registerSubtype(ActionStudy.class, "STUDY")
                .registerSubtype(ActionSurvey.class, "SURVEY")
                .registerSubtype(ActionQuestion.class, "QUESTION");
    }
}
