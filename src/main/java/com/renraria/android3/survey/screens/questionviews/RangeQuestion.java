/*
 * Presents a survey question as a slider whose range is split into regions, with each choice
 * covering a run of them, and turns the thumb position into a fraction of the bar for the answer.
 * getView builds the choice list and region count from the question, then setupUI wires the
 * labels, the tick background and the seek bar, and restores any saved fraction. As the thumb
 * moves, onProgressChanged maps the progress back to a region, and from that to a choice label and
 * a numeric value shown in a preview. The touched flag is set by restoring an answer or by a drag
 * starting, and getResponse and validate use it to tell an answered slider from an untouched one.
 */
package com.renraria.android3.survey.screens.questionviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renraria.android3.R;
import com.renraria.android3.service.objects.downstream.question.Question;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;

import in.unicodelabs.kdgaugeview.KdGaugeView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the seek bar's range at numRegions * resolutionFactor levels, so every region spans the
 * same whole number of steps.
 */
public class RangeQuestion extends BaseInputQuestion implements SeekBar.OnSeekBarChangeListener {

    /**
     * Lower bound on the number of seek bar levels; the region count is scaled up by a whole
     * factor to reach at least this many.
     */
    private static final int         MIN_NUM_LEVELS    = 150;
    private SeekBar                  seekBar;
    /**
     * Display text of each choice, in the order of the question's choice objects, so a choice
     * index found from a region picks the matching label.
     */
    private List<String>             choices;
    /**
     * Sum of every choice's rangeSteps; numeric values are computed per region, and the last tick
     * lands at this count.
     */
    private int                      numRegions;
    /**
     * Seek bar levels per region, set as a side effect of getNumLevels; onProgressChanged divides
     * by it, so getNumLevels must run before any progress callback.
     */
    private int                      resolutionFactor;
    private TextView                 currentChoice;
    /**
     * Digits after the decimal point in rangeStepSize, used when rounding the displayed values.
     */
    private int                      decimalPlaces;
    private static final int         SEEK_THUMB_WIDTH_DP = 32;
    /**
     * True once an answer exists, either restored or from a touch; progress 0 is a real value, so
     * this flag alone tells an untouched slider apart.
     */
    private Boolean                  touched             = false;

    public RangeQuestion(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        View view = View.inflate(mContext, R.layout.question_sliding_scale, null);
        ImageView imagePreview = (ImageView)view.findViewById(R.id.imagePreview);
        KdGaugeView gaugeScale = (KdGaugeView)view.findViewById(R.id.gaugeScale);
        TextView startMonth = (TextView)view.findViewById(R.id.startMonth);
        TextView endMonth = (TextView)view.findViewById(R.id.endMonth);
        TextView month1 = (TextView)view.findViewById(R.id.month1);
        TextView month2 = (TextView)view.findViewById(R.id.month2);
        TextView month3 = (TextView)view.findViewById(R.id.month3);
        TextView month4 = (TextView)view.findViewById(R.id.month4);
        TextView month5 = (TextView)view.findViewById(R.id.month5);

        imagePreview.setVisibility(View.GONE);
        gaugeScale.setVisibility(View.GONE);
        startMonth.setVisibility(View.GONE);
        endMonth.setVisibility(View.GONE);
        month1.setVisibility(View.GONE);
        month2.setVisibility(View.GONE);
        month3.setVisibility(View.GONE);
        month4.setVisibility(View.GONE);
        month5.setVisibility(View.GONE);

        choices = new ArrayList<>();
        numRegions = 0;
        // Each choice adds its rangeSteps regions: rangeSteps 2 and 3 give numRegions 5, with
        // regions 0–1 for the first choice and 2–4 for the second.
        for (Question.ChoiceObject c : thisQuestion.choiceObjects) {
            choices.add(c.styledText);
            numRegions += c.rangeSteps;
        }
        // The decimal count comes from the step's text form: 0.25 splits into "0" and "25", giving
        // 2 places, and text with no dot gives 0.
        String[] x = thisQuestion.rangeStepSize.toString().split("\\.");
        decimalPlaces = x.length > 1 ? x[1].length() : 0;

        // setupUI reads choices and numRegions, so it must run after they are built.
        setupUI(view);

        return view;
    }

