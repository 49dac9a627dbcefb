/*
 * Displays a formula's output in its own layout and answers with the number held in
 * thisQuestion.formula.result. getView must run before setText, which looks the output view up in
 * the layout getView made.
 */
package com.renraria.android3.survey.screens.questionviews;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renraria.android3.R;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;

public class FormulaQuestion extends BaseDisplayQuestion {

	private View rootView;

	public FormulaQuestion(Context c) {
		super(c);
	}

	@Override
	public View getView() {
		rootView = View.inflate(mContext, R.layout.question_formula, null);
		rootView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		return rootView;
	}

	public void setText(String formula) {
		TextView output = (TextView) rootView.findViewById(R.id.formula_output);
		output.setText(formula);
	}

	@Override
	public QuestionAnswer getResponse() {
		thisAnswer.responseType = "numberResponse";
		thisAnswer.numberResponse = thisQuestion.formula.result;
		return thisAnswer;
	}
	
	@Override
	public QuestionAnswer getAnswer(String localAttachPath, String originalAttachPath, int currentAttachmentAngle, boolean hasAttachment) {
		// Runs the base getAnswer with the attachment details, then getResponse sets the response
		// type and number, so these two always come from the formula.
		super.getAnswer(localAttachPath, originalAttachPath, currentAttachmentAngle, hasAttachment);
		return getResponse();
	}
	
	/**
	 * Marks the answer as invalid with no number and a fixed text.
	 */
	public QuestionAnswer getFormulaInvalidResponse() {
		thisAnswer.responseType = "numberResponse";
		thisAnswer.numberResponse = null;
		thisAnswer.stringResponse = "Formula Invalid";
		return thisAnswer;
	}
}
