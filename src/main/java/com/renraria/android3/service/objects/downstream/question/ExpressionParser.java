/*
 * Evaluates an arithmetic string of numbers, + - * /, parentheses and brace-wrapped numbers by
 * rewriting it step by step. parseExpression finds one top-level operator, reads the operands on
 * each side, computes them through Operation, and splices the result back in as a braced literal.
 * Parenthesised operands are solved by recursive calls on their contents. Operator searches skip
 * over bracket and brace groups, so a spliced result is never split again.
 */
package com.renraria.android3.service.objects.downstream.question;

public class ExpressionParser
{

    private static final int OPERATOR_NOT_FOUND = -1;


    /**
     * Given the index of a ')', scans left for its matching '(' and returns that index. A nested
     * ')' is jumped over by a recursive call, and the decrement after it steps past the nested
     * '('. The scan never examines index 0, so it returns 0 when it runs that far.
     */
    private int findIndexOfOpeningBracket(String string, int index)
    {
        int rv = index - 1;
        while (rv > 0 && string.charAt(rv) != '(')
        {
            if (string.charAt(rv) == ')')
            {
                rv = findIndexOfOpeningBracket(string, rv);
            }

            rv--;
        }

        return rv;
    }


    /**
     * Given the index of a '(', returns the index of its matching ')', resolving each nested '('
     * recursively. An unmatched '(' runs off the end and throws StringIndexOutOfBoundsException.
     */
    private int findIndexOfClosingBracket(String string, int index)
    {
        while (string.charAt(index + 1) != ')')
        {
            if (string.charAt(index + 1) == '(')
            {
                // Continue scanning right after the nested closing bracket
                index = findIndexOfClosingBracket(string, index + 1);
            }
            else
            {
                index++;
            }
        }

        return index + 1;
    }


    /**
     * Steps left until a '{' is found, with no nesting tracked, because the braces this class
     * writes each wrap a single number.
     */
    private int findIndexOfOpeningBrace(String string, int index)
    {
        int rv = index;
        while (string.charAt(rv) != '{')
        {
            rv--;
        }
        return rv;
    }


    private int findIndexOfClosingBrace(String string, int index)
    {
        int rv = index;
        while (string.charAt(rv) != '}')
        {
            rv++;
        }

        return rv;
    }


    /**
     * Stops on the first non-digit and returns the index after it; at 0 the character there is
     * kept.
     */
    private int findIndexOfFirstDigit(String string, int index)
    {
        int rv = index;
        while (rv > 0 && (Character.isDigit(string.charAt(rv)) || string.charAt(rv) == '.'))
        {
            rv--;
        }
        return rv > 0 ? rv + 1 : rv;
    }


    /**
     * Returns the exclusive end of the run of digits and dots starting at index, or the string
     * length if the run reaches the end.
     */
    private int findIndexOfLastDigit(String string, int index)
    {
        int rv = index;
        while (rv < string.length() && (Character.isDigit(string.charAt(rv)) || string.charAt(rv) == '.'))
        {
            rv++;
        }
        return rv;
    }


    /**
     * index is the operator position, and the character just before it decides the operand form.
     * For '}' the braced number is parsed, for ')' the bracket contents are evaluated recursively,
     * and otherwise the digit run ending before the operator is parsed.
     */
    private double findLeftOperand(String string, int index)
    {
        double rv;
        switch (string.charAt(index - 1))
        {
        case '}':
            int indexOfLastDigit;
            int indexOfFirstDigit;
            indexOfLastDigit = index - 1;
            indexOfFirstDigit = findIndexOfOpeningBrace(string, indexOfLastDigit) + 1;
            // The substring stops at the '}' itself, so {12.0} yields 12.0.
            rv = Double.parseDouble(string.substring(indexOfFirstDigit, indexOfLastDigit));
            break;

        case ')':
            int indexOfOpeningBracket = findIndexOfOpeningBracket(string, index - 1);
            int indexOfClosingBracket = index - 1;
            rv = parseExpression(string.substring(indexOfOpeningBracket + 1, indexOfClosingBracket));
            break;

        default:
            int firstIndex = findIndexOfFirstDigit(string, index - 1);
            int lastIndex = index;
            rv = Double.parseDouble(string.substring(firstIndex, lastIndex));
        }

        return rv;
    }


    /**
     * Counterpart of findLeftOperand that reads the character after the operator; substrings start
     * at index + 2 to drop the opening brace or bracket.
     */
    private double findRightOperand(String string, int index)
    {
        double rv;
        int indexOfClosingBracket;
        int indexOfOpeningBracket;
        int indexOfClosingBrace;
        int indexOfOpeningBrace;
        int firstIndex;
        switch (string.charAt(index + 1))
        {
        case '{':
            indexOfOpeningBrace = index + 1;
            indexOfClosingBrace = findIndexOfClosingBrace(string, indexOfOpeningBrace);
            rv = Double.parseDouble(string.substring(index + 2, indexOfClosingBrace));
            break;

        case '(':
            indexOfOpeningBracket = index + 1;
            indexOfClosingBracket = findIndexOfClosingBracket(string, indexOfOpeningBracket);
            rv = parseExpression(string.substring(index + 2, indexOfClosingBracket));
            break;

        default:
            firstIndex = index + 1;
            int lastIndex = findIndexOfLastDigit(string, firstIndex);
            rv = Double.parseDouble(string.substring(firstIndex, lastIndex));
        }

        return rv;
    }


