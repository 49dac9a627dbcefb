/*
 * Backs a scrolling list of time rows, one per interval counted from the survey's configured start
 * time, each with a primary column and an optional secondary column. Taps on a column cell build a
 * selection of up to two endpoints in currentlySelected. updateStateMap rebuilds per-row State
 * maps from that selection and from the saved column answers, and getView paints labels, remove
 * buttons and backgrounds from those maps. Tapping inside an existing selection hands it to
 * ActivityInterface.startSurvey. Remove buttons either drop the selection or delete saved answers
 * and call saveUpdatedAnswer. After any change to the selection or the answers, updateStateMap
 * must run before notifyDataSetChanged so rows redraw from current state.
 */
package com.renraria.android3.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renraria.android3.R;
import com.renraria.android3.db.LocationPoint;
import com.renraria.android3.service.objects.downstream.question.Question;
import com.renraria.android3.service.objects.downstream.survey.TimeUseSurvey;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;
import com.renraria.android3.service.objects.upstream.Submission.SurveyAnswer;
import com.renraria.android3.service.objects.upstream.Submission.TimeUseColumnAnswer;
import com.renraria.android3.triggers.GeofenceMarker;
import com.renraria.android3.triggers.TriggerGeofence;
import com.renraria.android3.utilities.GeofenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

public class TimeUseAdapter extends BaseAdapter implements View.OnClickListener {

    private final TimeUseSurvey timeUseSurvey;
    private final SurveyAnswer surveyAnswer;
    /**
     * Holds zero, one or two ColumnPositions, all in one column and sorted by position; with two
     * entries they are the inclusive first and last rows of the selection.
     */
    private final List<ColumnPosition> currentlySelected;
    /**
     * Row index to State for each column, covering 0..intervalCount-1; cleared and refilled as a
     * whole by updateStateMap.
     */
    private final HashMap<Integer, State> primaryColStateMap;
    private final HashMap<Integer, State> secondaryColStateMap;
    /**
     * Row index to an icon resource; a non-null entry sets the row's primary icon and widens the
     * label margins to make room for it.
     */
    private final HashMap<Integer, Integer> primaryIconMap;
    /**
     * startMins is minutes after midnight of the first row; intervalMinutes is the length of every
     * row.
     */
    private final int startMins, intervalMinutes, mediumGrey, white;
    private final Context context;
    /**
     * Index of the first row whose clock time wraps past midnight, or -1 when no row does.
     */
    private int midnightIndex = -1;
    private final long startDateMillis;
    private final String noAnswerString, skippedString, unpinnedAnswered;
    private final ActivityInterface activityInterface;
    private final String[] shortMonths;
    /**
     * Questions whose answers are shown as the row label of an answered span; null means a generic
     * "answered" text is shown instead.
     */
    private Question pinnedPrimary, pinnedSecondary;
    /**
     * Background drawable per State; empty maps to null, so an empty cell loses any background
     * left from a recycled row.
     */
    private HashMap<State, Drawable> drawMap;
    private final View.OnClickListener clearSelectionListener;

