/*
 * Shows a review list with one row per given answer, each holding the question text, a readable
 * answer and an optional attachment thumbnail. The constructor indexes questions by id and by
 * position and sorts the answers into question order; setAnswers applies the same ordering when
 * answers are replaced. Question text is expanded by putting the current trigger name into its
 * placeholders and by replacing embedded *|id|* tokens with other questions' answers, which are
 * fetched through SurveyInterface. Static helpers turn date and time strings, split on '-', ':'
 * and 'T', into a month-name, 12-hour review format.
 */
package com.renraria.android3.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renraria.android3.R;
import com.renraria.android3.service.objects.downstream.question.Question;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReviewAnswersAdapter extends BaseAdapter {

    private static final String QUESTION_ID_REGEX = "[*][|](.{24})[|][*]";

    private final SurveyInterface surveyInterface;
    private final Context mContext;

    /**
     * Supplies survey state: the trigger name for placeholders, answers by id for piped text, and
     * whether time remains on a question, which sets the pencil's opacity.
     */
    public interface SurveyInterface {
        String currentTriggerName();
        List<Question> getQuestions();
        HashMap<String, QuestionAnswer> getAnswers();
        QuestionAnswer getAnswerForId(String questionId);
        boolean isTimeRemainingOnQuestion(String questionId);
    }
    private static class ViewHolder {
        TextView questionText;
        TextView answerText;
        ImageView attachmentThumb;
        ImageView pencil;

        public ViewHolder(View container){
            questionText = container.findViewById(R.id.review_question);
            answerText = container.findViewById(R.id.review_answer);
            attachmentThumb = container.findViewById(R.id.review_attachment);
            pencil = container.findViewById(R.id.review_pencil);
        }
    }

    private final LayoutInflater inflater;
    private final Map<String,Question> questionMap;
    /**
     * Maps a question id to its position in the question list; this position drives the ordering
     * of answers.
     */
    private final Map<String,Integer> indexMap;
    private final List<QuestionAnswer> answers;
    /**
     * Maps an answer id to its answer; it is rebuilt whenever answers is replaced.
     */
    private final Map<String,QuestionAnswer> answerMap;
    private final String noAnswerString;
    private final String skippedString;
    /**
     * Month names indexed from 0 for month 1, used by formatDateForReview.
     */
    private final String[] shortMonths;
    private final int mediumGrey;
    /**
     * Side length in pixels of the square that thumbnails are resized into.
     */
    private final int imagePixels;

    public ReviewAnswersAdapter(Context context, List<Question> questions, List<QuestionAnswer> answers, SurveyInterface surveyInterface) {
        this.inflater = LayoutInflater.from(context);
        this.surveyInterface = surveyInterface;
        this.questionMap = new HashMap<>();
        this.indexMap = new HashMap<>();
        this.answerMap = new HashMap<>();
        // Starts at -1 so the pre-increment gives the first question position 0.
        int i = -1;
        for (Question q : questions) {
            this.questionMap.put(q._id, q);
            this.indexMap.put(q._id, ++i);
        }
        // Sorts the caller's list in place by question position and keeps that same list object,
        // so later replacements through setAnswers also change the caller's list.
        Collections.sort(answers, (o1, o2) -> indexMap.get(o1.id) - indexMap.get(o2.id));
        this.answers = answers;
        for (QuestionAnswer a : answers)
            this.answerMap.put(a.id, a);
        mContext = context;
        this.noAnswerString = mContext.getString(R.string.no_answer);
        this.skippedString = mContext.getString(R.string.skipped);
        this.shortMonths = mContext.getResources().getStringArray(R.array.short_months);
        this.mediumGrey = mContext.getResources().getColor(R.color.medium_grey);
        this.imagePixels = mContext.getResources().getDimensionPixelSize(R.dimen.max_attach_thumb_height);
    }

    public void setAnswers(List<QuestionAnswer> newAnswers) {
        // Uses the same ordering as the constructor: by each answer's question position.
        Collections.sort(newAnswers, new Comparator<QuestionAnswer>() {
            @Override
            public int compare(QuestionAnswer lhs, QuestionAnswer rhs) {
                return indexMap.get(lhs.id) - indexMap.get(rhs.id);
            }
        });
        // newAnswers is copied before clearing, since it may be the same list as answers and
        // clearing would empty it too.
        List<QuestionAnswer> copy = new ArrayList<>(newAnswers);
        answers.clear();
        answers.addAll(copy);
        answerMap.clear();
        for (QuestionAnswer a : answers)
            answerMap.put(a.id, a);
        // Makes the list redraw its rows from the replaced data.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return answers.size();
    }

    @Override
    public QuestionAnswer getItem(int i) {
        return answers.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the row position, so an id does not stay with an answer when setAnswers
        // reorders the list.
        return i;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.review_answer_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) convertView.getTag();

        QuestionAnswer answer = getItem(index);
        Question question = questionMap.get(answer.id);
        // The pencil is fully opaque while time remains on the question and half transparent
        // otherwise.
        if (surveyInterface.isTimeRemainingOnQuestion(answer.id))
            viewHolder.pencil.setAlpha(1f);
        else
            viewHolder.pencil.setAlpha(.5f);
        if(question != null) {
            viewHolder.questionText.setText(pipeAnswersIntoQuestionText(question));
            setAnswerText(viewHolder.answerText, question, answer);
        }
        // A recycled row may still hold an earlier thumbnail, so the no-attachment branch clears
        // the bitmap as well as hiding the view.
        if(answer.localAttachPath != null && !answer.localAttachPath.equals("")) {
            viewHolder.attachmentThumb.setVisibility(View.VISIBLE);
            // Picasso resizes the image into an imagePixels square, and centerInside keeps its
            // aspect ratio within that square.
            Picasso.get().load(new File(answer.localAttachPath)).resize(imagePixels, imagePixels).centerInside().into(viewHolder.attachmentThumb);
        } else {
            viewHolder.attachmentThumb.setImageBitmap(null);
            viewHolder.attachmentThumb.setVisibility(View.GONE);
        }
        convertView.setBackgroundColor(Color.WHITE);
        return convertView;
    }

    // Replaces trigger placeholders and each *|questionId|* token with that question's readable answer
    private String pipeAnswersIntoQuestionText(Question question) {
        String currentTriggerName = surveyInterface.currentTriggerName();
        String result = question.question;
        String qid;
        // Placeholders are replaced on every pass, and each pass removes every copy of the first
        // token found, so the loop ends once no 24-character id token is left; text inserted from
        // an answer is also scanned on later passes.
        while ((qid = findQuestionIdInQuestionText(result = result.replace("{{geofenceMarkerName}}", currentTriggerName).replace("{{triggerName}}", currentTriggerName))) != null) {
            Question q = questionMap.get(qid);
            QuestionAnswer a = surveyInterface.getAnswerForId(qid);
            // Reads the month names from resources again on each pass instead of using
            // shortMonths; '(...)' goes where setAnswerText passes its no-answer text.
            result = result.replace("*|" + qid + "|*", a.getReadableAnswerAsString(q, "(...)", mContext.getResources().getStringArray(R.array.short_months), mContext));
        }
        // 'undefined' is too short for the 24-character pattern, so these tokens survive the loop
        // and are replaced here.
        return result.replace("*|undefined|*", "(...)");
    }

    private String findQuestionIdInQuestionText(String qtext) {
        // Finds the first token made of *|, exactly 24 characters, then |*; substring(2, 26)
        // strips the two-character markers on each side.
        Matcher matcher = Pattern.compile(QUESTION_ID_REGEX).matcher(qtext);
        if(matcher.find())
            return matcher.group().substring(2, 26);
        return null;
    }

    private void setAnswerText(TextView answerText, Question question, QuestionAnswer answer) {
        if(answer.skipped)
            setStyledText(answerText, skippedString, Typeface.NORMAL);
        else
            setStyledText(answerText, answer.getReadableAnswerAsString(question, noAnswerString, shortMonths, mContext), Typeface.NORMAL);
        // Runs after setStyledText has set black normal text, so skipped answers, empty answers
        // and information questions end up medium grey and italic.
        if(answer.skipped ||
                (answer.emptyResponse != null && answer.emptyResponse) ||
                question.type == Question.QuestionType.INFORMATION ||
                question.type == Question.QuestionType.INFORMATION2
        ) {
            answerText.setTextColor(mediumGrey);
            answerText.setTypeface(null, Typeface.ITALIC);
        }
        return;
    }

    private void setStyledText(TextView tv, String text, int style) {
        tv.setText(text);
        tv.setTypeface(null, style);
        // Normal style gives black text; any other style gives medium grey.
        if(style == Typeface.NORMAL)
            tv.setTextColor(Color.BLACK);
        else
            tv.setTextColor(mediumGrey);
    }

    /**
     * Takes year-month-day; month '03' picks shortMonths[2], and the regex strips leading zeros
     * from the day, so '07' becomes '7' while '00' keeps a single '0'. The result is month, space,
     * day, comma, year.
     */
    public static String formatDateForReview(String dateString, String[] shortMonths) {
        String[] splits = dateString.split("-");
        String monthString = shortMonths[Integer.parseInt(splits[1])-1] + " ";
        monthString += splits[2].replaceFirst("^0+(?!$)", "");
        return monthString + ", " + splits[0];
    }

    /**
     * Hour 0 becomes 12 AM, 12 stays 12 PM, and hours above 12 lose 12 and get PM: '00:05' gives
     * '12:05 AM' and '13:30' gives '1:30 PM'. Anything after the minutes, such as seconds, is
     * dropped.
     */
    public static String formatTimeForReview(String timeString) {
        String[] splits = timeString.split(":");
        String ampmString;
        int hour = Integer.parseInt(splits[0]);
        switch(hour) {
            case 0:
                ampmString = "AM";
                hour = 12;
                break;
            case 12:
                ampmString = "PM";
                break;
            default:
                if(hour >= 12) {
                    ampmString = "PM";
                    hour -= 12;
                } else
                    ampmString = "AM";
        }
        return hour+":"+splits[1]+" "+ampmString;
    }

    /**
     * Splits on 'T' into date and time parts and puts the time first, giving time, comma, date.
     */
    public static String formatDateTimeForReview(String dateTimeString, String[] shortMonths) {
        String time = formatTimeForReview(dateTimeString.split("T")[1]);
        String date = formatDateForReview(dateTimeString.split("T")[0], shortMonths);
        return time + ", " +date;
    }
}
