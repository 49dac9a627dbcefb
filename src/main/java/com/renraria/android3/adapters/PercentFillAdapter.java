/*
 * Keeps one 0-100 slider value per choice of a percent-fill question, along with whether the user
 * set it. Both are stored by the choice's originalIndex. The constructor starts every choice at 0
 * and untouched, then restores values from an earlier answer. The shared seek listener records
 * user moves through touch, reading the choice that getView last bound to the bar. Callers read
 * the results through the two getters.
 */
package com.renraria.android3.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renraria.android3.R;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;
import com.renraria.android3.survey.screens.questionviews.BaseQuestion;
import com.renraria.android3.views.PFSeekBar;

import java.util.HashMap;
import java.util.List;

/**
 * Percent-fill adapter: one 0-100 slider per choice. Percentages and touched flags are kept by
 * each choice's originalIndex, so index i of both belongs to choice i of the question, whatever
 * order the rows are shown in.
 */
public class PercentFillAdapter extends BaseAdapter {

    private final LayoutInflater layoutInflater;
    private final List<BaseQuestion.IndexedChoice> choices;
    /**
     * The constructor puts every key from 0 to n-1, so get never returns null for a valid
     * originalIndex.
     */
    private final HashMap<Integer, Integer> percentageMap;
    /**
     * Every element is set in the constructor, so none stays null.
     */
    private final Boolean[] touchedList;

    private static class ViewHolder {
        TextView choiceText;
        PFSeekBar seekBar;

        ViewHolder(View root) {
            choiceText = root.findViewById(R.id.percent_fill_choice);
            seekBar = root.findViewById(R.id.percent_fill_seek_bar);
            // The percent readout is wired once per inflated row; later binds only change its
            // text.
            seekBar.setPercentReadout(root.findViewById(R.id.percent_fill_readout));
        }
    }

    /**
     * Reads the bar's choice at event time, since rows are recycled. Only the user's moves count
     * as touches; progress set while binding a row does not.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The setProgress call in getView fires this with fromUser false, so binding a row
            // never marks it touched.
            if (fromUser) {
                touch((PFSeekBar) seekBar, progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Starting a drag counts as a touch even when the value does not change, so a user can
            // leave a bar at 0 on purpose.
            touch((PFSeekBar) seekBar, seekBar.getProgress());
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Every choice starts untouched at 0; a non-null value in the earlier answer's
     * numberGroupResponse restores that choice's percentage as touched.
     */
    public PercentFillAdapter(Context ctx, List<BaseQuestion.IndexedChoice> choices, QuestionAnswer previousAnswer) {
        this.choices = choices;
        this.layoutInflater = LayoutInflater.from(ctx);
        percentageMap = new HashMap<>();
        touchedList = new Boolean[choices.size()];
        for (int i = 0; i < choices.size(); i++) {
            percentageMap.put(i, 0);
            touchedList[i] = false;
        }
        if (previousAnswer != null && previousAnswer.numberGroupResponse != null) {
            // Bounded by both lengths, so extra earlier values are ignored. With three choices and
            // [30, null, 70], the map becomes {0:30, 1:0, 2:70} and the touched flags become
            // [true, false, true].
            for (int i = 0; i < previousAnswer.numberGroupResponse.length && i < touchedList.length; i++) {
                if (previousAnswer.numberGroupResponse[i] != null) {
                    percentageMap.put(i, previousAnswer.numberGroupResponse[i]);
                    touchedList[i] = true;
                }
            }
        }
    }

    private void touch(PFSeekBar seekBar, int progress) {
        // originalIndex is used as an array index, so it must lie between 0 and choices.size()-1.
        int index = seekBar.indexedChoice.originalIndex;
        touchedList[index] = true;
        percentageMap.put(index, progress);
        // Updates the readout text only; the bar already holds the progress.
        seekBar.justSetText(progress);
    }

    /** Index i is true once the user has set choice i. */
    public Boolean[] getTouchedList() {
        // Returns the live array, not a copy, so later touches show through in a reference the
        // caller keeps.
        return touchedList;
    }

    /** Percentage of each choice, keyed 0..n-1 by originalIndex; untouched choices hold 0. */
    public HashMap<Integer, Integer> getPercentageMap() {
        // Also returned live; every key from 0 to n-1 is present.
        return percentageMap;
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
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.percent_fill_row, null);
            viewHolder = new ViewHolder(convertView);
            // Attached once per inflated row; which choice the row belongs to comes from
            // setIndexedChoice on each bind.
            viewHolder.seekBar.setOnSeekBarChangeListener(seekListener);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        BaseQuestion.IndexedChoice item = getItem(position);
        // The styled HTML text is used when present; otherwise the plain choice is used, also
        // passed through Html.fromHtml.
        viewHolder.choiceText.setText(Html.fromHtml(item.styledChoice != null ? item.styledChoice : item.choice));

        // Set before setProgress, so any listener call made during binding sees this row's choice
        // and not the one the recycled row had before.
        viewHolder.seekBar.setIndexedChoice(item);
        viewHolder.seekBar.setProgress(percentageMap.get(item.originalIndex));
        // An untouched choice reads "?%" while its bar rests at 0.
        if (!touchedList[item.originalIndex]) {
            viewHolder.seekBar.justSetText(-1);
        }
        return convertView;
    }
}