    private void setupUI(View view) {
        //This looks for labels and eventually passes them in for the GUI
        currentChoice   = (TextView) view.findViewById(R.id.ss_current_choice);
        seekBar         = (SeekBar) view.findViewById(R.id.ss_seek_bar);

        String startLabelFin, endLabelFin;

        // Each endpoint label falls back from styled text, to plain text, to the first or last
        // choice's text; an empty string counts as missing.
        if (thisQuestion.startEndpointLabelStyled != null  && thisQuestion.startEndpointLabelStyled.length() > 0) {
            startLabelFin = thisQuestion.startEndpointLabelStyled;
        } else if (thisQuestion.startEndpointLabel != null && thisQuestion.startEndpointLabel.length() > 0) {
            startLabelFin = thisQuestion.startEndpointLabel;
        } else {
            startLabelFin = choices.get(0);
        }

        if (thisQuestion.endEndpointLabelStyled != null  && thisQuestion.endEndpointLabelStyled.length() > 0) {
            endLabelFin = thisQuestion.endEndpointLabelStyled;
        } else if (thisQuestion.endEndpointLabel != null && thisQuestion.endEndpointLabel.length() > 0) {
            endLabelFin = thisQuestion.endEndpointLabel;
        } else {
            endLabelFin = choices.get(choices.size() - 1);
        }

        // defense
        if (startLabelFin == null) { startLabelFin = ""; }
        if (endLabelFin   == null) { endLabelFin   = ""; }


        //This portion checks if there is supposed to be labels and displays them
        if ((thisQuestion.sliderSettings != null && thisQuestion.sliderSettings.labels != null)) {
            // When label settings are present, an endpoint label is set only if it is not hidden,
            // and a hidden one is left as laid out; without settings, both are always set.
            if (!thisQuestion.sliderSettings.labels.hideMinValue)
                ((TextView) view.findViewById(R.id.ss_min_choice)).setText(Html.fromHtml(startLabelFin));

            if (!thisQuestion.sliderSettings.labels.hideMaxValue)
                ((TextView) view.findViewById(R.id.ss_max_choice)).setText(Html.fromHtml(endLabelFin));
        } else {
            ((TextView) view.findViewById(R.id.ss_min_choice)).setText(Html.fromHtml(startLabelFin));
            ((TextView) view.findViewById(R.id.ss_max_choice)).setText(Html.fromHtml(endLabelFin));
        }

        // The center label shows only when the slider settings ask for it, and a null text shows
        // as an empty label.
        if (thisQuestion.sliderSettings == null || !thisQuestion.sliderSettings.showCenterLabel) {
            view.findViewById(R.id.ss_center_label).setVisibility(View.GONE);
        } else if(thisQuestion.sliderSettings.centerLabelText != null) {
            ((TextView) view.findViewById(R.id.ss_center_label)).setText(Html.fromHtml(thisQuestion.sliderSettings.centerLabelText));
        } else {
            ((TextView) view.findViewById(R.id.ss_center_label)).setText(Html.fromHtml(""));
        }

        seekBar.setOnSeekBarChangeListener(this);
        // Evaluating getNumLevels here also sets resolutionFactor; for example, 4 regions give a
        // factor of ceil(150 / 4) = 38 and a maximum of 152.
        seekBar.setMax(getNumLevels());

        if (    thisQuestion.sliderSettings == null
             || !thisQuestion.sliderSettings.hideMajorTicks
                ) {
            drawTicks(view);
        }



        // Restore a saved answer, if any
        if (thisAnswer.floatingResponse != null) {
            // A restored answer counts as touched, so getResponse rereads the bar instead of
            // returning null.
            touched = true;
            mainThreadUpdate();
            // Alpha on the mutated thumb: 255 shows it and 0 hides it until the first touch;
            // mutate keeps the change from spreading to other users of the same drawable.
            seekBar.getThumb().mutate().setAlpha(255);
        } else {
            // make the invisible "empty" thumb image default
            currentChoice.setText("");
            seekBar.getThumb().mutate().setAlpha(0);
        }

    }

