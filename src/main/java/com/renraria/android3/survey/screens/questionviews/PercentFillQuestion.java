/*
 * Collects one percentage per choice row of a list, through an adapter built over the inherited
 * choices and answer object. initializeUI must run before validate or getResponse, because both
 * read the adapter's touched flags and percentage map; validate also sets the text that
 * getErrorMessage returns.
 */
package com.renraria.android3.survey.screens.questionviews;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.renraria.android3.R;
import com.renraria.android3.adapters.PercentFillAdapter;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;

import java.util.HashMap;

public class PercentFillQuestion extends BaseListInputQuestion {

    private PercentFillAdapter percentFillAdapter;
    private String errorString;

    public PercentFillQuestion(Context context, ListView lv) {
        super(context, lv);
    }

    @Override
    protected void initializeUI() {
        percentFillAdapter = new PercentFillAdapter(mContext, indexedChoices, thisAnswer);
        listView.setAdapter(percentFillAdapter);
    }

    @Override
    public View getView() { return listView; }

    @Override
    public boolean validate() {

        // count is the number of rows the user has not touched; for example, 3 rows with 1 touched
        // gives count 2.
        Boolean[] touchedList = percentFillAdapter.getTouchedList();
        int count = 0;

        for (Boolean b : touchedList)
            if (!b) count += 1;

        // Required: any untouched row fails. Optional: all rows untouched is a valid empty answer,
        // while a partial fill (count 2 of 3) fails. A full fill, or a list with zero rows, falls
        // to the last branch.
        if (thisQuestion.required && count > 0) {
            errorString = mContext.getResources().getString(R.string.no_selection_percent_fill);
            return false;
        } else if (!thisQuestion.required && count == touchedList.length) {
            thisAnswer.emptyResponse = true;
            errorString = "";
            return true;
        } else if (count < touchedList.length && count > 0) {
            errorString = mContext.getResources().getString(R.string.not_all_selected);
            return false;
        } else {
            thisAnswer.emptyResponse = null;
            errorString = "";
            return true;
        }
    }

    @Override
    public String getErrorMessage() { return errorString; }

    @Override
    public QuestionAnswer getResponse() {

        HashMap<Integer, Integer> percentageMap = percentFillAdapter.getPercentageMap();
        Integer[] integers = new Integer[percentageMap.size()];
        Boolean[] touchedList = percentFillAdapter.getTouchedList();

        // Relies on the map holding keys 0 to size-1 and on touchedList being at least that long;
        // untouched rows are sent as null so the array keeps one slot per row.
        for (int i = 0; i < percentageMap.size(); i++) {
            if (touchedList[i])
                integers[i] = percentageMap.get(i);
            else
                integers[i] = null;
        }

        thisAnswer.numberGroupResponse = integers;
        thisAnswer.responseType = "numberGroupResponse";

        return thisAnswer;
    }

    @Override
    public QuestionAnswer getBlankResponse() {

        // A blank answer sends an empty array, unlike the null slots getResponse uses for
        // untouched rows.
        thisAnswer.numberGroupResponse = new Integer[0];
        thisAnswer.responseType = "numberGroupResponse";
        thisAnswer.emptyResponse = null;

        return thisAnswer;
    }

}
