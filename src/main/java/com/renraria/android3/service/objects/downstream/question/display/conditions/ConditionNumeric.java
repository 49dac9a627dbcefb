/*
 * Compares a numeric question's answer with a fixed whole number. eval finds the answer by id and
 * requires it to be answered and not skipped. It also requires the question to exist in questions.
 * It then applies the comparator named in comparator and negates the result when invert is set.
 */
package com.renraria.android3.service.objects.downstream.question.display.conditions;

import com.renraria.android3.service.objects.downstream.question.Question;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;

import java.util.List;

public class ConditionNumeric extends DisplayCondition {
    public String question;
    public String comparator;
    /**
     * Compared with the response after it is converted by longValue.
     */
    public long compareValue;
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
        // A missing answer, or any kind of skipped answer, returns false before invert. Setting
        // invert to true does not make an unanswered question match.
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
                // A null comparator, or one matching no case, leaves doesSatisfy false, so the
                // method returns invert.
                if (q != null && comparator != null) {
                    switch (comparator){
                        case "EQUALS":
                            // Example with numberResponse 7 and compareValue 5: EQUALS, LT and LTE
                            // are false, while GT and GTE are true.
                            doesSatisfy = qa.numberResponse.longValue() == compareValue;
                            break;
                        case "GT":
                            doesSatisfy = qa.numberResponse.longValue() > compareValue;
                            break;
                        case "LT":
                            doesSatisfy = qa.numberResponse.longValue() < compareValue;
                            break;
                        case "GTE":
                            doesSatisfy = qa.numberResponse.longValue() >= compareValue;
                            break;
                        case "LTE":
                            doesSatisfy = qa.numberResponse.longValue() <= compareValue;
                            break;
                    }
                }
            }
            return invert != doesSatisfy;
        }
        return false;
    }

    /**
     * True only when s equals this condition's question id. s must be non-null.
     */
    @Override
    public boolean isAffected(String s) {
        return s.equals(question);
    }

}
