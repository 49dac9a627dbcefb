/*
 * Shows one text field for a signed decimal number, prefilled from a saved numberResponse.
 * validate checks the text against the required flag and the optional min and max, and stores the
 * failure reason in errorString. getErrorMessage returns errorString, so the message reflects the
 * last validate call. getResponse parses the field text into numberResponse.
 */
package com.renraria.android3.survey.screens.questionviews;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.renraria.android3.R;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumericQuestion extends BaseInputQuestion {
    private String errorString;
    private EditText input;

    public NumericQuestion(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        input = new EditText(mContext);
        input.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setHint(R.string.answer);
        if (thisAnswer.numberResponse != null) {
            // The "#" pattern with up to five fraction digits and US symbols writes a dot
            // separator with no grouping, which parseDouble reads back. For example, 3.0 shows as
            // "3" and 2.1234567 as "2.12346".
            DecimalFormat numberFormat = new DecimalFormat("#", DecimalFormatSymbols.getInstance(Locale.US));
            numberFormat.setMaximumFractionDigits(5);
            input.setText(numberFormat.format(thisAnswer.numberResponse));
        }
        return input;
    }

    @Override
    public boolean validate() {
        if (thisQuestion.required && input.getText().toString().equals("")) {
            errorString = mContext.getResources().getString(R.string.answer_needed);
            return false;
        } else if (!thisQuestion.required && input.getText().toString().equals("") && (thisQuestion.numericSettings == null || (thisQuestion.numericSettings != null && thisQuestion.numericSettings.min == null && thisQuestion.numericSettings.max == null)) ) {
            thisAnswer.emptyResponse = true;
            errorString = "";
            return true;
        } else {
            try {
                double userNumber = Double.parseDouble(input.getText().toString());

                if (thisQuestion.numericSettings != null) {

                    // Both limits are inclusive, so a value equal to min or max passes. A limit
                    // string that does not parse is skipped rather than failing the answer.
                    if (thisQuestion.numericSettings.min != null) {
                        try {
                            double minNumber = Double.parseDouble(thisQuestion.numericSettings.min);

                            if (userNumber < minNumber) {
                                errorString = String.format(mContext.getResources().getString(R.string.min_number), thisQuestion.numericSettings.min);
                                return false;
                            }
                        } catch (NumberFormatException npe) {
                            //ignore a malformed limit
                        }
                    }

                    if (thisQuestion.numericSettings.max != null) {
                        try {
                            double maxNumber = Double.parseDouble(thisQuestion.numericSettings.max);

                            if (userNumber > maxNumber) {
                                errorString = String.format(mContext.getResources().getString(R.string.max_number), thisQuestion.numericSettings.max);
                                return false;
                            }
                        } catch (NumberFormatException npe) {
                            //ignore a malformed limit
                        }
                    }

                }

            } catch(NumberFormatException npe) {
                errorString = String.format(mContext.getResources().getString(R.string.invalid_number), input.getText().toString());
                return false;
            }

        }
        // Reached for every accepted non-empty value. It clears both the empty flag and the
        // message.
        thisAnswer.emptyResponse = null;
        errorString = "";
        return true;
    }

    @Override
    public String getErrorMessage() {
        return errorString;
    }

    /**
     * Empty text stores null. Otherwise Double.valueOf parses the same text that validate checked,
     * and the skip flags are cleared.
     */
    @Override
    public QuestionAnswer getResponse() {
        thisAnswer.responseType = "numberResponse";
        if (input.getText().toString().equals("")) {
            thisAnswer.numberResponse = null;
        } else {
            thisAnswer.numberResponse = Double.valueOf(input.getText().toString());
            thisAnswer.conditionSkipped = false;
            thisAnswer.skipped = false;
        }
        return  thisAnswer;
    }

    /**
     * Clears both the number and the empty flag regardless of the field's text.
     */
    @Override
    public QuestionAnswer getBlankResponse() {
        thisAnswer.responseType = "numberResponse";
        thisAnswer.numberResponse = null;
        thisAnswer.emptyResponse = null;
        return thisAnswer;
    }
}
