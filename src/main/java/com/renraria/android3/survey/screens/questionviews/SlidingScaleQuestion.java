/*
 * Presents a survey question as a slider whose 0–150 positions are split evenly among the
 * question's choices, and turns the slider position back into a choice index for the answer.
 * getView builds the choice labels and the band width before passing the inflated layout to
 * setupUI, and the two conversion methods depend on both. setupUI hides the thumb until there is
 * an answer and restores any prior answer. The touched flag is set by a user's touch or by a
 * restored answer, and it decides whether validate and getResponse treat the question as answered.
 */
package com.renraria.android3.survey.screens.questionviews;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renraria.android3.R;
import com.renraria.android3.service.objects.downstream.question.Question;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;

import in.unicodelabs.kdgaugeview.KdGaugeView;

import java.util.ArrayList;
import java.util.List;

public class SlidingScaleQuestion extends BaseInputQuestion implements android.widget.SeekBar.OnSeekBarChangeListener {

    /**
     * Display text for each choice, in question order; an index into this list is what gets stored
     * as the numeric answer.
     */
    private List<String> choices;

    private int numChoices;

    /**
     * Width of each choice's band of slider positions, NUM_LEVELS divided by the choice count;
     * with 5 choices each band is 30 positions.
     */
    private float intervalSize;

    private static final int NUM_LEVELS = 150;

    /**
     * Stays false until the user touches the slider or a prior answer is restored; until then the
     * answer counts as not given.
     */
    private Boolean touched = false;

    private SeekBar seekBar;

    private TextView currentChoice;


    public SlidingScaleQuestion(Context context) {
        super(context);
    }

    public View getView() {

        View rv = View.inflate(mContext, R.layout.question_sliding_scale, null);

        ImageView imagePreview = rv.findViewById(R.id.imagePreview);
        KdGaugeView gaugeScale = rv.findViewById(R.id.gaugeScale);
        TextView ssCenterLabel = rv.findViewById(R.id.ss_center_label);
        TextView startMonth = rv.findViewById(R.id.startMonth);
        TextView endMonth = rv.findViewById(R.id.endMonth);
        TextView month1 = rv.findViewById(R.id.month1);
        TextView month2 = rv.findViewById(R.id.month2);
        TextView month3 = rv.findViewById(R.id.month3);
        TextView month4 = rv.findViewById(R.id.month4);
        TextView month5 = rv.findViewById(R.id.month5);

        // Hides the image, gauge, centre label and month views of this layout, which this question
        // does not use.
        imagePreview.setVisibility(ImageView.GONE);
        gaugeScale.setVisibility(KdGaugeView.GONE);
        ssCenterLabel.setVisibility(TextView.GONE);
        startMonth.setVisibility(TextView.GONE);
        endMonth.setVisibility(TextView.GONE);
        month1.setVisibility(TextView.GONE);
        month2.setVisibility(TextView.GONE);
        month3.setVisibility(TextView.GONE);
        month4.setVisibility(TextView.GONE);
        month5.setVisibility(TextView.GONE);

        choices = new ArrayList<String>();
        // Uses a choice's styled text when it is non-empty, since labels are rendered as HTML, and
        // falls back to the plain text otherwise.
        for (Question.ChoiceObject choiceObject : thisQuestion.choiceObjects) {
            if (choiceObject.styledText != null && choiceObject.styledText.length() > 0) {
                choices.add(choiceObject.styledText);
            } else {
                choices.add(choiceObject.text);
            }
        }

        numChoices = choices.size();
        // Float division keeps the bands even when the count does not divide 150: 4 choices give
        // bands of 37.5 positions.
        intervalSize = NUM_LEVELS / (float) numChoices;

        setupUI(rv);

        return rv;
    }

    /**
     * A required question fails until touched; an optional untouched one passes but is marked as
     * an empty response; a touched one clears that mark.
     */
    public boolean validate() {
        if (thisQuestion.required && !touched) {
            return false;
        } else if (!thisQuestion.required && !touched) {
            thisAnswer.emptyResponse = true;
            return true;
        }
        thisAnswer.emptyResponse = null;
        return true;
    }

    public String getErrorMessage() {
        return mContext.getResources().getString(R.string.answer_needed);
    }

    public QuestionAnswer getResponse() {

        thisAnswer.responseType = "numberResponse";

        if (touched) {

            // Stores the choice index, not the raw position: position 100 with 4 choices gives
            // floor(100 / 37.5) = 2.
            thisAnswer.numberResponse = (double) choiceIndexFromSeekPosition(seekBar.getProgress());
            thisAnswer.conditionSkipped = false;
            thisAnswer.skipped = false;

        } else {

            // An untouched slider sends no number and leaves the skip flags as they were.
            thisAnswer.numberResponse = null;

        }

        return thisAnswer;
    }

