/*
 * Checks whether a sliding-scale answer landed on a given choice. eval treats numberResponse as
 * the index of the chosen choice in the question's choiceObjects. It compares that choice's _id
 * with choiceId and applies invert. floatingResponse and the range values are not read here.
 */
package com.renraria.android3.service.objects.downstream.question.display.conditions;

import com.renraria.android3.service.objects.downstream.question.Question;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;

import java.util.List;

public class ConditionSlidingScale extends DisplayCondition {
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
        // A missing or skipped answer gives false, regardless of invert.
        if (qa != null && !qa.skipped && (qa.conditionSkipped == null || !qa.conditionSkipped) && (qa.timeSkipped == null || !qa.timeSkipped)) {
            boolean doesSatisfy = false;
            if (qa.numberResponse != null) {
                Question q = null;
                for (Question tmp : questions) {
                    if (tmp._id.equals(question)) {
                        q = tmp;
                        break;
                    }
                }
                // The question must exist in questions. numberResponse 1 selects the second
                // choice, and the index must stay within the size of choiceObjects.
                if (q != null && q.choiceObjects.get(qa.numberResponse.intValue())._id.equals(choiceId)){
                    doesSatisfy = true;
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
