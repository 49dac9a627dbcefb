/*
 * Shows a single-choice question as a radio list whose adapter tracks the selected choice index,
 * with -1 meaning none. List clicks are passed to the adapter shifted down by one. validate and
 * getResponse read the adapter's selection to decide emptiness and to fill the answer with the
 * index and the matching choice object's id.
 */
package com.renraria.android3.survey.screens.questionviews;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renraria.android3.R;
import com.renraria.android3.adapters.RadioButtonAdapter;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;

public class SingleChoiceQuestion extends BaseListInputQuestion implements AdapterView.OnItemClickListener {

    private RadioButtonAdapter radioButtonAdapter;

    public SingleChoiceQuestion(Context context, ListView listView) {
        super(context, listView);
    }

    @Override
    protected void initializeUI() {
        radioButtonAdapter = new RadioButtonAdapter(mContext, indexedChoices, thisAnswer);
        listView.setAdapter(radioButtonAdapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * A required question fails when nothing is selected; an optional one always passes, and is
     * marked as an empty response when nothing is selected.
     */
    @Override
    public boolean validate() {
        if(thisQuestion.required) {
            if(radioButtonAdapter.getSelectedChoice() != -1) {
                thisAnswer.emptyResponse = null;
                return true;
            }
            return false;
        } else {
            if(radioButtonAdapter.getSelectedChoice() == -1) {
                thisAnswer.emptyResponse = true;
            } else {
                thisAnswer.emptyResponse = null;
            }
        }
        return true;
    }

    @Override
    public String getErrorMessage() {
        return mContext.getResources().getString(R.string.answer_needed);
    }

    @Override
    public View getView() {
        return listView;
    }

    @Override
    public QuestionAnswer getResponse() {
        thisAnswer.responseType = "choiceResponse";
        if (radioButtonAdapter.getSelectedChoice() != -1) {
            // The selected index is used directly against choiceObjects, so the adapter's choice
            // order must match the question's choice order.
            thisAnswer.numberResponse = (double) radioButtonAdapter.getSelectedChoice();
            thisAnswer.choiceResponse = thisQuestion.choiceObjects.get(radioButtonAdapter.getSelectedChoice())._id;
            thisAnswer.conditionSkipped = false;
            thisAnswer.skipped = false;
        } else {
            // With nothing selected, both values are cleared and the skip flags are left as they
            // were.
            thisAnswer.numberResponse = null;
            thisAnswer.choiceResponse = null;
        }
        return thisAnswer;
    }

    @Override
    public QuestionAnswer getBlankResponse() {
        thisAnswer.responseType = "choiceResponse";
        thisAnswer.choiceResponse = null;
        thisAnswer.emptyResponse = null;
        return thisAnswer;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long itemId) {
        // Position 0 is not a choice; choices start at position 1
        if(pos != 0) radioButtonAdapter.togglePosition(pos - 1);
    }

}