    public QuestionAnswer getBlankResponse() {

        thisAnswer.responseType = "numberResponse";
        thisAnswer.numberResponse = null;
        thisAnswer.emptyResponse = null;

        return thisAnswer;
    }

    private void setupUI(View rv) {

        currentChoice = rv.findViewById(R.id.ss_current_choice);
        seekBar = rv.findViewById(R.id.ss_seek_bar);

        // Set the endpoint labels to the endpointLabel values if they exist, otherwise set them
        // equal to the first and last choice labels.

        String minLabel;
        // For each end, the label is the styled endpoint label, then the plain endpoint label,
        // then the first or last choice text.
        if (thisQuestion.startEndpointLabelStyled != null && thisQuestion.startEndpointLabelStyled.length() > 0) {
            minLabel = thisQuestion.startEndpointLabelStyled;
        } else if (thisQuestion.startEndpointLabel != null && thisQuestion.startEndpointLabel.length() > 0) {
            minLabel = thisQuestion.startEndpointLabel;
        } else {
            minLabel = choices.get(0);
        }

        String maxLabel;
        if (thisQuestion.endEndpointLabelStyled != null && thisQuestion.endEndpointLabelStyled.length() > 0) {
            maxLabel = thisQuestion.endEndpointLabelStyled;
        } else if (thisQuestion.endEndpointLabel != null && thisQuestion.endEndpointLabel.length() > 0) {
            maxLabel = thisQuestion.endEndpointLabel;
        } else {
            maxLabel = choices.get(numChoices - 1);
        }

        ((TextView)rv.findViewById(R.id.ss_min_choice)).setText(Html.fromHtml(minLabel));
        ((TextView)rv.findViewById(R.id.ss_max_choice)).setText(Html.fromHtml(maxLabel));

        seekBar.setMax(NUM_LEVELS);
        seekBar.setOnSeekBarChangeListener(this);

        // Set the slider if there's a prior response.

        if (thisAnswer.numberResponse != null) {

            // A restored answer counts as touched so it passes validation without another drag;
            // mutate keeps the thumb's alpha change from reaching other views that share the
            // drawable, and the thumb stays transparent for unanswered questions.
            touched = true;
            mainThreadUpdate(seekPositionFromChoice(thisAnswer.numberResponse.intValue()));
            seekBar.getThumb().mutate().setAlpha(255);

        } else {

            currentChoice.setText("");
            seekBar.getThumb().mutate().setAlpha(0);

        }

    }

    /**
     * Posts setProgress to a Handler on the calling thread's looper so it runs after the current
     * work; the onProgressChanged callback it triggers then updates the current-choice label.
     */
    private void mainThreadUpdate(final int pos) {

        Handler handler = new Handler();

        handler.post(new Runnable() {
            @Override
            public void run() {

                seekBar.setProgress(pos);

            }
        });

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

        // Fires for programmatic setProgress calls as well as drags, so the label always follows
        // the position.
        currentChoice.setText(Html.fromHtml(choices.get(choiceIndexFromSeekPosition(i))));

    }

    /**
     * Maps a choice to the middle of its band, with the ends pinned: with 5 choices, choice 2
     * gives floor(30 × 2.5) = 75, choice 0 gives 0 and choice 4 gives 150.
     */
    private int seekPositionFromChoice(int choiceIndex) {

        if (choiceIndex == 0) {

            currentChoice.setText(choices.get(0));
            return 0;

        } else if (choiceIndex == numChoices - 1) {

            // The last choice is pinned to the right end of the bar.
            return NUM_LEVELS;

        } else {

            return (int)Math.floor(intervalSize * (choiceIndex + 0.5));

        }

    }

    private int choiceIndexFromSeekPosition(int seekPosition) {

        // With 5 choices, position 150 gives floor(150 / 30) = 5, one past the last index, so the
        // result is clamped to choice 4.
        int rv = (int)Math.floor(seekPosition / intervalSize);

        if (rv > numChoices - 1) {
            rv = numChoices - 1;
        }

        return rv;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

        // The first touch counts as answering even if the thumb never moves, and it shows the
        // thumb and the label for the current position.
        touched = true;
        seekBar.getThumb().mutate().setAlpha(255);
        currentChoice.setText(choices.get(choiceIndexFromSeekPosition(seekBar.getProgress())));

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {



    }
}
