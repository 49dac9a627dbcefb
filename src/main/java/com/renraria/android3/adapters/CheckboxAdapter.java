/*
 * Backs a multiple-choice question list in which each row is a CheckedTextView. Checked state is
 * stored by each choice's original index, not by its row position. The constructor marks every
 * choice unchecked and then checks the indices in the previous answer's numberGroupResponse.
 * togglePosition and getCheckedValueAtPosition turn a row position into that index, and getView
 * reads the same map when it draws a row. shapeRow gives the first and last rows rounded boxes so
 * that the list reads as one card.
 */
package com.renraria.android3.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.renraria.android3.R;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;
import com.renraria.android3.survey.screens.questionviews.BaseQuestion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CheckboxAdapter extends BaseAdapter {

    private final LayoutInflater layoutInflater;

    /**
     * Caches the row's CheckedTextView and the triangle layout, whose visibility shapeRow sets.
     */
    public static class ViewHolder
    {
        public CheckedTextView checkedTextView;
        public LinearLayout triangle;
        public ViewHolder( View root ){
            checkedTextView = root.findViewById( R.id.text1 );
            triangle = root.findViewById( R.id.triangle );
        }
    }

    private final List<BaseQuestion.IndexedChoice> choices;
    /**
     * Keys are originalIndex values, so a choice keeps its state even when the choices are shown
     * in a different order.
     */
    private final HashMap<Integer, Boolean> checkedMap;
    /**
     * 15 dp converted to pixels and used as row padding; for example, 45 at a density of 3.0.
     */
    private final int px;

    ArrayList checkedArray = new ArrayList();

    /**
     * previousAnswer must be non-null because its field is read directly. A null or empty
     * numberGroupResponse leaves every choice unchecked.
     */
    public CheckboxAdapter(Context ctx, List<BaseQuestion.IndexedChoice> choices, QuestionAnswer previousAnswer) {
        this.choices = choices;
        layoutInflater = LayoutInflater.from(ctx);

        checkedMap = new HashMap<>();
        // initialize all unchecked
        for( BaseQuestion.IndexedChoice choice: choices ){
            checkedMap.put(choice.originalIndex, false);
        }

        // and now check specified ones
        if (previousAnswer.numberGroupResponse != null && previousAnswer.numberGroupResponse.length > 0) {
            // Entries are stored as given, so an index that matches no choice adds an extra key to
            // the map without affecting any row.
            for (Integer anElement : previousAnswer.numberGroupResponse) {
                checkedMap.put(anElement, true);
            }
        }
        this.px = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 15,
                ctx.getResources().getDisplayMetrics()
        );

    }

    /**
     * Flips the stored value for the choice at this row, and ignores positions at or past the end.
     * For example, if row 0 holds the choice with originalIndex 3, toggling position 0 flips key
     * 3.
     */
    public void togglePosition( int position )
    {
        if ( position < choices.size()) {
            BaseQuestion.IndexedChoice choice = choices.get(position);
            boolean newValue = !checkedMap.get(choice.originalIndex);
            checkedMap.put(choice.originalIndex, newValue);
        }
    }

    /**
     * Returns false for a position at or past the end or for a null choice; otherwise returns the
     * value stored under the choice's originalIndex.
     */
    public boolean getCheckedValueAtPosition( int position ){
        if (position < choices.size()) {
            BaseQuestion.IndexedChoice choice = choices.get(position);
            if( choice != null && checkedMap != null ){
                return checkedMap.get(choice.originalIndex);
            }
        }
        return false;
    }

    /**
     * Returns the map itself rather than a copy, so changes made by the caller alter what the rows
     * show.
     */
    public HashMap<Integer, Boolean> getCheckedMap()
    {
        return checkedMap;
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
        ViewHolder viewHolder;
        if ( convertView == null ) {
            convertView = layoutInflater.inflate(R.layout.checked_textview_left, null);
            viewHolder = new CheckboxAdapter.ViewHolder( convertView );
            convertView.setTag( viewHolder );
        }
        else {
            viewHolder = (CheckboxAdapter.ViewHolder)convertView.getTag();
        }

        shapeRow(viewHolder, position, choices, px);
        CheckedTextView text = viewHolder.checkedTextView;

        BaseQuestion.IndexedChoice item = getItem(position);
        // styledChoice is used when present, otherwise choice; either one is rendered as HTML.
        text.setText( Html.fromHtml( item.styledChoice != null ? item.styledChoice : item.choice ) );

        // Let the list handle clicks on the row
        text.setClickable(false);

        Log.d("CHECKBOX", "Indexed Position: "+item.originalIndex+ " Position: "+position+" Check Value: "+String.valueOf(checkedMap.get(item.originalIndex)));
        // Set on every bind because a reused row still has the checked state of the choice it
        // showed before.
        text.setChecked(checkedMap.get(item.originalIndex));

        return convertView;
    }

    /**
     * Chooses background, padding and triangle from the row's position. A single choice gets the
     * fully rounded box with the triangle. With three choices, row 0 gets the rounded top with no
     * bottom padding, row 1 is plain white, and row 2 gets the rounded bottom with bottom padding
     * and the triangle. The single-choice test comes first because its only row is both first and
     * last.
     */
    static void shapeRow(ViewHolder viewHolder, int position, List<?> choices, int px) {
        CheckedTextView text = viewHolder.checkedTextView;
        if (( choices.size() == 1 ))
        {
            text.setBackgroundResource(R.drawable.white_round_box);
            text.setPadding(px, px, 0, px);
            viewHolder.triangle.setVisibility(View.VISIBLE);
        }
        else if( position == 0 ) {
            text.setBackgroundResource( R.drawable.white_round_top_box);
            text.setPadding(px, px, 0, 0);
            viewHolder.triangle.setVisibility(View.GONE);
        }
        else if( position == choices.size() - 1 ) {
            text.setBackgroundResource( R.drawable.white_round_bottom_box);
            text.setPadding(px, px, 0, px);
            viewHolder.triangle.setVisibility(View.VISIBLE);
        }
        else {
            text.setBackgroundColor( Color.WHITE );
            text.setPadding(px, px, 0, 0 );
            viewHolder.triangle.setVisibility(View.GONE);
        }
    }
}
