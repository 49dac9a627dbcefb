/*
 * Tests a numeric comparison against an image slider answer. eval finds the answer and its
 * question by id and turns the stored fraction into a value on the question's scale. It compares
 * that value with compareValue using the operator named in comparator, then applies invert. An
 * unanswered or skipped question yields false, whatever invert is.
 */
package com.renraria.android3.service.objects.downstream.question.display.conditions;

import com.renraria.android3.service.objects.downstream.question.Question;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;

import java.util.List;

public class ConditionImageSlider extends DisplayCondition {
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
                // The question must also exist in questions; if it does not, the result before
                // invert is false.
                if (q != null && comparator != null) {
                    // The response is a fraction of the slider; map it onto the question's value range
                    int steps = 0;
                    // The total step count is the sum of rangeSteps over all choices, not the
                    // number of choices.
                    for (Question.ChoiceObject co : q.choiceObjects) {
                        steps += co.rangeSteps;
                    }
                    // The value is rangeMin + floor(fraction * steps) * rangeStepSize. For
                    // example, rangeMin 0, steps 10, rangeStepSize 5 and fraction 0.47 give 0 + 4
                    // * 5 = 20, so GT 15 and EQUALS 20 both hold. A comparator matching no case
                    // leaves doesSatisfy false, so the method returns invert.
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