    /**
     * Returns the leftmost operator1 or operator2 outside any group. Scanning left to right
     * applies equal-precedence operators in order, so 8-2+1 becomes {6.0}+1 and then {7.0}.
     */
    private int findOperatorOfType(String string, char operator1, char operator2)
    {
        for (int i = 0; i < string.length(); i++)
        {
            if (string.charAt(i) == '(')
            {
                // Moving i to the closing character hides the group's contents, including the
                // minus sign of a braced negative result; the check below then sees only ')' or
                // '}'.
                i = findIndexOfClosingBracket(string, i);
            }
            else if (string.charAt(i) == '{')
            {
                i = findIndexOfClosingBrace(string, i);
            }

            if (string.charAt(i) == operator1 || string.charAt(i) == operator2)
            {
                return i;
            }
        }

        return OPERATOR_NOT_FOUND;
    }


    private int findOperator(String string)
    {
        int operator = findOperatorOfType(string, '*', '/');
        if (operator == OPERATOR_NOT_FOUND)
        {
            operator = findOperatorOfType(string, '+', '-');
        }
        return operator;
    }


    private double evaluateOperationAroundOperator(String string, int index)
    {
        Operation operation = new Operation();
        operation.setOperator(string.charAt(index));
        operation.setLeftOperand(findLeftOperand(string, index));
        operation.setRightOperand(findRightOperand(string, index));
        return operation.evaluate();
    }


    /**
     * Start of the span to replace; for a plain number this is its first digit, or 0 if it
     * reaches the start.
     */
    private int findIndexOfFirstCharInOperation(String string, int index)
    {
        int indexOfFirstCharInOperation;
        switch (string.charAt(index - 1))
        {
        case '}':
            indexOfFirstCharInOperation = findIndexOfOpeningBrace(string, index - 1);
            break;

        case ')':
            indexOfFirstCharInOperation = findIndexOfOpeningBracket(string, index - 1);
            break;

        default:
            indexOfFirstCharInOperation = findIndexOfFirstDigit(string, index - 1);
        }

        return indexOfFirstCharInOperation;
    }


    /**
     * Returns the exclusive end of the right operand: one past the closing brace or bracket, or
     * the end of the digit run.
     */
    private int findIndexOfLastCharInOperation(String string, int index)
    {
        int indexOfLastCharInOperation;
        switch (string.charAt(index + 1))
        {
        case '{':
            indexOfLastCharInOperation = findIndexOfClosingBrace(string, index + 1);
            break;

        case '(':
            indexOfLastCharInOperation = findIndexOfClosingBracket(string, index + 1);
            break;

        default:
            indexOfLastCharInOperation = findIndexOfLastDigit(string, index + 1) - 1;
        }

        return indexOfLastCharInOperation + 1;
    }


    /**
     * Wraps the result in braces so later passes read it as one operand. Only the span between
     * the given indices is replaced.
     */
    private String updateExpressionWithResultOfOperation(String string, double result, int indexOfFirstDigit, int indexOfLastDigit)
    {
        String resultString = "{" + result + "}";
        String replacedString = string.substring(0, indexOfFirstDigit) + resultString + string.substring(indexOfLastDigit);
        return replacedString;
    }


    /**
     * Worked example for 2+3*4. The first pass finds * at 3 and replaces the span from 2 to 5 with
     * {12.0}, giving 2+{12.0}. The second pass finds + at 1, reads 2 and 12.0, and replaces the
     * whole string with {14.0}.
     */
    public double parseExpression(String string)
    {
        int index;
        double operationResult;
        while ((index = findOperator(string)) != OPERATOR_NOT_FOUND)
        {
            // Both span ends and the operands are computed on the string before it is rewritten.
            int indexOfFirstCharInOperation = findIndexOfFirstCharInOperation(string, index);
            int indexOfLastCharInOperation = findIndexOfLastCharInOperation(string, index);
            operationResult = evaluateOperationAroundOperator(string, index);
            string = updateExpressionWithResultOfOperation(string, operationResult, indexOfFirstCharInOperation, indexOfLastCharInOperation);
        }

        // After at least one pass the string is a single braced result such as {14.0}; dropping
        // its outer characters leaves the number.
        operationResult = Double.parseDouble(string.substring(1, string.length() - 1));

        return operationResult;
    }

}
