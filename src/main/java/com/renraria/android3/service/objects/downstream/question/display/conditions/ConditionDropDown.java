/*
 * Checks whether a dropdown answer selects a given choice. eval finds the answer by question id
 * and rejects a missing or skipped answer. It then uses the numeric response as an index into that
 * question's choice list and compares the chosen choice's _id with choiceId.
 */
package com.renraria.android3.service.objects.downstream.question.display.conditions;

import com.renraria.android3.service.objects.downstream.question.Question;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;

import java.util.List;

public class ConditionDropDown extends DisplayCondition {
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
        // A missing answer, or one that is skipped, condition-skipped or time-skipped, returns
        // false before invert is applied. An inverted condition therefore stays false for an
        // unanswered question.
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
                if (q != null) {
                    // numberResponse must be a valid index into choiceObjects. For example, 2
                    // selects the third choice, whose _id must equal choiceId.
                    if (q.choiceObjects.get(qa.numberResponse.intValue())._id.equals(choiceId)){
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
