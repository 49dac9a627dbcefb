/*
 * Stores one question's answer in a typed slot per answer kind, along with skip flags, attachment
 * paths and timing records, and turns it into display text. Which slot is filled depends on the
 * question type. getReadableAnswerAsString switches on that type, reads the matching slot, and
 * returns the caller's fallback text when the slot is empty. Display work relies on the downstream
 * Question's choices, formula and range settings, on RangeQuestion helpers, and on string
 * resources from the Context.
 */
package com.renraria.android3.service.objects.upstream.Submission;

import android.content.Context;

import com.renraria.android3.R;
import com.renraria.android3.service.objects.downstream.question.Question;
import com.renraria.android3.service.objects.upstream.Submission.Question.DateTime;
import com.renraria.android3.service.objects.upstream.Submission.Question.MediaTime;
import com.renraria.android3.service.objects.upstream.Submission.Question.PhoneAnswer;
import com.renraria.android3.service.objects.upstream.Submission.Question.StartEnd;
import com.renraria.android3.survey.screens.questionviews.RangeQuestion;

import java.io.Serializable;
import java.util.Locale;

public class QuestionAnswer implements Serializable {

    public static final String ANSWER_UNAVAILABLE_STRING = "(...)";

    public String id;
    public String attachment;

    public String responseType;
    public TimeStamp timestamp;

    public boolean skipped;

    public String stringResponse;
    public PhoneAnswer phoneResponse;
    public Double numberResponse;
    public String choiceResponse;
    /**
     * For range and image slider questions, a position as a fraction of the whole scale; the range
     * case below maps it to a step.
     */
    public Float floatingResponse;
    public Integer[] numberGroupResponse;
    public GeoInfo geoResponse;
    public Boolean booleanResponse;
    public StartEnd[] attachmentTimes;
    public MediaTime[] mediaTimes;
    public DateTime dateTime;
    public Boolean formulaIncomplete, emptyResponse;
    public Boolean timeSkipped, conditionSkipped;

    public int angle;
    public String localAttachPath, originalPath;

    public Boolean isRealAnswer, isBackAnswer;

    /**
     * A new answer gets a timestamp for now and both flags set to false; every response slot
     * starts null.
     */
    public QuestionAnswer() {
        timestamp = new TimeStamp();
        isRealAnswer = false;
        isBackAnswer = false;
    }

    /**
     * Shallow copy: every field is assigned by reference, so the timestamp, arrays and nested
     * answer objects are shared with origin. Changing an element of numberGroupResponse through
     * either object changes both.
     */
    public QuestionAnswer(QuestionAnswer origin) {
        this.id = origin.id;
        this.attachment = origin.attachment;

        this.responseType = origin.responseType;
        this.timestamp = origin.timestamp;

        this.skipped = origin.skipped;

        this.stringResponse = origin.stringResponse;
        this.phoneResponse = origin.phoneResponse;
        this.numberResponse = origin.numberResponse;
        this.choiceResponse = origin.choiceResponse;
        this.floatingResponse = origin.floatingResponse;
        this.numberGroupResponse = origin.numberGroupResponse;
        this.geoResponse = origin.geoResponse;
        this.booleanResponse = origin.booleanResponse;
        this.attachmentTimes = origin.attachmentTimes;
        this.mediaTimes = origin.mediaTimes;
        this.dateTime = origin.dateTime;
        this.isRealAnswer = origin.isRealAnswer;
        this.isBackAnswer = origin.isBackAnswer;
        this.formulaIncomplete = origin.formulaIncomplete;
        this.emptyResponse = origin.emptyResponse;
        this.timeSkipped = origin.timeSkipped;
        this.conditionSkipped = origin.conditionSkipped;
        this.localAttachPath = origin.localAttachPath;
        this.originalPath = origin.originalPath;
        this.angle = origin.angle;
    }

