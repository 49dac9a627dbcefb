/*
 * Holds one binary arithmetic step: ExpressionParser sets the operator and both operands, then
 * evaluate applies the operator to the two doubles.
 */
package com.renraria.android3.service.objects.downstream.question;

public class Operation
{

    private double leftOperand;
    private double rightOperand;

    public char operator;


    public void setLeftOperand(double operand)
    {
        this.leftOperand = operand;
    }

    public void setRightOperand(double operand)
    {
        this.rightOperand = operand;
    }

    public void setOperator(char operator)
    {
        this.operator = operator;
    }

    public double evaluate()
    {
        double rv;
        switch (operator)
        {
        case '*':
            rv = leftOperand * rightOperand;
            break;
        case '/':
            // This is double division, so a zero divisor gives infinity or NaN instead of
            // throwing.
            rv = leftOperand / rightOperand;
            break;
        case '+':
            rv = leftOperand + rightOperand;
            break;
        case '-':
            rv = leftOperand - rightOperand;
            break;
        // Any character other than the four operators yields 0.
        default:
            rv = 0;
            break;
        }
        return rv;
    }

}
