/*
 * Computes a numeric result for a formula by substituting answers into its equation text and
 * evaluating the arithmetic with ExpressionParser. Operands appear as {{id}} with a 24-character
 * id, and their Question objects are looked up once and cached. Numeric answers go in as they are,
 * percent answers are divided by 100, choice answers are mapped through questionValues, and nested
 * formulas give their stored result. isValid checks the operands and then calls evaluate, and both
 * store the value in result.
 */
package com.renraria.android3.service.objects.downstream.question;

import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Formula implements Serializable {

    /**
     * Matches {{, then exactly 24 characters, then }}, so each whole match is 28 characters long.
     */
    private static final String QUESTION_ID_REGEX = "[{][{](.{24})[}][}]";

    public String equation;
    public QuestionValue[] questionValues;

    /**
     * Filled on first use and never rebuilt, so later calls reuse it even when given another
     * question list. An entry is null when its id is not found, and an id used twice appears
     * twice.
     */
    private List<Question> questionsInExpression;

    /**
     * Output of evaluate, which other formulas read when this one is their operand.
     */
    public double result;



    private Question getQuestionForId(List<Question> questions, String id) {

        for (Question q : questions) {

            if (q._id.equals(id)) {

                return q;
            }
        }

        return null; // Shouldn't happen
    }

    /**
     * Returns false as soon as an operand lacks a usable answer, then runs evaluate and returns
     * false if it throws, so a passing check also leaves the value in result. Every operand id
     * needs an entry in answers.
     */
    public boolean isValid(List<Question> allQuestions, HashMap<String, QuestionAnswer> answers) {

        findQuestionsInExpression(allQuestions);

        for (Question question : questionsInExpression) {

            if (question == null) {

                return false; // Question that this formula depends on was not found, should not happen
            }

            QuestionAnswer answer = answers.get(question._id);

            if (question.type != Question.QuestionType.FORMULA)
            {
                if (answer.skipped || answer.numberResponse == null)
                {
                    return false;
                }
            } else
            {
                // && binds tighter than ||, so either flag being non-null and true fails the
                // check.
                if (answer.conditionSkipped != null && answer.conditionSkipped || answer.formulaIncomplete != null && answer.formulaIncomplete)
                {
                    return false;
                }
            }

            // For choice questions check that this question was answered
            if (question.type == Question.QuestionType.SINGLE_CHOICE || question.type == Question.QuestionType.SLIDING_SCALE) {

                for (QuestionValue v : questionValues)
                {
                    if (v != null && v.questionId.equals(question._id))
                    {
                        if (v.choices.length == 0) return false; // No value, was skipped
                    }
                }
            }
        }

        // Now try to evaluate formula and see if it runs
        try {

            evaluate(allQuestions, answers);

        } catch (Exception e) {

            return false;
        }

        return true;
    }

    private void findQuestionsInExpression(List<Question> allQuestions) {

        if (questionsInExpression != null) return;

        // Find all questions in expression and get the choices
        questionsInExpression = new ArrayList<>();

        Pattern pattern = Pattern.compile(Formula.QUESTION_ID_REGEX);
        Matcher matcher = pattern.matcher(equation);

        while (matcher.find()) {

            // Skips the leading {{ and keeps the 24 id characters, at indices 2 to 25 of the
            // match.
            String id = matcher.group().substring(2, 26); // Should be at least 24 characters, these should be questionIds

            Question question = getQuestionForId(allQuestions, id);

            questionsInExpression.add(question);
        }
    }


    public boolean isOperand(String questionId, List<Question> allQuestions) {

        // Lazy load all questions in expression
        findQuestionsInExpression(allQuestions);

        for (Question question : questionsInExpression)
        {
            if (question._id.equals(questionId))
            {
                return true;
            }
        }

        return false;
    }


    /**
     * Returns null as soon as an operand has no value or an unsupported type. Replacing {id}
     * inside {{id}} leaves the value in one pair of braces, which the parser reads as one operand:
     * {{id}}*2 with answer 3.0 becomes {3.0}*2.
     */
    private String replaceQuestionIdsWithValues(List<Question> allQuestions, HashMap<String, QuestionAnswer> answers) {

        String expressionNumbers = this.equation;

        findQuestionsInExpression(allQuestions);

        for (Question question : questionsInExpression) {

            switch (question.type) {

                case NUMERIC:{

                    Double doubleValue = answers.get(question._id).numberResponse;
                    if (doubleValue != null) {
                        // String.replace swaps every occurrence, so an id listed twice is already
                        // gone on its second turn.
                        expressionNumbers = expressionNumbers.replace("{" + question._id + "}", doubleValue + "");
                    }
                    else
                    {
                        return null; // This answer was skipped
                    }
                    break;
                }
                case PERCENT:
                    Double doubleValue = answers.get(question._id).numberResponse;
                    if (doubleValue != null) {
                        // An answer of 50 is inserted as 0.5.
                        expressionNumbers = expressionNumbers.replace("{" + question._id + "}", ((double)doubleValue / 100) + "");
                    }
                    else
                    {
                        return null; // This answer was skipped
                    }
                    break;

                case FORMULA:{
                    // Uses the operand formula's stored result, so that formula must be evaluated
                    // first or whatever value it held before is used.
                    Double formulaValue = question.formula.result;
                    expressionNumbers = expressionNumbers.replace("{" + question._id + "}", formulaValue + "");
                    break;
                }

                case SLIDING_SCALE:
                case SINGLE_CHOICE:{

                    if (questionValues.length == 0) return null; // This answer was skipped

                    Double value = null;
                    for (QuestionValue v : questionValues)
                    {
                        if (v.questionId.equals(question._id))
                        {
                             // The answer is an index into the choice values: answer 2 with
                             // choices [1.0, 5.0, 9.0] inserts 9.0. If several entries match, the
                             // last one wins.
                             value = v.choices[answers.get(question._id).numberResponse.intValue()];
                        }
                    }

                    if (value != null) {
                        expressionNumbers = expressionNumbers.replace("{" + question._id + "}", value + "");
                    }
                    else
                    {
                        return null; // This answer was skipped
                    }
                    break;
                }

                // Any other question type makes the whole formula evaluate to 0.
                default:{
                    // This answer was skipped
                    return null;
                }
            }
        }

        return expressionNumbers;
    }


    /**
     * Stores the value rather than returning it. A null substitution or an ArithmeticException
     * leaves 0, while other exceptions, such as a NumberFormatException from the parser, reach the
     * caller.
     */
    public void evaluate(List<Question> allQuestions, HashMap<String, QuestionAnswer> answers)
    {
        String expressionWithNumbers = replaceQuestionIdsWithValues(allQuestions, answers);

        // Any of the questions in this equation was answered as skipped
        if (expressionWithNumbers == null)
        {
            this.result = 0;
            return;
        }

        // Evaluate with ExpressionParser.
        ExpressionParser parser = new ExpressionParser();
        double evaluation = 0;

        try {
             evaluation = parser.parseExpression(expressionWithNumbers);
        } catch (ArithmeticException e) {
            this.result = 0; // Default to 0
        }

        this.result = evaluation;
    }
}
