/*
 * Takes a phone number and an optional extension in two text fields, restores a saved answer into
 * them, and checks both before the answer is built. getView must run before validate or
 * getResponse, which read the fields it binds. validate stores the text that getErrorMessage
 * returns.
 */
package com.renraria.android3.survey.screens.questionviews;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renraria.android3.R;
import com.renraria.android3.service.objects.upstream.Submission.Question.PhoneAnswer;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneQuestion extends BaseInputQuestion {

    private EditText phone;
    private EditText ext;
    private String errorString;

    public PhoneQuestion(Context context) { super(context); }

    @Override
    public View getView() {
        View view = View.inflate(mContext, R.layout.question_phone, null);
        view.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        phone = (EditText)view.findViewById(R.id.phone_phone);
        ext = (EditText)view.findViewById(R.id.phone_ext);

        // A saved answer must have non-null number and ext, because both are compared with equals.
        // Empty strings leave the field unset.
        if (thisAnswer.phoneResponse != null) {
            if (!thisAnswer.phoneResponse.number.equals(""))
                phone.setText(thisAnswer.phoneResponse.number);

            if (!thisAnswer.phoneResponse.ext.equals(""))
                ext.setText(thisAnswer.phoneResponse.ext);
        }

        return view;
    }

    @Override
    public boolean validate() {
        // Both fields empty ends validation here: an error if required, otherwise a valid empty
        // answer. Any other input goes on to the extension and number checks.
        if (thisQuestion.required && phone.getText().toString().equals("") && ext.getText().toString().equals("")) {
            errorString = mContext.getResources().getString(R.string.answer_needed);
            return false;
        } else if (!thisQuestion.required && phone.getText().toString().equals("") && ext.getText().toString().equals("")) {
            thisAnswer.emptyResponse = true;
            errorString = "";
            return true;
        } else if (!ext.getText().toString().equals("")) {
            try {
                // The extension must parse as a non-negative int. Text such as "12a", or digits
                // beyond int range, throws NumberFormatException and fails with the same message.
                if (Integer.parseInt(ext.getText().toString()) < 0) {
                    errorString = mContext.getResources().getString(R.string.invalid_ext);
                    return false;
                }
            } catch (NumberFormatException nfe) {
                    errorString = mContext.getResources().getString(R.string.invalid_ext);
                    return false;
            }
        }

        // The number must be an optional "+" or "00" prefix followed by 6 to 14 digits and nothing
        // else: "+4912345678" passes, while "12345" (five digits) or "555-1234" fails. An
        // extension entered with the number left empty also fails here.
        Pattern p = Pattern.compile("((\\+)|(00)|())[0-9]{6,14}");
        Matcher m = p.matcher(phone.getText().toString());
        if (m.matches()) {
            thisAnswer.emptyResponse = null;
            errorString = "";
            return true;
        } else {
            errorString = mContext.getResources().getString(R.string.invalid_phone);
            return false;
        }
    }

    @Override
    public String getErrorMessage() { return errorString; }

    @Override
    public QuestionAnswer getResponse() {

        PhoneAnswer phoneAnswer = new PhoneAnswer();
        phoneAnswer.number = phone.getText().toString();
        phoneAnswer.ext = ext.getText().toString();

        thisAnswer.responseType = "phoneResponse";
        thisAnswer.phoneResponse = phoneAnswer;

        return thisAnswer;
    }

    @Override
    public QuestionAnswer getBlankResponse() {

        thisAnswer.responseType = "phoneResponse";
        thisAnswer.phoneResponse = null;
        thisAnswer.emptyResponse = null;

        return thisAnswer;
    }

}