    public TimeUseAdapter(Context ctx, TimeUseSurvey thisSurvey, SurveyAnswer answer, ActivityInterface activityCallback, long triggerTime) {
        activityInterface = activityCallback;
        timeUseSurvey = thisSurvey;
        context = ctx;
        surveyAnswer = answer;
        skippedString = ctx.getString(R.string.skipped);
        noAnswerString = ctx.getString(R.string.no_answer);
        shortMonths = ctx.getResources().getStringArray(R.array.short_months);
        // Parses an "H:MM" string, so "7:30" becomes 450.
        startMins = getMinsFromTimeString(thisSurvey.settings.timeUse.startTime);
        intervalMinutes = thisSurvey.settings.timeUse.interval;
        mediumGrey = ctx.getResources().getColor(R.color.medium_grey);
        white = ctx.getResources().getColor(R.color.white);
        currentlySelected = new ArrayList<>();
        primaryColStateMap = new HashMap<>();
        secondaryColStateMap = new HashMap<>();
        primaryIconMap = new HashMap<>();
        startDateMillis = triggerTime;

        // Scans every primary question for the pinned id; if several match the last one wins, and
        // if none matches pinnedPrimary stays null.
        if (thisSurvey.primary.pinnedQuestion == null || thisSurvey.primary.pinnedQuestion.equals("")) {
            pinnedPrimary = null;
        } else {
            for (Question question : thisSurvey.primary.questions) {
                if (question._id.equals(timeUseSurvey.primary.pinnedQuestion)) {
                    pinnedPrimary = question;
                }
            }
        }

        // A secondary pin is only looked up when the secondary column is enabled.
        if (!timeUseSurvey.settings.secondaryEnabled || timeUseSurvey.secondary.pinnedQuestion == null || timeUseSurvey.secondary.pinnedQuestion.equals("")) {
            pinnedSecondary = null;
        } else {
            for (Question question : timeUseSurvey.secondary.questions) {
                if (question._id.equals(timeUseSurvey.secondary.pinnedQuestion)) {
                    pinnedSecondary = question;
                }
            }
        }

        unpinnedAnswered = context.getString(R.string.answered_unpinned);

        // These must run before any row is bound: getView switches on the state map values and
        // reads drawMap and midnightIndex.
        initializeDrawMap();
        updateStateMap();
        findMidnight();

        // Handles the remove button, whose tag is the row's ColumnPosition. A row that is not
        // answered can only show the button as the top of the selection, so the selection is
        // dropped. Otherwise every saved answer in that column starting at this row is deleted and
        // the change is persisted through the activity.
        clearSelectionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColumnPosition tag = (ColumnPosition) v.getTag();
                if (isSpanClear(tag, tag)) {
                    currentlySelected.clear();
                } else {
                    if (tag.column.equals(Column.primary)) {
                        // A ListIterator lets entries be removed during the scan without a
                        // ConcurrentModificationException.
                        ListIterator<TimeUseColumnAnswer> iterator = surveyAnswer.timeUse.primary.listIterator();
                        while (iterator.hasNext()) {
                            if (iterator.next().startPos == tag.position) {
                                iterator.remove();
                            }
                        }
                    } else {
                        ListIterator<TimeUseColumnAnswer> iterator = surveyAnswer.timeUse.secondary.listIterator();
                        while (iterator.hasNext()) {
                            if (iterator.next().startPos == tag.position) {
                                iterator.remove();
                            }
                        }
                    }
                    activityInterface.saveUpdatedAnswer();
                }
                // Rebuilds the maps in both branches so the cleared selection or deleted answer
                // disappears on redraw.
                updateStateMap();
                notifyDataSetChanged();
            }
        };
    }

    private void initializeDrawMap() {
        drawMap = new HashMap<>();
        drawMap.put(State.empty, null);
        drawMap.put(State.selectedOnly, ContextCompat.getDrawable(context, R.drawable.time_use_selected_only));
        drawMap.put(State.selectedTop, ContextCompat.getDrawable(context, R.drawable.time_use_selected_top));
        drawMap.put(State.selectedMiddle, ContextCompat.getDrawable(context, R.drawable.time_use_selected_middle));
        drawMap.put(State.selectedBottom, ContextCompat.getDrawable(context, R.drawable.time_use_selected_bottom));
        drawMap.put(State.answeredOnly, ContextCompat.getDrawable(context, R.drawable.time_use_answered_only));
        drawMap.put(State.answeredTop, ContextCompat.getDrawable(context, R.drawable.time_use_answered_top));
        drawMap.put(State.answeredMiddle, ContextCompat.getDrawable(context, R.drawable.time_use_answered_middle));
        drawMap.put(State.answeredBottom, ContextCompat.getDrawable(context, R.drawable.time_use_answered_bottom));
    }

    @Override
    public int getCount() {
        // One row per configured interval.
        return timeUseSurvey.settings.timeUse.intervalCount;
    }

    @Override
    public Object getItem(int position) {
        // Rows are bound purely by position, so no item object is exposed.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder v;

        // The secondary column is hidden only at inflation; recycled views keep that visibility,
        // so it need not be reapplied.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.time_use_row, null);
            v = new ViewHolder(convertView);
            // Hide secondary column if it's not enabled
            if (!timeUseSurvey.settings.secondaryEnabled) {
                convertView.findViewById(R.id.time_column_secondary).setVisibility(View.GONE);
                convertView.findViewById(R.id.time_column_secondary_divider).setVisibility(View.GONE);
            }
            convertView.setTag(v);
        } else {
            v = (ViewHolder) convertView.getTag();
        }

        State state = primaryColStateMap.get(position);

        // With an icon the label gets 40dp side margins to clear it; without one the margins drop
        // back to 5dp, which also resets recycled rows.
        if (primaryIconMap.get(position) != null) {
            v.primaryIcon.setImageResource(primaryIconMap.get(position));
            // Adapt right and left margins
            FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) v.primaryLabel.getLayoutParams();
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
            frame.setMargins(margin, 0, margin, 0);
            v.primaryLabel.setLayoutParams(frame);
        } else {
            v.primaryIcon.setImageResource(0);
            // Set right and left margins
            FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) v.primaryLabel.getLayoutParams();
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
            frame.setMargins(margin, 0, margin, 0);
            v.primaryLabel.setLayoutParams(frame);
        }

        // Only the first row of a span (Top or Only) gets text, and the other rows are blanked, so
        // a span reads as a single labelled block.
        switch (state) {
            case answeredOnly:
            case answeredTop:
                setPinnedResponse(Column.primary, position, v.primaryLabel);
                break;
            case selectedOnly:
            case selectedTop:
                // Selected states exist only while currentlySelected is non-empty, which
                // getSelectedString relies on.
                v.primaryLabel.setText(getSelectedString());
                break;
            case answeredMiddle:
            case answeredBottom:
            case selectedMiddle:
            case selectedBottom:
            case empty:
            default:
                v.primaryLabel.setText("");
        }

        // The remove button appears only on the first row of a selected or answered span.
        if (state != State.empty) {
            if (state.equals(State.selectedOnly) || state.equals(State.answeredOnly) || state.equals(State.selectedTop) || state.equals(State.answeredTop)) {
                v.primaryRemove.setVisibility(View.VISIBLE);
            } else {
                v.primaryRemove.setVisibility(View.GONE);
            }
        } else {
            v.primaryRemove.setVisibility(View.GONE);
        }

        state = secondaryColStateMap.get(position);

        switch (state) {
            case answeredOnly:
            case answeredTop:
                setPinnedResponse(Column.secondary, position, v.secondaryLabel);
                break;
            case selectedOnly:
            case selectedTop:
                v.secondaryLabel.setText(getSelectedString());
                break;
            case answeredMiddle:
            case answeredBottom:
            case selectedMiddle:
            case selectedBottom:
            case empty:
            default:
                v.secondaryLabel.setText("");
        }

        if (state != State.empty) {
            if (state.equals(State.selectedOnly) || state.equals(State.answeredOnly) || state.equals(State.selectedTop) || state.equals(State.answeredTop)) {
                v.secondaryRemove.setVisibility(View.VISIBLE);
            } else {
                v.secondaryRemove.setVisibility(View.GONE);
            }
        } else {
            v.secondaryRemove.setVisibility(View.GONE);
        }

        // When no row crosses midnight, backgrounds of the root view are left as inflated.
        if (midnightIndex != -1) {
            if (position == midnightIndex) {
                v.rootView.setBackgroundResource(R.drawable.border_top);
            } else {
                v.rootView.setBackgroundColor(Color.WHITE);
            }
        }

        v.timeLabel.setText(getTimeString(position));
        // Tags and backgrounds are reset on every bind because a recycled view still carries the
        // previous row's position.
        v.updateColPosTagsAndState(position);

        return convertView;
    }

    /**
     * Converts a row index to a 12-hour label. With startMins 450 and intervalMinutes 15, position
     * 2 gives 480, hour 8, min 0, so "8:00A". A value of 1500 wraps to 60 and gives "1:00A".
     * Exactly 1440 is not reduced and reaches the hour-24 branch, giving "12:00A".
     */
    private String getTimeString(int position) {
        int calcMins = startMins + position * intervalMinutes;
        // This compensates for intervals that exceed 24:00
        if (calcMins > 1440) {
            calcMins = calcMins - 1440;
        }
        // Integer division already floors, so Math.floor does not change the value.
        int hour = (int) Math.floor(calcMins / 60);
        int min = calcMins % 60;
        String ap;
        // Hour 12 is noon and stays 12 with "P"; hours 0 and 24 become 12 with "A"; hours 13 to 23
        // lose 12 and get "P".
        if (hour == 12) {
            ap = "P";
        } else if (hour == 24 || hour == 0) {
            ap = "A";
            hour = 12;
        } else if (hour > 12) {
            ap = "P";
            hour = hour - 12;
        } else {
            ap = "A";
        }

        String timeString = hour + ":";

        if (min < 10) {
            timeString += "0";
        }

        timeString += min + ap;

        return timeString;
    }

    /**
     * Expects "H:MM"; a non-numeric part throws NumberFormatException and a string without a colon
     * throws ArrayIndexOutOfBoundsException.
     */
    private int getMinsFromTimeString(String timeString) {
        String[] split = timeString.split(":");
        return Integer.parseInt(split[0]) * 60 + Integer.parseInt(split[1]);
    }

    /**
     * The end label uses the row after the last selected one, so it shows when the last interval
     * ends. With a 7:30 start, 15-minute rows and selection 0..3, the label is "7:30A - 8:30A".
     */
    private String getSelectedString() {
        ColumnPosition start = currentlySelected.get(0);
        ColumnPosition end = currentlySelected.get(currentlySelected.size() - 1);
        return getTimeString(start.position) + " - " + getTimeString(end.position + 1);
    }

    /**
     * True only if every row of the primary column is answered; an empty map also yields true.
     */
    public boolean allPrimaryAnswered() {
        for (State state : primaryColStateMap.values()) {
            if (!isAnswered(state)) {
                return false;
            }
        }
        return true;
    }

    /**
     * updateStateMap fills this map with empty entries even when the secondary column is disabled,
     * so with any rows this returns false in that case.
     */
    public boolean allSecondaryAnswered() {
        for (State state : secondaryColStateMap.values()) {
            if (!isAnswered(state)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the label for the first row of an answered span, showing the pinned question's answer
     * for this row if a question is pinned.
     */
    private void setPinnedResponse(Column col, int position, TextView targetTextView) {
        if (col == Column.primary) {
            // If there's no pinned question, show text indicating that there is a response
            if (pinnedPrimary == null) {
                setStyledText(targetTextView, unpinnedAnswered, Typeface.BOLD);
            } else {
                QuestionAnswer qA = getQuestionAnswer(surveyAnswer.timeUse.primary, pinnedPrimary._id, position);
                setAnswerTextView(qA, pinnedPrimary, targetTextView);
            }
        } else {
            // If there's no pinned question, show text indicating that there is a response
            if (pinnedSecondary == null) {
                setStyledText(targetTextView, unpinnedAnswered, Typeface.BOLD);
            } else {
                QuestionAnswer qA = getQuestionAnswer(surveyAnswer.timeUse.secondary, pinnedSecondary._id, position);
                setAnswerTextView(qA, pinnedSecondary, targetTextView);
            }
        }
    }

    /**
     * Returns the icon and id of the first geofence, in home, school, work order, with a
     * coordinate whose radius contains the point; otherwise returns two empty strings.
     */
    private String[] getStampInformation(LocationPoint locationStamp) {
        List<TriggerGeofence> geofenceList = getOrderedLocationList();

        // Check if a geo-location stamp is within any of the geofences
        for (TriggerGeofence geofence : geofenceList) {
            for (GeofenceMarker coord : geofence.geofence.coords) {
                // Check if stamp is within trigger_geofence coord radius
                double distance = GeofenceManager.getDistanceBetweenLatLongPoints(
                        locationStamp.lat, locationStamp.lon, coord.lat, coord.lon);
                if (distance < coord.radius) {
                    return new String[]{geofence.icon, geofence._id};
                }

            }
        }
        // else if no stamps are within any of the coords for any geofence...
        return new String[]{"", ""};
    }

    /**
     * Only geofences whose icon is exactly "home", "school" or "work" are kept; others, and those
     * with a null icon, are dropped. Within each group the configured order is preserved.
     */
    private List<TriggerGeofence> getOrderedLocationList() {
        // reorder trigger_geofence list to start with home, then school, then work
        List<TriggerGeofence> ordered = new ArrayList<>();
        List<TriggerGeofence> home = new ArrayList<>();
        List<TriggerGeofence> school = new ArrayList<>();
        List<TriggerGeofence> work = new ArrayList<>();
        if (timeUseSurvey.settings.passiveGeoTriggers != null) {
            for (TriggerGeofence geofence : timeUseSurvey.settings.passiveGeoTriggers) {
                if (geofence.icon != null) {
                    switch (geofence.icon) {
                        case "home":
                            home.add(geofence);
                            break;
                        case "school":
                            school.add(geofence);
                            break;
                        case "work":
                            work.add(geofence);
                            break;
                    }
                }
            }
        }
        if (!home.isEmpty()) {
            ordered.addAll(home);
        }
        if (!school.isEmpty()) {
            ordered.addAll(school);
        }
        if (!work.isEmpty()) {
            ordered.addAll(work);
        }
        return ordered;
    }

    /**
     * Returns the answer to question id from the first column answer whose inclusive
     * startPos..endPos range covers position, or null if none does.
     */
    private QuestionAnswer getQuestionAnswer(List<TimeUseColumnAnswer> colAnswers, String id, int position) {
        for (TimeUseColumnAnswer colAnswer : colAnswers) {
            if (colAnswer.startPos <= position && colAnswer.endPos >= position) {
                for (QuestionAnswer answer : colAnswer.questions) {
                    if (answer.id.equals(id)) {
                        return answer;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Skipped answers show the bold skipped text; others show their readable answer in normal
     * weight.
     */
    private void setAnswerTextView(QuestionAnswer qA, Question question, TextView textView) {
        if (qA.skipped) {
            setStyledText(textView, skippedString, Typeface.BOLD);
        } else {
            String qaAnswerString = qA.getReadableAnswerAsString(question, noAnswerString, shortMonths, context);
            setStyledText(textView, qaAnswerString, Typeface.NORMAL);
        }
        // && binds tighter than ||, so emptyResponse is only unboxed after the null check.
        // Skipped, empty and information-type answers are greyed, and the italic typeface replaces
        // the style setStyledText applied.
        if (qA.skipped || qA.emptyResponse != null && qA.emptyResponse
                || question.type == Question.QuestionType.INFORMATION
                || question.type == Question.QuestionType.INFORMATION2) {
            textView.setTextColor(mediumGrey);
            textView.setTypeface(null, Typeface.ITALIC);
        } else {
            textView.setTextColor(white);
        }
    }

    private void setStyledText(TextView textView, String answerString, int style) {
        textView.setText(answerString);
        textView.setTypeface(null, style);
    }

    /**
     * Handles a tap on a column cell. Taps on answered rows are ignored; otherwise the selection
     * grows, restarts or, when the tap lands inside it, is handed to the activity.
     */
    @Override
    public void onClick(View v) {
        ColumnPosition tag = (ColumnPosition) v.getTag();
        if (isSpanClear(tag, tag)) {
            switch (currentlySelected.size()) {
                // First tap selects a single row.
                case 0:
                    currentlySelected.add(tag);
                    break;
                // Same column, different row: the two rows become a range if nothing between them
                // is answered, otherwise the selection restarts at the tapped row. Tapping the
                // single selected row again starts the survey. A tap in the other column restarts
                // the selection there.
                case 1:
                    if (currentlySelected.get(0).column == tag.column) {
                        if (currentlySelected.get(0).position != tag.position) {
                            if (!isSpanClear(currentlySelected.get(0), tag)) {
                                currentlySelected.clear();
                            }
                            currentlySelected.add(tag);
                        } else {
                            startSurvey();
                        }
                    } else {
                        currentlySelected.clear();
                        currentlySelected.add(tag);
                    }
                    break;
                // A tap outside the range moves the nearer endpoint outward, or restarts the
                // selection if answered rows lie in between.
                case 2:
                    // if it's a different column, then just ignore the whole thing and reset
                    if (currentlySelected.get(0).column != tag.column) {
                        currentlySelected.clear();
                        currentlySelected.add(tag);
                    } else {
                        if (tag.position < currentlySelected.get(0).position) {
                            if (!isSpanClear(currentlySelected.get(0), tag)) {
                                // if the entire span from tag to position 0 isn't clear, replace existing selection
                                currentlySelected.clear();
                            } else {
                                // Drops the old first row so the tapped row becomes the new start,
                                // keeping the list at two entries.
                                currentlySelected.remove(0);
                            }
                            currentlySelected.add(0, tag);
                        } else if (tag.position > currentlySelected.get(1).position) {
                            if (!isSpanClear(currentlySelected.get(1), tag)) {
                                currentlySelected.clear();
                                currentlySelected.add(tag);
                            } else {
                                currentlySelected.remove(1);
                                currentlySelected.add(1, tag);
                            }
                        } else if (tag.position <= currentlySelected.get(1).position && tag.position >= currentlySelected.get(0).position) {
                            // if you've tapped a position within selected range, start the survey
                            startSurvey();
                        }
                    }
                    break;
            }
            // The one-row case appends the tap even when it lies above the first row, so sorting
            // restores start-before-end order that updateStateMap and getSelectedString rely on.
            Collections.sort(currentlySelected);
            updateStateMap();
            notifyDataSetChanged();
        }
    }

    /**
     * Drops any selection and redraws; returns true only if there was a selection to clear.
     */
    public boolean clearIfSelected() {
        if (currentlySelected.size() > 0) {
            currentlySelected.clear();
            updateStateMap();
            notifyDataSetChanged();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks the inclusive rows between a and b in a's column; selected rows do not block, only
     * answered ones do.
     */
    private boolean isSpanClear(ColumnPosition a, ColumnPosition b) {
        int min = a.position < b.position ? a.position : b.position;
        int max = a.position < b.position ? b.position : a.position;
        HashMap<Integer, State> stateMap = (a.column == Column.primary ? primaryColStateMap : secondaryColStateMap);
        for (int j = min; j <= max; j++) {
            if (isAnswered(stateMap.get(j))) {
                return false;
            }
        }
        return true;
    }

    private boolean isAnswered(State s) {
        return (s == State.answeredOnly || s == State.answeredTop || s == State.answeredMiddle || s == State.answeredBottom);
    }

    /**
     * Does not rebuild the state maps or notify; the caller must do that for rows to redraw.
     */
    public void clearSelection() {
        currentlySelected.clear();
    }

    /**
     * Passes the adapter's own list, so later changes to the selection are visible to the
     * receiver.
     */
    private void startSurvey() {
        activityInterface.startSurvey(currentlySelected);
    }

    /**
     * Marks the first row whose wrapped time is earlier than the start time. With a 22:00 start
     * (1320) and 60-minute rows, row 2 gives 1440, wrapped to 0, so midnightIndex becomes 2.
     */
    private void findMidnight() {
        int lastTime = startMins;
        for (int i = 0; i < timeUseSurvey.settings.timeUse.intervalCount; i++) {
            int time = startMins + i * intervalMinutes;
            if (time >= 1440) {
                time = time - 1440;
            }
            if (time < lastTime) {
                midnightIndex = i;
                break;
            }
        }
    }

    /**
     * Resets both columns to empty, marks the selection, then marks saved answers, so an answer
     * overwrites a selected state on any row they share.
     */
    public void updateStateMap() {
        for (int i = 0; i < timeUseSurvey.settings.timeUse.intervalCount; i++) {
            primaryColStateMap.put(i, State.empty);
            secondaryColStateMap.put(i, State.empty);
        }

        if (currentlySelected.size() == 1) {
            if (currentlySelected.get(0).column == Column.primary) {
                primaryColStateMap.put(currentlySelected.get(0).position, State.selectedOnly);
            } else {
                secondaryColStateMap.put(currentlySelected.get(0).position, State.selectedOnly);
            }
        } else if (currentlySelected.size() == 2) {
            ColumnPosition l = currentlySelected.get(0);
            ColumnPosition h = currentlySelected.get(1);

            // Both endpoints share a column because onClick restarts the selection on any
            // cross-column tap.
            HashMap<Integer, State> stateMap = (l.column == Column.primary ? primaryColStateMap : secondaryColStateMap);

            int min = l.position;
            int max = h.position;

            for (int i = min; i <= max; i++) {
                if (i == min) {
                    stateMap.put(i, State.selectedTop);
                } else if (i == max) {
                    stateMap.put(i, State.selectedBottom);
                } else {
                    stateMap.put(i, State.selectedMiddle);
                }
            }
        }

        for (TimeUseColumnAnswer colAnswer : surveyAnswer.timeUse.primary) {
            mapColAnswer(colAnswer, primaryColStateMap);
        }

        if (timeUseSurvey.settings.secondaryEnabled) {
            for (TimeUseColumnAnswer colAnswer : surveyAnswer.timeUse.secondary) {
                mapColAnswer(colAnswer, secondaryColStateMap);
            }
        }
    }

    /**
     * A one-row answer is Only; otherwise start, inner and end rows get Top, Middle and Bottom.
     * For startPos 3 and endPos 5, rows 3, 4 and 5 become Top, Middle and Bottom.
     */
    private void mapColAnswer(TimeUseColumnAnswer colAnswer, HashMap<Integer, State> columnHash) {
        if (colAnswer.startPos == colAnswer.endPos) {
            columnHash.put(colAnswer.startPos, State.answeredOnly);
        } else {
            for (int i = colAnswer.startPos; i <= colAnswer.endPos; i++) {
                if (i == colAnswer.startPos) {
                    columnHash.put(i, State.answeredTop);
                } else if (i == colAnswer.endPos) {
                    columnHash.put(i, State.answeredBottom);
                } else {
                    columnHash.put(i, State.answeredMiddle);
                }
            }
        }
    }

    /**
     * Selected states mark the in-progress selection and answered states mark saved spans. Top,
     * Middle, Bottom and Only give a cell's place in its span.
     */
    protected enum State {
        empty,
        selectedTop,
        selectedMiddle,
        selectedBottom,
        selectedOnly,
        answeredTop,
        answeredMiddle,
        answeredBottom,
        answeredOnly
    }

    public enum Column {
        primary,
        secondary
    }

    /**
     * A cell address of a column plus a row index, used as view tags and as selection entries.
     */
    public class ColumnPosition implements Comparable {
        public Column column;
        public int position;

        private ColumnPosition(Column c, int p) {
            column = c;
            position = p;
        }

        /**
         * Compares by row only and ignores the column, which is enough because the selection
         * always lies in a single column.
         */
        @Override
        public int compareTo(Object another) {
            ColumnPosition c = (ColumnPosition) another;
            return this.position > c.position ? 1 : (this.position == c.position ? 0 : -1);
        }
    }

    /**
     * Callbacks to the hosting screen: startSurvey receives the selected endpoints, and
     * saveUpdatedAnswer is called after answers are deleted.
     */
    public interface ActivityInterface {
        void startSurvey(List<ColumnPosition> selected);

        void saveUpdatedAnswer();
    }

    /**
     * Caches one row's views and wires their click listeners once per inflated view; the tags set
     * at bind time tell the shared listeners which cell was tapped.
     */
    private class ViewHolder {
        private final LinearLayout primarySelector;
        private final LinearLayout secondarySelector;
        private final ImageButton primaryRemove;
        private final ImageButton secondaryRemove;
        private final TextView primaryLabel;
        private final TextView secondaryLabel;
        private final TextView timeLabel;
        private final LinearLayout rootView;
        private final ImageView primaryIcon;
        private ImageView secondaryIcon;
        private final View secondaryColRoot;

        public ViewHolder(View root) {
            rootView = (LinearLayout) root.findViewById(R.id.time_use_root);
            timeLabel = (TextView) root.findViewById(R.id.time_use_time);
            primaryLabel = (TextView) root.findViewById(R.id.row_time_primary);
            secondaryLabel = (TextView) root.findViewById(R.id.row_time_secondary);
            primarySelector = (LinearLayout) root.findViewById(R.id.primary_selector);
            secondarySelector = (LinearLayout) root.findViewById(R.id.secondary_selector);
            primaryRemove = (ImageButton) root.findViewById(R.id.primary_remove_btn);
            secondaryRemove = (ImageButton) root.findViewById(R.id.secondary_remove_btn);
            primaryIcon = (ImageView) root.findViewById(R.id.primary_icon);
            primaryRemove.setOnClickListener(clearSelectionListener);
            secondaryRemove.setOnClickListener(clearSelectionListener);
            secondaryColRoot = root.findViewById(R.id.time_column_secondary);
            primarySelector.setOnClickListener(TimeUseAdapter.this);
            secondarySelector.setOnClickListener(TimeUseAdapter.this);
        }


        /**
         * Fresh ColumnPositions are created for each bind so a tag never points at another row's
         * position.
         */
        private void updateColPosTagsAndState(int position) {
            ColumnPosition primaryPosition = new ColumnPosition(Column.primary, position);
            ColumnPosition secondaryPosition = new ColumnPosition(Column.secondary, position);

            primarySelector.setTag(primaryPosition);
            secondarySelector.setTag(secondaryPosition);

            primarySelector.setBackground(drawMap.get(primaryColStateMap.get(position)));
            secondarySelector.setBackground(drawMap.get(secondaryColStateMap.get(position)));

            primaryRemove.setTag(primaryPosition);
            secondaryRemove.setTag(secondaryPosition);
        }
    }
}
