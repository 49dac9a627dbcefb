/*
 * Shows a single-line text box for a free-text survey answer, fills it from any earlier response,
 * and checks its contents against the question's required flag and optional regular expression.
 * validate records the error text that getErrorMessage later returns. getResponse copies the box's
 * current text into the shared answer object, so getView must run first.
 */
package com.renraria.android3.survey.screens.questionviews;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.renraria.android3.R;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;

import java.util.regex.Pattern;

public class TextQuestion extends BaseInputQuestion {

    private EditText textEntry;

    private String errorString;

    public TextQuestion(Context context) {
        super(context);

    }

    public View getView() {

        textEntry = new EditText(mContext);

        textEntry.setHint(mContext.getString(R.string.answer));
        textEntry.setTextSize(16);
        textEntry.setSingleLine();
        textEntry.setImeOptions(EditorInfo.IME_ACTION_DONE);
        textEntry.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // If there was a prior response, fill it.
        if (thisAnswer.stringResponse != null && !thisAnswer.stringResponse.equals("")) {

            textEntry.setText(thisAnswer.stringResponse);
        }

        return textEntry;

    }

    public boolean validate() {

        // Checks run in order: required and empty fails; optional and empty passes as an empty
        // response with no pattern check; non-empty text must then match the whole pattern, so
        // "[0-9]+" rejects "12a".
        if (thisQuestion.required && textEntry.getText().toString().equals("")) {

            errorString = mContext.getResources().getString(R.string.answer_needed);
            return false;

        } else if (textEntry.getText().toString().equals("")) {

            thisAnswer.emptyResponse = true;
            return true;

        } else if (thisQuestion.validation != null && thisQuestion.validation.pattern != null && thisQuestion.validation.pattern.length() > 0 && !Pattern.matches(thisQuestion.validation.pattern, textEntry.getText().toString())) {

            // If the question requires a particular format and the response doesn't match
            // the validation pattern, use the validation message and fail.

            if (thisQuestion.validation.message != null && thisQuestion.validation.message.length() > 0) {

                errorString = thisQuestion.validation.message;

            } else {

                // Used when the question gives a pattern but no message to show on failure.
                errorString = "Response Invalid";

            }

            return false;

        } else {

            thisAnswer.emptyResponse = null;
            return true;

        }

    }

    /**
     * Returns null until validate has failed once, and keeps that failure's text even after a
     * later success.
     */
    public String getErrorMessage() {
        return errorString;
    }

    public QuestionAnswer getResponse() {

        thisAnswer.responseType = "stringResponse";
        // Reads the box at call time; an empty box is marked as an empty response and leaves the
        // skip flags as they were.
        thisAnswer.stringResponse = textEntry.getText().toString();

        if (thisAnswer.stringResponse.equals("")) {
            thisAnswer.emptyResponse = true;
        } else {
            thisAnswer.emptyResponse = null;
            thisAnswer.conditionSkipped = false;
            thisAnswer.skipped = false;
        }

        return thisAnswer;
    }

    public QuestionAnswer getBlankResponse() {

        thisAnswer.responseType = "stringResponse";
        // Resets to an empty string without marking the response as empty.
        thisAnswer.stringResponse = "";
        thisAnswer.emptyResponse = null;

        return thisAnswer;
    }
}
