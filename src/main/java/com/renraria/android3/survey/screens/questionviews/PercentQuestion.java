/*
 * Shows a 0–100 percent slider by reusing the sliding-scale layout, with its gauge, image, center
 * label and month labels hidden. getView must run first: it inflates the layout and, through
 * setupUI, binds the seek bar and the current-choice text. The touched flag ties input to output.
 * It is set when a saved answer is restored or the user starts dragging, and validate and
 * getResponse both read it. An untouched slider therefore reports no value, even though its
 * progress is 0.
 */
package com.renraria.android3.survey.screens.questionviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renraria.android3.R;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;

import in.unicodelabs.kdgaugeview.KdGaugeView;

public class PercentQuestion extends BaseInputQuestion implements android.widget.SeekBar.OnSeekBarChangeListener {

    private TextView currentChoice;
    private SeekBar seekBar;
    /**
     * Starts false, so a fresh question counts as unanswered until the thumb is touched or a saved
     * answer is restored.
     */
    private Boolean touched = false;

    public PercentQuestion(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        View view = View.inflate(mContext, R.layout.question_sliding_scale, null);

        ImageView imagePreview = (ImageView) view.findViewById(R.id.imagePreview);
        KdGaugeView gaugeScale = (KdGaugeView) view.findViewById(R.id.gaugeScale);
        TextView centerLabel = (TextView) view.findViewById(R.id.ss_center_label);
        TextView startMonth = (TextView) view.findViewById(R.id.startMonth);
        TextView endMonth = (TextView) view.findViewById(R.id.endMonth);
        TextView month1 = (TextView) view.findViewById(R.id.month1);
        TextView month2 = (TextView) view.findViewById(R.id.month2);
        TextView month3 = (TextView) view.findViewById(R.id.month3);
        TextView month4 = (TextView) view.findViewById(R.id.month4);
        TextView month5 = (TextView) view.findViewById(R.id.month5);

        imagePreview.setVisibility(View.GONE);
        gaugeScale.setVisibility(View.GONE);
        centerLabel.setVisibility(View.GONE);
        startMonth.setVisibility(View.GONE);
        endMonth.setVisibility(View.GONE);
        month1.setVisibility(View.GONE);
        month2.setVisibility(View.GONE);
        month3.setVisibility(View.GONE);
        month4.setVisibility(View.GONE);
        month5.setVisibility(View.GONE);

        setupUI(view);

        return view;
    }

    @Override
    public boolean validate() {

        // Required and untouched fails. Optional and untouched is valid but marked empty. Any
        // touch is valid and clears the empty flag.
        if (thisQuestion.required && !touched)
            return false;
        else if (!thisQuestion.required && !touched) {
            thisAnswer.emptyResponse = true;
            return true;
        } else {
            thisAnswer.emptyResponse = null;
            return true;
        }
    }

    @Override
    public String getErrorMessage() { return mContext.getResources().getString(R.string.answer_needed); }

    @Override
    public QuestionAnswer getResponse() {

        thisAnswer.responseType = "numberResponse";

        if (touched) {
            // Progress stays in 0–100 because setupUI sets the max to 100; a drag to 42 sends
            // 42.0.
            thisAnswer.numberResponse = (double) seekBar.getProgress();
            thisAnswer.conditionSkipped = false;
            thisAnswer.skipped = false;
        } else
            thisAnswer.numberResponse = null;

        return thisAnswer;
    }

    @Override
    public QuestionAnswer getBlankResponse() {

        thisAnswer.responseType = "numberResponse";
        thisAnswer.numberResponse = null;
        thisAnswer.emptyResponse = null;

        return thisAnswer;
    }

    /**
     * A Handler built with no argument uses the calling thread's Looper, so setProgress runs after
     * the current work on that thread finishes rather than inside setupUI.
     */
    private void mainThreadUpdate(final int progress) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                seekBar.setProgress(progress);
            }
        });
    }

    private void setupUI(View root) {

        currentChoice = (TextView)root.findViewById(R.id.ss_current_choice);
        seekBar =  (SeekBar)root.findViewById(R.id.ss_seek_bar);

        // Each endpoint label falls back from styled text to plain text to the literal default,
        // skipping null or empty strings. The result goes through Html.fromHtml, so markup in
        // either field is rendered.
        String startLabel = (thisQuestion.startEndpointLabelStyled != null && thisQuestion.startEndpointLabelStyled.length() > 0)
                ? thisQuestion.startEndpointLabelStyled
                : (thisQuestion.startEndpointLabel != null && thisQuestion.startEndpointLabel.length() > 0)
                ? thisQuestion.startEndpointLabel
                : "0%";

        String endLabel = (thisQuestion.endEndpointLabelStyled != null && thisQuestion.endEndpointLabelStyled.length() > 0)
                ? thisQuestion.endEndpointLabelStyled
                : (thisQuestion.endEndpointLabel != null && thisQuestion.endEndpointLabel.length() > 0)
                ? thisQuestion.endEndpointLabel
                : "100%";

        ((TextView)root.findViewById(R.id.ss_min_choice)).setText(Html.fromHtml(startLabel));
        ((TextView)root.findViewById(R.id.ss_max_choice)).setText(Html.fromHtml(endLabel));
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(this);

        if (thisAnswer.numberResponse != null) {
            touched = true;
            mainThreadUpdate(thisAnswer.numberResponse.intValue());
            // mutate gives this bar its own thumb drawable state, so the alpha change does not
            // spread to other bars sharing the drawable. Alpha 255 shows the thumb for a restored
            // answer; alpha 0 below hides it until the first touch.
            final Drawable drawableCompat = seekBar.getThumb().mutate();
            drawableCompat.setAlpha(255);
        } else {
            // "? %" marks that there is no value yet; onProgressChanged replaces it once the
            // progress moves.
            currentChoice.setText("? %");
            final Drawable drawableCompat = seekBar.getThumb().mutate();
            drawableCompat.setAlpha(0);
        }
    }

    //******************* OnSeekBarChangeListener *******************
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { currentChoice.setText(progress + " %"); }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Merely starting a touch counts as an answer, and the current progress is shown even if
        // the thumb is never moved.
        touched = true;
        final Drawable drawableCompat = seekBar.getThumb().mutate();
        drawableCompat.setAlpha(255);
        currentChoice.setText(seekBar.getProgress() + " %");
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
}
