/*
 * Keeps a single-choice selection as the chosen choice's originalIndex, and redraws the list when
 * it changes. The constructor restores an earlier answer, togglePosition turns a display position
 * into an originalIndex and flips the selection, and getView marks the one matching row as
 * checked. Rows reuse CheckboxAdapter's ViewHolder and row shaping.
 */
package com.renraria.android3.adapters;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.renraria.android3.R;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;
import com.renraria.android3.survey.screens.questionviews.BaseQuestion;

import java.util.List;

/**
 * Single-choice adapter. The selection is kept as the chosen choice's originalIndex, not its list
 * position, so the choices can be shown in a different order from their original indexes.
 */
public class RadioButtonAdapter extends BaseAdapter {

    private final LayoutInflater layoutInflater;

    private final List<BaseQuestion.IndexedChoice> choices;
    /**
     * Computed once and passed to shapeRow on every bind.
     */
    private final int px;

    /** originalIndex of the selected choice, or -1 when none is selected. */
    private int selectedChoice = -1;

    /**
     * The earlier answer's numberResponse, when set, is the originalIndex selected before.
     */
    public RadioButtonAdapter(Context ctx, List<BaseQuestion.IndexedChoice> choices, QuestionAnswer previousAnswer) {
        this.choices = choices;
        layoutInflater = LayoutInflater.from(ctx);

        if (previousAnswer != null && previousAnswer.numberResponse != null) {
            // intValue drops any fraction, and the value is not checked against the choices; if no
            // choice has that index, no row shows as checked.
            selectedChoice = previousAnswer.numberResponse.intValue();
        }
        // Padding of 15 dp turned into pixels, as in CheckboxAdapter.
        this.px = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 15,
                ctx.getResources().getDisplayMetrics()
        );
    }

    /**
     * Selects the choice at this display position, or clears the selection when that choice is
     * already selected, and redraws the rows. Positions at or past the end are ignored.
     */
    public void togglePosition( int position )
    {
        if ( position < choices.size()) {
            int index = choices.get(position).originalIndex;
            // If the shown order has originalIndex values [2, 0, 1], togglePosition(0) selects 2,
            // calling it again clears to -1, and togglePosition(1) then selects 0.
            selectedChoice = (selectedChoice == index) ? -1 : index;
            // Redraws every row, so the row that was checked before is unchecked.
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the originalIndex of the selected choice, or -1 when none is selected.
     */
    public int getSelectedChoice() {
        return selectedChoice;
    }

    @Override
    public int getCount() {
        return choices.size();
    }

    @Override
    public BaseQuestion.IndexedChoice getItem(int position) {
        return choices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The tag on every row holds a CheckboxAdapter.ViewHolder, so the cast below depends on
        // this adapter alone creating these rows.
        CheckboxAdapter.ViewHolder viewHolder;
        if ( convertView == null ) {
            convertView = layoutInflater.inflate(R.layout.radio_button_row, null);
            // radio_button_row has the same views (text1, triangle) as CheckboxAdapter's rows
            viewHolder = new CheckboxAdapter.ViewHolder( convertView );
            convertView.setTag( viewHolder );
        }
        else {
            viewHolder = (CheckboxAdapter.ViewHolder)convertView.getTag();
        }

        // Same row shapes as CheckboxAdapter
        CheckboxAdapter.shapeRow(viewHolder, position, choices, px);
        CheckedTextView text = viewHolder.checkedTextView;

        BaseQuestion.IndexedChoice item = getItem(position);
        text.setText( Html.fromHtml( item.styledChoice != null ? item.styledChoice : item.choice ) );

        // Let the list handle clicks on the row
        text.setClickable(false);

        // Set on every bind, so a recycled row does not keep the state of another choice.
        text.setChecked(item.originalIndex == selectedChoice);

        return convertView;
    }
}