    /**
     * Counts as answered when any of seven slots is non-null: string, choice, phone, number,
     * number group, geo or boolean. floatingResponse, dateTime and attachment paths are not
     * checked, and an empty string or array still counts.
     */
    public boolean hasAnswer() {
        return (stringResponse != null ||
                choiceResponse != null ||
                phoneResponse != null ||
                numberResponse != null ||
                numberGroupResponse != null ||
                geoResponse != null ||
                booleanResponse != null);
    }

    public String getReadableAnswerAsString(Question question, String answerUnavailableString, String[] month, Context context) {
        switch (question.type) {
            case TEXT:
            case EMAIL:
                String response = stringResponse;
                if (response != null && !response.isEmpty()) {
                    return stringResponse;
                }
                return answerUnavailableString;

            case NUMERIC:
                if (numberResponse == null) {
                    return answerUnavailableString;
                }
                // Always five decimals in the default locale, so 3.0 becomes "3.00000", with a
                // comma as the separator in locales that use one.
                return String.format(Locale.getDefault(), "%.5f", numberResponse);

            case DATE:
            case DATETIME:
                String response2 = stringResponse;
                // Only stringResponse is tested here, but dateTime is what gets rendered, so
                // dateTime must be non-null whenever stringResponse is non-empty.
                if (response2 != null && !response2.isEmpty()) {
                    return dateTime.getReadableString(month);
                }
                return answerUnavailableString;

            case TIME: {
                // Returns stringResponse unchanged, which can be null since the fallback is not
                // applied here.
                return stringResponse;
            }

            case SINGLE_CHOICE:
            case DROPDOWN:
            case SLIDING_SCALE:
                if (numberResponse == null) {
                    return answerUnavailableString;
                }
                // numberResponse holds a choice index and is truncated by intValue, so 2.0 selects
                // the third choice.
                return question.choiceObjects.get(numberResponse.intValue()).text;

            case MULTIPLE_CHOICE: {
                StringBuilder stringBuilder = new StringBuilder();
                // A missing or empty numberGroupResponse is treated as no answer.
                if (numberGroupResponse == null || numberGroupResponse.length == 0) {
                    return answerUnavailableString;
                }

                // Each selected index adds its choice text plus a newline, so the result ends with
                // "\n".
                for (Integer integer : numberGroupResponse) {
                    stringBuilder.append(question.choiceObjects.get(integer).text);
                    stringBuilder.append("\n");
                }

                return stringBuilder.toString();
            }

            case GEOLOCATION:
                if (geoResponse == null) {
                    return answerUnavailableString;
                }

                // Index 1 is formatted with the lat resource and index 0 with the lng resource;
                // each resource string is a format taking one argument.
                return String.format(context.getString(R.string.lat), geoResponse.coordinates[1]) + "\n" + String.format(context.getString(R.string.lng), geoResponse.coordinates[0]);

            case FORMULA:
                // Ignores this answer's own fields and shows the question's computed formula
                // result.
                return "" + question.formula.result;

            case INFORMATION:
            case INFORMATION2: {
                return context.getString(R.string.info_seen);
            }

            case PHONE_NUMBER: {
                // phoneResponse and both of its strings must be non-null here. A number of "555"
                // with extension "12" gives "555 Ext. 12", and an empty extension gives the number
                // alone.
                if (phoneResponse.number.isEmpty()) {
                    return answerUnavailableString;
                }
                if (phoneResponse.ext.isEmpty()) {
                    return phoneResponse.number;
                }
                return phoneResponse.number + " Ext. " + phoneResponse.ext;
            }

            case RANGE_SCALE:
            case IMAGE_SLIDER: {
                if (floatingResponse == null) {
                    return answerUnavailableString;
                }
                // numSteps is the sum of rangeSteps over all choices, giving the total number of
                // seek steps on the scale.
                float numSteps = 0;
                for (Question.ChoiceObject choiceObject : question.choiceObjects) {
                    numSteps += choiceObject.rangeSteps;
                }
                // Find the step whose normalized interval contains the response
                int choiceSelected = -1;
                // Step i covers the half-open interval [i/numSteps, (i+1)/numSteps). With 4 steps,
                // a response of 0.6 falls in [0.5, 0.75) and gives step 2, and a response of
                // exactly 1.0 gives step 4. If numSteps is 0 or the response lies outside every
                // interval, choiceSelected stays -1 and is passed on unchanged.
                for (float i = 0; i <= numSteps; i++) {
                    if (floatingResponse >= (i / numSteps) && floatingResponse < ((i + 1) / numSteps)) {
                        choiceSelected = (int) i;
                        break;
                    }
                }

                // RangeQuestion helpers turn the step into the index of the choice whose text is
                // shown and into the bracketed step value.
                int choiceIndexSelected = RangeQuestion.choiceIndexFromSeekPosition(question, choiceSelected);

                String choiceText = question.choiceObjects.get(choiceIndexSelected).text;

                // The decimal places come from the text form of rangeStepSize: "0.25" splits on
                // the literal dot into "0" and "25", giving 2. A value with no dot gives 0.
                String[] stepSize = question.rangeStepSize.toString().split("\\.");
                int numDecimalPlaces = (stepSize.length > 1) ? stepSize[1].length() : 0;
                String normalizedRangeString = RangeQuestion.getReadableStepValue(question, choiceSelected, (int) numSteps, numDecimalPlaces);

                return choiceText + " (" + normalizedRangeString + ")";
            }

            case PERCENT: {
                if (numberResponse == null) {
                    return answerUnavailableString;
                }
                return numberResponse.intValue() + "%";
            }

            case PERCENT_FILL: {
                // Any non-null emptyResponse, even false, counts as no answer here, while RANKING
                // below requires it to be true.
                if (emptyResponse != null) {
                    return answerUnavailableString;
                }

                StringBuilder stringBuilder = new StringBuilder();
                // numberGroupResponse must have at least one entry per choice, in choice order.
                // Choices A and B with 30 and 70 give "A: 30%\nB: 70%", with no trailing newline.
                for (int i = 0; i < question.choiceObjects.size(); i++) {
                    stringBuilder.append(question.choiceObjects.get(i).text);
                    stringBuilder.append(": ");
                    stringBuilder.append(numberGroupResponse[i]);
                    stringBuilder.append("%");
                    if (i != question.choiceObjects.size() - 1) {
                        stringBuilder.append("\n");
                    }
                }

                return stringBuilder.toString();
            }

            case RANKING: {
                StringBuilder stringBuilder = new StringBuilder();
                int i, k;
                if (emptyResponse != null && emptyResponse) {
                    return answerUnavailableString;
                }

                // numberGroupResponse lists choice indices in rank order. k only advances when a
                // newline is added, and the newline is left out when i reaches the last choice
                // index, so three choices ranked [2, 0, 1] give "1. C\n2. A\n3. B".
                for (i = 0, k = 1; i < numberGroupResponse.length; i++) {
                    stringBuilder.append(k);
                    stringBuilder.append(". ");
                    stringBuilder.append(question.choiceObjects.get(numberGroupResponse[i]).text);

                    if (i != question.choiceObjects.size() - 1) {
                        stringBuilder.append("\n");
                        k++;
                    }
                }

                return stringBuilder.toString();
            }

            case PICTURE: {
                String localPath = localAttachPath;
                // The picture, audio and video cases treat an answer as present only when the
                // local attachment path is non-empty; the attachment field itself is not checked.
                if (localPath != null && !localPath.equals("")) {
                    return context.getString(R.string.picture_attached);
                } else {
                    return answerUnavailableString;
                }
            }

            case AUDIO: {
                String localPath = localAttachPath;
                if (localPath != null && !localPath.equals("")) {
                    return context.getString(R.string.audio_attached);
                } else {
                    return answerUnavailableString;
                }
            }

            case VIDEO: {
                String localPath = localAttachPath;
                if (localPath != null && !localPath.equals("")) {
                    return context.getString(R.string.video_attached);
                } else {
                    return answerUnavailableString;
                }
            }
        }
        // Question types with no case above fall through to the fallback text.
        return answerUnavailableString;
    }
}
