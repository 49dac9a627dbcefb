/*
 * Checks whether a multiple-choice answer includes a given choice. eval locates the answer and the
 * question by id. It maps each selected index to its choice and matches that choice's _id against
 * choiceId. invert negates the outcome only when the question was answered and not skipped.
 */
package com.renraria.android3.service.objects.downstream.question.display.conditions;

import com.renraria.android3.service.objects.downstream.question.Question;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;

import java.util.List;

public class ConditionMultipleChoice extends DisplayCondition {
    public String question;
    public String choiceId;
    public boolean invert;

    @Override
    public boolean eval(List<QuestionAnswer> answersSoFar, List<Question> questions) {
        QuestionAnswer qa = null;
        for (QuestionAnswer a : answersSoFar) {
            if (a.id.equals(question)) {
                qa = a;
                break;
            }
        }
        // An answered question whose numberGroupResponse is null is treated as having no selection.
        if (qa != null && !qa.skipped && (qa.conditionSkipped == null || !qa.conditionSkipped) && (qa.timeSkipped == null || !qa.timeSkipped)) {
            boolean doesSatisfy = false;
            Integer[] indexes = qa.numberGroupResponse;
            Question q = null;
            for (Question tmp : questions) {
                if (tmp._id.equals(question)) {
                    q = tmp;
                    break;
                }
            }
            // If the question is absent from questions, the result before invert is false.
            if (q != null && indexes != null) {
                // Every selected index is checked without stopping early. With indexes [0, 3] and
                // choiceId equal to choice 3's _id, the condition holds. Each index must lie
                // within choiceObjects.
                for (Integer i : indexes) {
                    if (q.choiceObjects.get(i)._id.equals(choiceId)){
                        doesSatisfy = true;
                    }
                }
            }
            return invert != doesSatisfy;
        }
        return false;
    }

    @Override
    public boolean isAffected(String s) {
        return s.equals(question);
    }
}
