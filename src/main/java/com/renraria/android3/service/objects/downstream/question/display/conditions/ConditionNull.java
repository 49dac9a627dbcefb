/*
 * A condition with no restriction: eval returns true for any answers, and isAffected reports no
 * dependency on any question.
 */
package com.renraria.android3.service.objects.downstream.question.display.conditions;

import com.renraria.android3.service.objects.downstream.question.Question;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;

import java.util.List;

public class ConditionNull extends DisplayCondition {


    @Override
    public boolean eval(List<QuestionAnswer> answersSoFar, List<Question> questions) {
        return true;
    }

    @Override
    public boolean isAffected(String questionId) {
        return false;
    }
}
