/*
 * Shows a multiple-choice question whose choices are checkbox rows in a ListView. List position 0
 * is not a choice, so choice index = position − 1. A CheckboxAdapter holds the checked state of
 * each choice index. Clicks update that state and then uncheck visible rows directly, so an
 * exclusive choice and the other choices never stay checked together. validate applies the choice
 * limits and the required rule, and getResponse reports the checked indices in ascending order.
 */
package com.renraria.android3.survey.screens.questionviews;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renraria.android3.R;
import com.renraria.android3.adapters.CheckboxAdapter;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CheckboxesQuestion extends BaseListInputQuestion implements AdapterView.OnItemClickListener {

    private CheckboxAdapter checkboxAdapter;
    /**
     * Holds the message of the last failed validate for getErrorMessage.
     */
    private String errorText = "";

    public CheckboxesQuestion(Context context, ListView listView) {
        super(context, listView);
    }

    @Override
    protected void initializeUI() {
        // The adapter gets the shared answer object together with the choices.
        checkboxAdapter = new CheckboxAdapter(mContext, indexedChoices, thisAnswer);
        listView.setAdapter(checkboxAdapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * Counts unchecked entries in the adapter's map and takes checked as size − unchecked; for {0:
     * true, 1: false, 2: true} that is 1 unchecked and 2 checked. The min limit is tested before
     * the max, and both come before the required check.
     */
    @Override
    public boolean validate() {
        HashMap<Integer, Boolean> checkBoxMap = checkboxAdapter.getCheckedMap();
        Integer uncheckedCount = 0;
        for (Integer index: checkBoxMap.keySet()) {
            uncheckedCount += !checkBoxMap.get(index) ? 1 : 0;
        }
        Integer checkedCount = checkBoxMap.size() - uncheckedCount;

        // Limits apply only when enabled and at least one bound is set; a null bound is skipped.
        if (thisQuestion.choiceLimitsEnabled && (thisQuestion.minChoices != null || thisQuestion.maxChoices != null)) {
            if (thisQuestion.minChoices != null &&
                    checkedCount < thisQuestion.minChoices) {
                errorText = mContext.getString(R.string.multiple_choice_min_err, thisQuestion.minChoices);
                return false;
            }
            if (thisQuestion.maxChoices != null &&
                    checkedCount  > thisQuestion.maxChoices) {
                errorText = mContext.getString(R.string.multiple_choice_max_err, thisQuestion.maxChoices);
                return false;
            }
        }

        if (thisQuestion.required && checkedCount == 0) {
            errorText = mContext.getResources().getString(R.string.answer_needed);
            return false;
        }

        // An optional question with nothing checked passes but is marked empty. An empty map
        // counts too, since 0 unchecked equals size 0.
        if (!thisQuestion.required && (uncheckedCount == checkBoxMap.size())){
            thisAnswer.emptyResponse = true;
            return true;
        }

        thisAnswer.emptyResponse = null;
        return true;
    }

    @Override
    public String getErrorMessage() {
        return errorText;
    }

    @Override
    public View getView() {
        return listView;
    }

    @Override
    public QuestionAnswer getResponse() {
        // Collects the indices that map to true and sorts them, so checking 3 and then 1 reports
        // [1, 3].
        List<Integer> responses = new ArrayList<Integer>();
        HashMap<Integer,Boolean> checkedMap = checkboxAdapter.getCheckedMap();
        for (Integer choiceIndex: checkedMap.keySet()) {
            if (checkedMap.get(choiceIndex)) {
                responses.add(choiceIndex);
            }
        }
        thisAnswer.responseType = "numberGroupResponse";
        Collections.sort(responses);
        thisAnswer.numberGroupResponse = responses.toArray(new Integer[responses.size()]);

        // The skip flags are cleared only when something is checked; otherwise they keep their
        // earlier values.
        if(thisAnswer.numberGroupResponse.length > 0){
            thisAnswer.conditionSkipped = false;
            thisAnswer.skipped =  false;
        }
        return thisAnswer;
    }

    @Override
    public QuestionAnswer getBlankResponse() {
        thisAnswer.responseType = "numberGroupResponse";
        thisAnswer.numberGroupResponse = new Integer[0];
        thisAnswer.emptyResponse = null;
        return thisAnswer;
    }

    /**
     * Updates the adapter state for every choice first, since it covers all rows. It then unchecks
     * only the rows that currently have views. The clicked row is toggled last in both the adapter
     * and its own view.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int firstVisible = parent.getFirstVisiblePosition();
        int lastVisible = parent.getLastVisiblePosition();
        // This is one less than the number of visible rows; for example, rows 4 to 9 on screen
        // give 5.
        int visiblePositions = lastVisible - firstVisible;
        int numItems = checkboxAdapter.getCount();

        int startUncheckFrom;


        // When the list is longer than the visible span, child views are found relative to
        // firstVisible. For example, with firstVisible 4, choice 5 sits at list position 6, which
        // is child 2.
        if(numItems > visiblePositions)
            startUncheckFrom = firstVisible;
        else startUncheckFrom = 0;

        // Position 0 and positions past the last choice are not choices, so clicking them changes
        // nothing.
        if (position == 0 || position > indexedChoices.size()) return;
        if (checkboxAdapter.getItem(position-1).exclusive) {
            // an exclusive choice clears every other checked choice
            int uncheckIndex;
            // Unchecks every recorded choice in the adapter except the clicked one, which the
            // toggle at the end flips.
            for (int index = 0; index < numItems; index++) {
                uncheckIndex = index;
                if (uncheckIndex != position-1 && checkboxAdapter.getCheckedValueAtPosition(uncheckIndex)) {
                    checkboxAdapter.togglePosition(uncheckIndex);
                }
            }
            int startIndex = 0;
            if (startUncheckFrom > 0) startIndex = startUncheckFrom-1;
            // Choices without a view on screen give a null child, which toggleCheckboxView skips;
            // their state was already cleared in the adapter above.
            for (int i = startIndex; i < numItems; i++) {
                if (i == position-1) continue;
                if(numItems > visiblePositions) {
                    toggleCheckboxView(parent.getChildAt(i + 1 - firstVisible));
                }else
                    toggleCheckboxView(parent.getChildAt(i + 1));
            }
        } else {
            // a regular choice clears any checked exclusive choice
            int id_unCheck;
            int viewIndex;
            // Only checked exclusive choices are unchecked, and never the clicked one, because
            // this branch is for non-exclusive choices only.
            for (id_unCheck = 0; id_unCheck < numItems; id_unCheck++) {
                if (((BaseQuestion.IndexedChoice) parent.getItemAtPosition(id_unCheck+1)).exclusive) {
                    if(checkboxAdapter.getCheckedValueAtPosition(id_unCheck))
                        checkboxAdapter.togglePosition(id_unCheck);
                }
            }

            int startIndex = 0;
            if (startUncheckFrom > 0) startIndex = startUncheckFrom-1;

            for (viewIndex = startIndex; viewIndex < numItems; viewIndex++) {
                BaseQuestion.IndexedChoice item = (BaseQuestion.IndexedChoice) parent.getItemAtPosition(viewIndex+1);
                if (item != null && item.exclusive) {
                    if(numItems > visiblePositions) {
                        toggleCheckboxView(parent.getChildAt(viewIndex + 1 - firstVisible));
                    }else
                        toggleCheckboxView(parent.getChildAt(viewIndex + 1));
                }
            }
        }
        checkboxAdapter.togglePosition(position-1);
        ((CheckboxAdapter.ViewHolder)view.getTag()).checkedTextView.toggle();
    }

    /**
     * Despite the name, this only unchecks: it toggles a row that is checked and leaves an
     * unchecked row, or a null or untagged view, alone.
     */
    public void toggleCheckboxView(View view) {
        if ((view != null) &&
                (view.getTag() != null) &&
                (((CheckboxAdapter.ViewHolder)view.getTag()).checkedTextView != null) &&
                (((CheckboxAdapter.ViewHolder)view.getTag()).checkedTextView.isChecked())) {
            ((CheckboxAdapter.ViewHolder)view.getTag()).checkedTextView.toggle();
        }
    }
}
