/*
 * Renders a slider question whose seek bar is split into choice regions, each region as wide as
 * that choice's rangeSteps, with a preview label, optional tick marks, and either a date gauge
 * ("WEEKS") or per-choice images ("CUSTOM"). getView builds the choice list and the region count,
 * then setupUI wires the views, sizes the seek bar through getNumLevels and restores any saved
 * answer. Each progress change goes through onProgressChanged, which maps progress to a region and
 * a choice to update the label, the gauge or the image. getResponse stores progress as a fraction
 * of the bar, and the touched flag decides whether an untouched bar counts as no answer.
 * resolutionFactor is set only inside getNumLevels, so onProgressChanged and getResponse depend on
 * setupUI having run first.
 */
package com.renraria.android3.survey.screens.questionviews;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.renraria.android3.service.objects.downstream.question.SliderSettings;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import in.unicodelabs.kdgaugeview.KdGaugeView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ImageSliderQuestion extends BaseInputQuestion implements SeekBar.OnSeekBarChangeListener{

    private static final String TAG = "ImageSliderQuestion";

    /**
     * Lower bound on seek positions: getNumLevels scales the region count up to at least this
     * many, so the bar moves in fine steps even with few regions.
     */
    private static final int MIN_NUM_LEVELS = 150;
    /**
     * Thumb width in dp. The tick drawable insets ticks by half of it at each end so that they
     * line up with the thumb centre.
     */
    private static final int SEEK_THUMB_WIDTH_DP = 31;

    private KdGaugeView gaugeView;
    private ImageView previewImage;
    private TextView currentChoice,
                    startMonth,
                    endMonth,
                    month1,
                    month2,
                    month3,
                    month4,
                    month5;
    private SeekBar seekBar;
    /**
     * decimalPlaces is the digit count after the point in rangeStepSize. numRegions is the sum of
     * every choice's rangeSteps. resolutionFactor is the number of seek positions per region and
     * is set by getNumLevels. imageSize is the pixel edge used for every image resize.
     */
    private int decimalPlaces, numRegions, resolutionFactor, imageSize;
    /**
     * choices holds each choice's styledText in choice order. choiceImages holds only non-empty
     * image URLs and is filled by loadImages for the CUSTOM type.
     */
    private List<String> choices, choiceImages;
    /**
     * Set by a touch or by a restored answer and never reset in this class. getResponse and
     * validate treat an untouched bar as no answer.
     */
    private Boolean touched = false; //a sticky touched flag

    public ImageSliderQuestion(Context context) {
        super(context);
        imageSize = mContext.getResources().getDimensionPixelSize(R.dimen.max_survey_image_height);
    }




    @Override
    public View getView() {
        View view = View.inflate(mContext, R.layout.question_sliding_scale,null);
        /*Gauge views*/
        previewImage = view.findViewById(R.id.imagePreview);
        gaugeView = view.findViewById(R.id.gaugeScale);
        startMonth = view.findViewById(R.id.startMonth);
        endMonth = view.findViewById(R.id.endMonth);
        month1 = view.findViewById(R.id.month1);
        month2 = view.findViewById(R.id.month2);
        month3 = view.findViewById(R.id.month3);
        month4 = view.findViewById(R.id.month4);
        month5 = view.findViewById(R.id.month5);

        //do a local refactor of the data
        choices = new ArrayList<>();
        choiceImages = new ArrayList<>();
        numRegions = 0;

        for (Question.ChoiceObject object : thisQuestion.choiceObjects){
            choices.add(object.styledText);
            // Each choice spans rangeSteps regions. For example, choices with 2 and 3 steps give
            // numRegions 5.
            numRegions += object.rangeSteps;
        }

        //count the decimal places of the step size
        String[] stepSizeParts = thisQuestion.rangeStepSize.toString().split("\\.");

        // Splitting the step size's string on a literal dot gives its fraction digits: "0.25"
        // gives 2, and a string with no dot gives 0. getDoubleStepValue rounds to this many
        // places.
        decimalPlaces = (stepSizeParts.length > 1) ?  stepSizeParts[1].length() : 0;
        // setupUI reads choices and numRegions, so it has to follow the loop above.
        setupUI(view);
        return view;
    }

    /**
     * Fetches and resizes the image without displaying it. The empty Target callbacks discard the
     * result.
     */
    private void loadImageIntoTarget (String imageUrl){
        Target target = new Target() {
            @Override public void onBitmapLoaded (Bitmap bitmap, Picasso.LoadedFrom from) {}
            @Override public void onBitmapFailed (Exception e, Drawable errorDrawable) {}
            @Override public void onPrepareLoad (Drawable placeHolderDrawable) {}
        };
        Picasso.get()
                .load(imageUrl)
                .centerInside()
                .resize(imageSize,imageSize)
                .into(target);
    }


    /**
     * Acts only for the CUSTOM type. It requests the starting image and each choice image ahead of
     * time and records the choice image URLs in choice order, skipping null or empty ones.
     */
    private void loadImages () {
        if (thisQuestion.imageSliderSettings.type.equals("CUSTOM")) {
            if (thisQuestion.imageSliderSettings.startingImage != null && thisQuestion.imageSliderSettings.startingImage.length() > 0) {
                loadImageIntoTarget(thisQuestion.imageSliderSettings.startingImage);
            }

            for (Question.ChoiceObject object : thisQuestion.choiceObjects) {
                if (object.imageUrl != null && object.imageUrl.length() > 0) {
                    choiceImages.add(object.imageUrl);
                    loadImageIntoTarget(object.imageUrl);
                }
            }
        }
    }



    /**
     * Must run after choices and numRegions are built. It sets the seek bar's max, which is the
     * step that gives resolutionFactor its value, and it restores a saved answer.
     */
    private void setupUI(View view) {
        currentChoice = (TextView) view.findViewById(R.id.ss_current_choice);
        seekBar = (SeekBar) view.findViewById(R.id.ss_seek_bar);


        // Each endpoint label uses the styled label first, then the plain label, then the first or
        // last choice text. All labels are parsed as HTML.
        String min = "";
        if (thisQuestion.startEndpointLabelStyled != null && thisQuestion.startEndpointLabelStyled.length() > 0) {
           min = thisQuestion.startEndpointLabelStyled;
        } else if (thisQuestion.startEndpointLabel != null && thisQuestion.startEndpointLabel.length() > 0) {
            min = thisQuestion.startEndpointLabel;
        } else {
            min = choices.get(0);
        }


        String max = "";
        if (thisQuestion.endEndpointLabelStyled != null && thisQuestion.endEndpointLabelStyled.length() > 0) {
            max = thisQuestion.endEndpointLabelStyled;
        } else if (thisQuestion.endEndpointLabel != null && thisQuestion.endEndpointLabel.length() > 0) {
            max = thisQuestion.endEndpointLabel;
        } else {
            max = choices.get(choices.size() - 1);
        }

        // min or max can be null here only when the fallback choice's styledText is null.
        // Replacing it with an empty string keeps null away from Html.fromHtml.
        if (min == null) { min = ""; }
        if (max == null) {max = ""; }

        // Without slider label settings, both endpoint labels are shown. With them, each endpoint
        // can be hidden separately.
        if (thisQuestion.sliderSettings != null &&  thisQuestion.sliderSettings.labels != null) {

            if (!thisQuestion.sliderSettings.labels.hideMinValue) {
                ((TextView) view.findViewById(R.id.ss_min_choice)).setText(Html.fromHtml(min));
            } else {
                view.findViewById(R.id.ss_min_choice).setVisibility(View.GONE);
            }

            if (!thisQuestion.sliderSettings.labels.hideMaxValue) {
                ((TextView) view.findViewById(R.id.ss_max_choice)).setText(Html.fromHtml(max));
            } else {
                view.findViewById(R.id.ss_max_choice).setVisibility(View.GONE);
            }
        } else {
            ((TextView) view.findViewById(R.id.ss_min_choice)).setText(Html.fromHtml(min));
            ((TextView) view.findViewById(R.id.ss_max_choice)).setText(Html.fromHtml(max));
        }

        // The center label gets text only when it is enabled and has text. If it is enabled
        // without text, its view is hidden. If it is disabled, the view is left as the layout
        // defines it.
        if (thisQuestion.sliderSettings != null &&  thisQuestion.sliderSettings.showCenterLabel) {

            if (thisQuestion.sliderSettings.centerLabelText != null) {
                ((TextView) view.findViewById(R.id.ss_center_label)).setText(Html.fromHtml(thisQuestion.sliderSettings.centerLabelText));
            } else {
                view.findViewById(R.id.ss_center_label).setVisibility(View.GONE);
            }
        }

        // WEEKS replaces the image with the gauge and date labels. The start label is today, and
        // the end label is the same day one year later.
        if (thisQuestion.imageSliderSettings.type.equals("WEEKS")) {
            previewImage.setVisibility(View.GONE);
            Calendar c = Calendar.getInstance();

            String[] months = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};

            SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
            String mont1 = formatter.format(c.getTime());
            c.add(Calendar.YEAR, 1);
            String mont2 = formatter.format(c.getTime());

            startMonth.setText(mont1);
            endMonth.setText(mont2);

            // Adding a year leaves the month unchanged, so this is the current month index, where
            // 0 is January.
            int currentMonth = c.get(Calendar.MONTH);
            if (currentMonth >= 0 && currentMonth <= 11){
                // Each of the five labels is two months after the previous one, starting two
                // months from now. The wrap maps 12 to 0 and 13 to 1. For example, November (10)
                // gives Jan, Mar, May, Jul, Sep, and December (11) gives Feb, Apr, Jun, Aug, Oct.
                currentMonth+=2;
                if (currentMonth > 11){
                    currentMonth = currentMonth % 11 - 1;
                }
                month1.setText(months[currentMonth]);
                currentMonth+=2;
                if (currentMonth > 11){
                    currentMonth = currentMonth % 11 - 1;
                }
                month2.setText(months[currentMonth]);
                currentMonth+=2;
                if (currentMonth > 11){
                    currentMonth = currentMonth % 11 - 1;
                }
                month3.setText(months[currentMonth]);
                currentMonth+=2;
                if (currentMonth > 11){
                    currentMonth = currentMonth % 11 - 1;
                }
                month4.setText(months[currentMonth]);
                currentMonth+=2;
                if (currentMonth > 11){
                    currentMonth = currentMonth % 11 - 1;
                }
                month5.setText(months[currentMonth]);

            }


        } else if (thisQuestion.imageSliderSettings.type.equals("CUSTOM")){
            // CUSTOM hides every gauge and date view, leaving only the image preview.
            gaugeView.setVisibility(View.GONE);
            startMonth.setVisibility(View.GONE);
            endMonth.setVisibility(View.GONE);
            month1.setVisibility(View.GONE);
            month2.setVisibility(View.GONE);
            month3.setVisibility(View.GONE);
            month4.setVisibility(View.GONE);
            month5.setVisibility(View.GONE);

            // The starting image shows before any choice is picked, and a broken-image placeholder
            // replaces it on failure. Either way, the preview becomes visible only once loading
            // ends.
            if (thisQuestion.imageSliderSettings.startingImage != null && thisQuestion.imageSliderSettings.startingImage.length() > 0){
                Picasso.get()
                        .load(thisQuestion.imageSliderSettings.startingImage)
                        .centerInside()
                        .resize(imageSize,imageSize)
                        .into(previewImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                previewImage.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError(Exception e) {
                                previewImage.setImageResource(R.drawable.broken_image);
                                previewImage.setVisibility(View.VISIBLE);
                            }
                        });
            }
        }

        seekBar.setOnSeekBarChangeListener(this);
        // getNumLevels also sets resolutionFactor, which every later conversion between progress
        // and regions uses.
        seekBar.setMax(getNumLevels());

        // Draw the ticks
        if (thisQuestion.sliderSettings != null) {
            if (!thisQuestion.sliderSettings.hideMajorTicks ) {
                drawTicks(view);
            }
        } else { drawTicks(view); }


        // Runs after the views are set up and fills choiceImages, which getSelectedImage reads on
        // later progress changes.
        loadImages();


        // A saved answer marks the question touched and makes the thumb visible. Without one, the
        // thumb stays fully transparent until the first touch.
        if (thisAnswer.floatingResponse != null) {
            touched = true;
            mainThreadUpdate ();
            // mutate lets the alpha change apply to this seek bar's thumb only, not to other
            // holders of the same drawable state.
            seekBar.getThumb().mutate().setAlpha(255);
        } else {
            // empty response yet
            currentChoice.setText("");
            seekBar.getThumb().mutate().setAlpha(0);
        }


    }

    /**
     * The Handler binds to the calling thread's looper, so setProgress runs after the current
     * message finishes. It turns the stored fraction back into progress: 0.5 with 152 levels gives
     * 76.
     */
    private void mainThreadUpdate () {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                seekBar.setProgress((int) (thisAnswer.floatingResponse * (getNumLevels())));
            }
        });
    }

    /**
     * resolutionFactor = ceil(150 / numRegions). So 4 regions give 38 positions per region and 152
     * levels, while 200 regions give 1 per region and 200 levels. The value is stored as a side
     * effect for later conversions.
     */
    private int getNumLevels () {
        //resolution steps are setting the overall size of range with the quality level(real range of numbers)
        //first step is to figure out how many choice options we have
        //and scale the range with the size of regions to find the size of a single step
        //then upscale the result to have the appropriate range of quality


        resolutionFactor = (int) Math.ceil(MIN_NUM_LEVELS/(float)numRegions);

        return numRegions * resolutionFactor;
    }

    /**
     * Installs the tick drawable as the background of the view behind the seek bar.
     */
    private void drawTicks(View view) {
        Drawable seekTicks = new LineDrawable();
        View seekBg = view.findViewById(R.id.ss_seek_tick_bg);
        seekBg.setBackground(seekTicks);
    }

    /**
     * Draws one vertical tick at the start of the bar and one at the end of each choice's region,
     * with optional text above or below each tick.
     */
    private class LineDrawable extends Drawable {

        Paint mPaint;

        public LineDrawable() {
            mPaint = new Paint();
            mPaint.setStrokeWidth(3);
        }


        @Override
        public void draw(Canvas canvas) {

            Rect myBounds = getBounds();
            int width = myBounds.width();
            // Ticks run from y=50 down to 50 pixels above the bottom. The top 50 pixels leave room
            // for labels above, drawn at y=40, and labels below sit at height+30.
            int height = myBounds.height() - 50;

            int startX = 0;
            // The usable span excludes one thumb width, because the thumb centre never enters the
            // outer half-thumb at either end.
            float availableLineWidth = width - getPixelsFromDp(SEEK_THUMB_WIDTH_DP);

            // SEEK_THUMB_WIDTH_DP/2 is integer division, so the offset is 15 dp.
            float x1 = getPixelsFromDp(SEEK_THUMB_WIDTH_DP/2); // get tick x offset that is half seek thumb width

            boolean above = false, below = false;
            // Text is drawn only when label settings exist and request it above or below.
            if (thisQuestion.sliderSettings != null && thisQuestion.sliderSettings.labels != null) {
                above = thisQuestion.sliderSettings.labels.above;
                below = thisQuestion.sliderSettings.labels.below;
            }

            mPaint.setColor(Color.BLACK);
            mPaint.setTextSize(30);
            mPaint.setTextAlign(Paint.Align.CENTER);

            canvas.drawLine(x1, 50, x1, height, mPaint);
            if (above) {
                canvas.drawText(thisQuestion.sliderSettings.startingTickLabel, x1, 40, mPaint);
            }
            if (below) {
                canvas.drawText(thisQuestion.sliderSettings.startingTickLabel , x1, height + 30, mPaint);
            }

            for (Question.ChoiceObject choice : thisQuestion.choiceObjects) {
                startX+= choice.rangeSteps;
                // Each tick sits at the cumulative rangeSteps fraction of the usable span. Steps
                // of 2 and 3 (numRegions 5) put ticks at 2/5 and 5/5 of it, the last one at the
                // thumb's end position.
                x1 = startX * availableLineWidth / numRegions + getPixelsFromDp(SEEK_THUMB_WIDTH_DP/2);
                canvas.drawLine(x1, 50, x1, height, mPaint);

                if (above) {
                    canvas.drawText(choice.text, x1, 40, mPaint);
                }
                if (below) {
                    canvas.drawText(choice.text, x1, height + 30, mPaint);
                }
            }
        }

        /**
         * Converts dp to pixels using the screen's display metrics.
         */
        public float getPixelsFromDp (int dp) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics());
        }

        /**
         * Alpha and color filters are ignored. getOpacity reports translucent because only lines
         * and text are painted.
         */
        @Override
        public void setAlpha(int alpha) { }

        @Override
        public void setColorFilter(ColorFilter colorFilter) { }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    };

    @Override
    public QuestionAnswer getResponse() {
        thisAnswer.responseType = "floatingResponse";
        if (touched) {
            // Stores progress over the level count, for example 76 of 152 gives 0.5. An untouched
            // bar stores null, and only a touched one clears the skipped flags.
            thisAnswer.floatingResponse =  seekBar.getProgress() / (float)(numRegions * resolutionFactor);
            thisAnswer.conditionSkipped = false;
            thisAnswer.skipped = false;
        } else {
            thisAnswer.floatingResponse = null;
        }
        return  thisAnswer;
    }

    /**
     * Resets both floatingResponse and emptyResponse without reading the bar.
     */
    @Override
    public QuestionAnswer getBlankResponse() {
        thisAnswer.responseType = "floatingResponse";
        thisAnswer.floatingResponse = null;
        thisAnswer.emptyResponse = null;
        return thisAnswer;
    }

    /**
     * A required question fails until touched. An optional untouched one passes but is flagged
     * emptyResponse, and the flag is cleared once the bar has been touched.
     */
    @Override
    public boolean validate() {
        if (thisQuestion.required && !touched) {
            return false;
        } else if (!thisQuestion.required && !touched ) {
            thisAnswer.emptyResponse = true;
            return true;
        } else {
            thisAnswer.emptyResponse = null;
        }
        return true;
    }

    @Override
    public String getErrorMessage() {
        return mContext.getResources().getString(R.string.answer_needed);
    }




    /**
     * Returns the choice whose half-open range [start, start + rangeSteps) holds rawPosition. With
     * steps 2 and 3, positions 0-1 map to choice 0 and 2-4 to choice 1. A position past every
     * range, such as 5 at the right end, falls back to the last choice.
     */
    public static int choiceIndexFromSeekPosition (Question question, int rawPosition) {
        int lastRawNum = 0;
        int newRawNum = 0;

        for (int i = 0; i < question.choiceObjects.size(); i++) {
            newRawNum = lastRawNum + Integer.valueOf(question.choiceObjects.get(i).rangeSteps);
            if (rawPosition >= lastRawNum && rawPosition < newRawNum){
                return i;
            } else {
                lastRawNum = newRawNum;
            }
        }
        return question.choiceObjects.size()-1;
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Integer division turns progress into a region index before the float cast. Progress 100
        // with resolutionFactor 38 gives region 2, and the right end gives numRegions itself.
        int choicePos = (int) ((float) (progress / resolutionFactor));

        final int choiceInt = choiceIndexFromSeekPosition(thisQuestion, choicePos);


        String current = "";

        // The choice text leads the label when no preview style is set or when the style is LABEL
        // or VALUE_LABEL.
        if ((thisQuestion.sliderSettings == null || thisQuestion.sliderSettings.preview == null || thisQuestion.sliderSettings.preview.style == null) || thisQuestion.sliderSettings.preview.style.equals("LABEL") || thisQuestion.sliderSettings.preview.style.equals("VALUE_LABEL") ) {
            current = choices.get(choiceInt) +  "\n";
        }

        // With a style set, the prefix and postfix labels default to parentheses, and the value
        // between them is added only for VALUE or VALUE_LABEL.
        if (thisQuestion.sliderSettings != null && thisQuestion.sliderSettings.preview != null && thisQuestion.sliderSettings.preview.style != null ) {
            if (thisQuestion.sliderSettings.preview.prefixLabel != null) {
                current += thisQuestion.sliderSettings.preview.prefixLabel;
            } else {
                current += "(";
            }

            if (thisQuestion.sliderSettings.preview.style.equals("VALUE") || thisQuestion.sliderSettings.preview.style.equals("VALUE_LABEL")) {

                current += getReadableStepValue(thisQuestion, choicePos, numRegions, decimalPlaces);
            }

            if (thisQuestion.sliderSettings.preview.postfixLabel != null) {
                current += thisQuestion.sliderSettings.preview.postfixLabel;
            } else {
                current += ")";
            }
        } else {
            // Without a style, the label is the choice text followed by the value in parentheses.
            current +=  "(" + getReadableStepValue(thisQuestion, choicePos, numRegions, decimalPlaces) + ")";
        }

        currentChoice.setText(Html.fromHtml(current));

        if (thisQuestion.imageSliderSettings != null){
            if (thisQuestion.imageSliderSettings.type.equals("WEEKS")){
                // The gauge needle shows the rounded value of the current region.
                double val = getDoubleStepValue(thisQuestion, choicePos, numRegions, decimalPlaces);
                gaugeView.setSpeed((float) val);
            }
        }


        if (thisQuestion.imageSliderSettings.type.equals("CUSTOM")){
            getSelectedImage(choiceInt);
        }

    }

    /**
     * Loads choiceImages at the given index into the preview, with the same placeholder handling
     * as the starting image. An index at or beyond the list size leaves the preview unchanged.
     */
    private void getSelectedImage (int imageId){
        if (imageId < choiceImages.size()){
            String imageLink = choiceImages.get(imageId);
            Picasso.get()
                    .load(imageLink)
                    .centerInside()
                    .resize(imageSize,imageSize)
                    .into(previewImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            previewImage.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {
                            previewImage.setImageResource(R.drawable.broken_image);
                            previewImage.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }


    /**
     * The first touch marks the question answered, reveals the thumb and refreshes the label at
     * once, so a tap without a drag still shows the current choice.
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

    public double getDoubleStepValue (Question question, int choiceProgress, int numRegions, int decimalPlaces) {
        // baseValue + stepSize * choiceRegion
        // stepSize is equal to the rangeStepSize from definition

        if (choiceProgress == numRegions) {
            choiceProgress = numRegions-1;
        }
        double val = question.rangeMin + (choiceProgress * question.rangeStepSize);
        BigDecimal round = new BigDecimal(val);
        round = round.setScale(decimalPlaces, RoundingMode.HALF_UP);
        return round.doubleValue();
    }

    public String getReadableStepValue (Question question, int choiceProgress, int numRegions, int decimalPlaces) {
        double val = getDoubleStepValue(question, choiceProgress, numRegions, decimalPlaces);
        // The int cast truncates toward zero, so 1.5 shows as "1" and -1.5 as "-1".
        int valInt = (int) val;
        return String.valueOf(valInt);
    }


}
