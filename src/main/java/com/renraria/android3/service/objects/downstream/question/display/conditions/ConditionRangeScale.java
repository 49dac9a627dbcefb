/*
 * Tests a numeric comparison against a range scale answer. eval looks up the answer and the
 * question by id and turns the stored fraction into a stepped value between the question's bounds.
 * It compares that value with compareValue using comparator and then applies invert. A missing or
 * skipped answer gives false, even when inverted.
 */
package com.renraria.android3.service.objects.downstream.question.display.conditions;

import com.renraria.android3.service.objects.downstream.question.Question;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;

import java.util.List;

public class ConditionRangeScale extends DisplayCondition {
    public String question;
    /**
     * Operator name: EQUALS, GT, LT, GTE or LTE.
     */
    public String comparator;
    public float compareValue;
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
        if (qa != null && !qa.skipped && (qa.conditionSkipped == null || !qa.conditionSkipped) && (qa.timeSkipped == null || !qa.timeSkipped)) {
            boolean doesSatisfy = false;
            if (qa.floatingResponse != null) {
                Question q = null;
                for (Question tmp : questions) {
                    if (tmp._id.equals(question)) {
                        q = tmp;
                        break;
                    }
                }
                // If the question is not found in questions, or comparator is null, doesSatisfy
                // stays false.
                if (q != null && comparator != null) {
                    // The response is a fraction of the scale; map it onto the question's value range
                    int steps = 0;
                    // Steps are summed over every choice's rangeSteps; two choices with 4 and 6
                    // steps give 10.
                    for (Question.ChoiceObject co : q.choiceObjects) {
                        steps += co.rangeSteps;
                    }
                    // The fraction is floored to a whole step before scaling. With rangeMin 1,
                    // rangeStepSize 0.5, 10 steps and fraction 0.99, floor(9.9) = 9 gives 1 + 9 *
                    // 0.5 = 5.5, so LTE 5.5 holds and LT 5.5 does not. An unmatched comparator
                    // leaves doesSatisfy false.
                    switch (comparator){
                        case "EQUALS":
                            doesSatisfy = q.rangeMin + Math.floor(qa.floatingResponse*steps)*q.rangeStepSize == compareValue;
                            break;
                        case "GT":
                            doesSatisfy = q.rangeMin + Math.floor(qa.floatingResponse*steps)*q.rangeStepSize > compareValue;
                            break;
                        case "LT":
                            doesSatisfy = q.rangeMin + Math.floor(qa.floatingResponse*steps)*q.rangeStepSize < compareValue;
                            break;
                        case "GTE":
                            doesSatisfy = q.rangeMin + Math.floor(qa.floatingResponse*steps)*q.rangeStepSize >= compareValue;
                            break;
                        case "LTE":
                            doesSatisfy = q.rangeMin + Math.floor(qa.floatingResponse*steps)*q.rangeStepSize <= compareValue;
                            break;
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