    /**
     * Posts the restore to the looper of the calling thread instead of setting it inline, so it
     * runs after the current work there ends. The saved fraction scales back to a level: 0.5 with
     * 152 levels gives progress 76.
     */
    private void mainThreadUpdate() {
        Handler mainThread = new Handler();
        mainThread.post(new Runnable() {
            @Override public void run() {
                seekBar.setProgress((int) (thisAnswer.floatingResponse.floatValue() * getNumLevels()));
            }
        });
    }

    // We make the deal that there will be at least a minimum granularity.  For example, if there are 5
    //  values, and 200 steps, we want to have 200 values in the bar.
    private int getNumLevels() {
        // The ceiling keeps the total at or above MIN_NUM_LEVELS: 150 / 4 = 37.5 rounds up to 38.
        // With more than 150 regions the factor is 1, so each region is one level.
        resolutionFactor = (int) Math.ceil(MIN_NUM_LEVELS / (float)numRegions); // These must be integers
        return numRegions * resolutionFactor;
    }

    private void drawTicks(View view) {
        LineDrawable seekTickBg = new LineDrawable();

        // The tick drawable becomes the background of the tick view, which backs the seek bar.
        view.findViewById(R.id.ss_seek_tick_bg).setBackground(seekTickBg);
    }

    /**
     * The answer is the thumb position as a fraction of the full range, from 0 to 1: progress 76
     * of 152 levels gives 0.5. It reads resolutionFactor, so setupUI must have run first.
     */
    @Override
    public QuestionAnswer getResponse() {
        thisAnswer.responseType = "floatingResponse";
        if (touched) {
            thisAnswer.floatingResponse = seekBar.getProgress() / ((float)(numRegions * resolutionFactor));
            thisAnswer.conditionSkipped = false;
            thisAnswer.skipped = false;
        } else {
            // An untouched slider reports no value rather than 0.
            thisAnswer.floatingResponse = null;
        }
        return thisAnswer;
    }

    @Override
    public QuestionAnswer getBlankResponse() {
        // Clears both the value and the empty marker, and leaves touched unchanged.
        thisAnswer.responseType = "floatingResponse";
        thisAnswer.floatingResponse = null;
        thisAnswer.emptyResponse = null;
        return thisAnswer;
    }

    /**
     * Only an untouched slider can fail, and only when it is required; an untouched optional one
     * is marked as an empty response, and a touched one clears that marker.
     */
    @Override
    public boolean validate() {
        if (thisQuestion.required && !touched) {
            return false;
        } else if (!thisQuestion.required && !touched) {
            thisAnswer.emptyResponse = true;
            return true;
        } else {
            thisAnswer.emptyResponse = null;
            return true;
        }
    }

