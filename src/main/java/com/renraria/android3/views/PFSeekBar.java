/*
 * A seek bar that carries an IndexedChoice from a survey question and mirrors its progress into an
 * optional TextView as a percentage. setProgress updates both the bar and the text, while
 * justSetText changes only the text.
 */
package com.renraria.android3.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renraria.android3.survey.screens.questionviews.BaseQuestion;

public class PFSeekBar extends SeekBar {

    public BaseQuestion.IndexedChoice indexedChoice;

    public PFSeekBar(Context context) {
        super(context);
    }

    public PFSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PFSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setIndexedChoice(BaseQuestion.IndexedChoice indexedChoice)
    {
        this.indexedChoice = indexedChoice;
    }

    private TextView percentReadout;
    public void setPercentReadout(TextView readout)
    {
        this.percentReadout = readout;
    }

    @Override
    public synchronized void setProgress(int value)
    {
        super.setProgress(value);

        justSetText(value);
    }

    /**
     * Nothing is shown until setPercentReadout has been called. Non-negative values are shown with
     * a percent sign, so 42 gives "42%"; a negative value shows "?%".
     */
    public void justSetText(int value)
    {
        if(this.percentReadout != null) {
            if (value >= 0)
                this.percentReadout.setText(value + "%");
            else
                this.percentReadout.setText("?%");
        }
    }
}
