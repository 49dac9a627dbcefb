/*
 * Shows a single email text field, checks the typed address against Android's email pattern, and
 * stores it as a string answer. getView creates the field the other methods read and fills it with
 * any earlier string answer; validate keeps an error text for getErrorMessage.
 */
package com.renraria.android3.survey.screens.questionviews;

import android.content.Context;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.renraria.android3.RenraRiaFragmentActivity;
import com.renraria.android3.R;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;

public class EmailQuestion extends BaseInputQuestion {

	private EditText input;
	private String errorString;

	public EmailQuestion(Context c) {
		super(c);
	}

	@Override
	public View getView() {
		input = new EditText(mContext);
		input.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
				| InputType.TYPE_CLASS_TEXT);
		input.setHint(R.string.hint_email);
		if (thisAnswer.stringResponse != null
				&& !thisAnswer.stringResponse.equals(""))
			input.setText(thisAnswer.stringResponse);
		return input;
	}

	@Override
	public boolean validate() {
		// Empty input is an error only for required questions, otherwise a valid empty response,
		// so only non-empty text is matched against the pattern.
		if (thisQuestion.required && input.getText().toString().equals("")) {
			errorString = mContext.getResources().getString(R.string.answer_needed);
			return false;
		} else if (!thisQuestion.required
				&& input.getText().toString().equals("")) {
			thisAnswer.emptyResponse = true;
			errorString = "";
			return true;
		} else if (!Patterns.EMAIL_ADDRESS.matcher(
				input.getText().toString()).matches()) {
			errorString = mContext.getResources().getString(R.string.invalid_email);
			return false;
		}
		// A null emptyResponse marks a real answer rather than an empty one.
		thisAnswer.emptyResponse = null;
		errorString = "";
		return true;
	}
	
	@Override
	public String getErrorMessage() {
		return errorString;
	}

	@Override
	public QuestionAnswer getResponse() {
		// A malformed address only shows a toast here; it is still stored as entered. This needs
		// mContext to be a RenraRiaFragmentActivity.
		if (!input.getText().toString().equals("")
				&& !Patterns.EMAIL_ADDRESS.matcher(input.getText())
						.matches())
            ((RenraRiaFragmentActivity) mContext).toaster.mwToast(R.string.invalid_email_error, Toast.LENGTH_SHORT, 3);

		thisAnswer.responseType = "stringResponse";
		thisAnswer.stringResponse = input.getText().toString();
		return thisAnswer;
	}

	@Override
	public QuestionAnswer getBlankResponse() {
		// Clears the stored address and the empty flag.
		thisAnswer.responseType = "stringResponse";
		thisAnswer.stringResponse = "";
		thisAnswer.emptyResponse = null;
		return thisAnswer;
	}
}
