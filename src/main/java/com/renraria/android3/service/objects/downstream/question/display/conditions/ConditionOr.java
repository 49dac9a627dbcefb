/*
 * Combines child conditions with logical OR and can negate the result. An empty child list is
 * unsatisfied, so eval then returns invert.
 */
package com.renraria.android3.service.objects.downstream.question.display.conditions;

import com.renraria.android3.service.objects.downstream.question.Question;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;

import java.util.List;

public class ConditionOr extends DisplayCondition {
    public List<DisplayCondition> conditions;
    public boolean invert;

    @Override
    public boolean eval(List<QuestionAnswer> answersSoFar, List<Question> questions) {
        boolean doesSatisfy = false;
        // Stops at the first child that holds, so later children are not evaluated. The conditions
        // list must be non-null.
        for (DisplayCondition dc : conditions){
            if (dc.eval(answersSoFar, questions)) {
                doesSatisfy = true;
                break;
            }
        }
        return invert != doesSatisfy;
    }

    @Override
    public boolean isAffected(String questionId) {
        // True when any child, at any depth of nested AND/OR conditions, reads the given question.
        for (DisplayCondition dc : conditions){
            if (dc.isAffected(questionId)) {
                return true;
            }
        }
        return false;
    }
}