    @Override
    public String getErrorMessage() {
        return mContext.getResources().getString(R.string.answer_needed);
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int seekBarProgress, boolean isFromUser) {
        // Integer division maps progress to a region: with a factor of 38, progress 76 is region
        // 2. At full progress (152) the region equals numRegions, one past the last, and both
        // helpers below absorb that case.
        int regionNumber = seekBarProgress / resolutionFactor;
        String previewText = "";

        // With a preview style, the choice label line appears only for LABEL or VALUE_LABEL;
        // without preview settings it always appears.
        if (thisQuestion.sliderSettings != null && thisQuestion.sliderSettings.preview != null && thisQuestion.sliderSettings.preview.style != null) {
            if (thisQuestion.sliderSettings.preview.style.equals("LABEL") ||
                    thisQuestion.sliderSettings.preview.style.equals("VALUE_LABEL")) {
                previewText = choices.get(choiceIndexFromSeekPosition(thisQuestion, regionNumber)) + "\n";
            }
        } else {
            previewText = choices.get(choiceIndexFromSeekPosition(thisQuestion, regionNumber)) + "\n";
        }

        // With a style, the prefix and postfix default to parentheses and always surround the
        // value slot, which is filled only for VALUE or VALUE_LABEL; so LABEL with no prefix or
        // postfix yields the label followed by "()".
        if (thisQuestion.sliderSettings != null && thisQuestion.sliderSettings.preview != null && thisQuestion.sliderSettings.preview.style != null) {
            if (thisQuestion.sliderSettings.preview.prefixLabel != null) {
                previewText += thisQuestion.sliderSettings.preview.prefixLabel;
            } else {
                previewText += "(";
            }

            if (thisQuestion.sliderSettings.preview.style.equals("VALUE") ||
                    thisQuestion.sliderSettings.preview.style.equals("VALUE_LABEL")) {
                previewText += getReadableStepValue(thisQuestion, regionNumber, numRegions, decimalPlaces);
            }

            if (thisQuestion.sliderSettings.preview.postfixLabel != null) {
                previewText += thisQuestion.sliderSettings.preview.postfixLabel;
            } else {
                previewText += ")";
            }
        } else {
            previewText += "(" + getReadableStepValue(thisQuestion, regionNumber, numRegions, decimalPlaces) + ")";
        }
        // The text is parsed as HTML, so markup in choice labels and in the prefix and postfix
        // labels is rendered.
        currentChoice.setText(Html.fromHtml(previewText));
    }

    /**
     * Walks the choices while tracking the running bin start, and returns the first choice whose
     * bin [start, start + rangeSteps) holds the position. With rangeSteps 2 and 3, position 3
     * falls in [2, 5) and gives index 1; position 5 or more fits no bin and gives the last index,
     * and no choices at all give -1.
     */
    public static int choiceIndexFromSeekPosition(Question thisQuestion, int seekPosition) {
        // first, figure out which bin we fit into
        int currentLoC = 0;
        int i = 0;
        for (i = 0; i < thisQuestion.choiceObjects.size(); i++) {
            int currentUpperC = Integer.valueOf(thisQuestion.choiceObjects.get(i).rangeSteps) + currentLoC;
            if (seekPosition >= currentLoC && seekPosition < currentUpperC)
                return i;
            currentLoC = currentUpperC;
        }
        // if we're out of bounds, fall back to the last bin
        return thisQuestion.choiceObjects.size() - 1;
    }

    private static Double getNumericValue(Question thisQuestion, int seekPosition, int numRegions) {



        // The position equal to numRegions, reached at full progress, is pulled back to the last
        // region: with rangeMin 0, step 0.5 and 4 regions, position 4 gives 1.5, the same as
        // position 3.
        if (seekPosition == numRegions) seekPosition = numRegions - 1;

        Double rangeValue = thisQuestion.rangeMin + (seekPosition * thisQuestion.rangeStepSize);
        return rangeValue;
    }

    public static String getReadableStepValue(Question thisQuestion, int seekPosition, int numRegions, int decimalPlaces) {
        Double rangeValue = getNumericValue(thisQuestion, seekPosition, numRegions);
        // The BigDecimal keeps the double's exact binary value, so 3 * 0.1 arrives as
        // 0.30000000000000004; rounding HALF_UP to one place gives 0.3.
        BigDecimal bd = new BigDecimal(rangeValue);
        bd = bd.setScale(decimalPlaces, RoundingMode.HALF_UP);
        rangeValue = bd.doubleValue();
        // The rounded value is printed as a double, so a whole value keeps a trailing ".0": 2 at
        // zero places still prints as "2.0".
        String output= String.valueOf(rangeValue);
        return output;
    }

    /**
     * A touch marks the answer as given and shows the thumb. The explicit preview refresh covers a
     * touch that leaves progress unchanged, since that fires no change callback.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        touched = true;
        seekBar.getThumb().mutate().setAlpha(255);
        onProgressChanged(seekBar, seekBar.getProgress(), true);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    // This draws the static line ticks backing the seek bar
    private class LineDrawable extends Drawable {
        /**
         * Draws a vertical line at each end of the thumb's travel and one at each choice's upper
         * region boundary. The lines run from y = 50 down to 50 px above the bottom, with labels
         * at y = 40 above them or 30 px below them.
         */
        @Override public void draw(Canvas canvas) {
            // Get the drawable's bounds
            Rect bounds = getBounds();
            int width  = bounds.width();
            int height = bounds.height() - 50; // the last 50 are to accommodate the line offset below
            // The thumb's center travels between half a thumb width from each edge, so ticks are
            // laid across the width minus one thumb width, starting at that half-width offset.
            float thumbDrawWidth = width - getPixelsFromDp(SEEK_THUMB_WIDTH_DP);
            float lineLoCutoff = getPixelsFromDp(SEEK_THUMB_WIDTH_DP/2);
            float lineHiCutoff = width - lineLoCutoff;

            boolean labelsAbove = false;
            boolean labelsBelow = false;

            if (thisQuestion.sliderSettings != null && thisQuestion.sliderSettings.labels != null) {
                labelsAbove = thisQuestion.sliderSettings.labels.above;
                labelsBelow = thisQuestion.sliderSettings.labels.below;
            }

            int xCoord = 0;

            mPaint.setColor(Color.BLACK);
            mPaint.setTextSize(32);
            mPaint.setTextAlign(Paint.Align.CENTER);

            canvas.drawLine(lineLoCutoff, 50, lineLoCutoff, height, mPaint);
            canvas.drawLine(lineHiCutoff, 50, lineHiCutoff, height, mPaint);

            // Draw start label above start tick
            if (labelsAbove) {
                // The starting label comes from the slider settings, while every other tick uses
                // its choice's plain text.
                canvas.drawText(thisQuestion.sliderSettings.startingTickLabel, lineLoCutoff, 40, mPaint);
            }

            // Draw start label below start tick
            if (labelsBelow) {
                canvas.drawText(thisQuestion.sliderSettings.startingTickLabel, lineLoCutoff, height + 30, mPaint);
            }

            for (Question.ChoiceObject choice : thisQuestion.choiceObjects) {
                xCoord += choice.rangeSteps;
                // Ticks fall at cumulative region counts scaled to the travel width. Example:
                // width 1000 px, thumb 64 px (32 dp at density 2), rangeSteps 2 and 2: the offset
                // is 32 and the travel is 936, giving ticks at 2 * 936 / 4 + 32 = 500 and 4 * 936
                // / 4 + 32 = 968, the latter on top of the end line.
                float visualTick = xCoord * thumbDrawWidth / numRegions + lineLoCutoff;
                canvas.drawLine(visualTick, 50, visualTick, height, mPaint);
                if (labelsAbove) {
                    canvas.drawText(choice.text, visualTick, 40, mPaint);
                }
                if (labelsBelow) {
                    canvas.drawText(choice.text, visualTick, height + 30, mPaint);
                }
            }

        }
        /**
         * Converts density-independent pixels to screen pixels using the context's display
         * metrics.
         */
        public float getPixelsFromDp(int dp) {
            Resources r = mContext.getResources();
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
            return px;
        }
        /**
         * Alpha and color filters are ignored, so the lines always use mPaint's black.
         */
        @Override public int  getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter cf) {}
        /**
         * One paint is shared by lines and text; the initializer block sets the 3 px stroke once,
         * while color, text size and alignment are set on each draw.
         */
        Paint mPaint = new Paint();
        {
            mPaint.setStrokeWidth(3);
        }
    }

}
