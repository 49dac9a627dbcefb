/*
 * Collects a time of day from a TimePicker that starts at the current time and shows 12- or
 * 24-hour mode according to the question's settings. The picker's listener keeps hourInt and
 * minuteInt current. validate checks them against a 24-hour clock and against any "HH:mm" minimum
 * and maximum. getResponse runs validate again before storing the formatted time along with the
 * raw hour and minute, and getErrorMessage returns whatever error text validate left.
 */
package com.renraria.android3.survey.screens.questionviews;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import com.renraria.android3.R;
import com.renraria.android3.service.objects.upstream.Submission.Question.DateTime;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeQuestion extends BaseInputQuestion {

    private int hourInt;

    private int minuteInt;

    private String errorString;

    private TimePicker timePicker1;


    public TimeQuestion(Context context) {
        super(context);
    }

    public View getView() {

        View rv  = View.inflate(mContext, R.layout.question_time, null);

        rv.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        timePicker1 = rv.findViewById(R.id.timePicker1);

        Calendar calendar = Calendar.getInstance();
        // Both branches start from the 24-hour field; only the picker's display mode differs.
        minuteInt = calendar.get(Calendar.MINUTE);

        if (thisQuestion.timeSettings != null && thisQuestion.timeSettings.ampm) {

            hourInt = calendar.get(Calendar.HOUR_OF_DAY);
            timePicker1.setIs24HourView(false);

        } else {

            hourInt = calendar.get(Calendar.HOUR_OF_DAY);
            timePicker1.setIs24HourView(true);

        }

        timePicker1.setOnTimeChangedListener((view, hh, mm) -> {

            hourInt = hh;
            minuteInt = mm;

            // Re-reads hour and minute from the picker, using getHour/getMinute on API 23 and
            // later and the older getCurrentHour/getCurrentMinute below that.
            if(Build.VERSION.SDK_INT >= 23) {
                hourInt = timePicker1.getHour();
                minuteInt = timePicker1.getMinute();
            }
            else{
                hourInt = timePicker1.getCurrentHour();
                minuteInt = timePicker1.getCurrentMinute();
            }

        });

        return rv;
    }

    // Returns a string representing the local time.

    private String getTimeString() {

        String rv;

        // Missing timeSettings falls back to the 24-hour form, as in getView.
        if (thisQuestion.timeSettings != null && thisQuestion.timeSettings.ampm) {

            return formatTimeForReview(hourInt, minuteInt);

        } else {

            // Zero-pads both fields, so 7:05 gives "07:05".
            rv = String.format("%02d", hourInt) + ":" + String.format("%02d", minuteInt);

        }

        return rv;
    }

    // Returns the time in a more human-readable format
    // So, something like "08:15 AM" or "1:15 PM"

    private String formatTimeForReview(int timeHour, int timeMinute) {

        String hourString;

        String suffix;

        // Hour 0 becomes 12 AM and hour 12 stays 12 PM; afternoon hours drop 12 without padding,
        // and morning hours are zero-padded, so 13:05 gives "1:05 PM" and 8:15 gives "08:15 AM".
        switch (timeHour) {
            case 0:
                suffix = "AM";
                hourString = "12:";
                break;

            case 12:
                suffix = "PM";
                hourString = "12:";
                break;

            default:
                if (timeHour >= 12) {
                    suffix = "PM";
                    hourString = timeHour - 12 + ":";
                } else {
                    suffix = "AM";
                    hourString = String.format("%02d", timeHour) + ":";
                }
                break;
        }

        hourString += String.format("%02d", timeMinute) + " " + suffix;

        return hourString;

    }

    public boolean validate() {

        // If there's a problem with the data we will populate errorString and display it.

        try {

            // Rejects any hour outside 0–23 or minute outside 0–59.
            if (hourInt < 0 || hourInt > 23 || minuteInt < 0 || minuteInt > 59) {

                errorString = mContext.getResources().getString(R.string.invalid_time);
                return false;

            }

        } catch (NumberFormatException e) {

            errorString = mContext.getResources().getString(R.string.invalid_time);
            return false;
        }

        if (thisQuestion.timeSettings != null) {

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

            Date timeObject = null;

            // Seconds since midnight: 9:15 gives 33300, and a minimum of "09:30" gives 34200, so
            // that time fails.
            long timeActual = hourInt * 3600 + minuteInt * 60;

            try {

                // Compare as seconds since midnight, using the Calendar's hour and minute fields.

                if (thisQuestion.timeSettings.min != null) {
                    // The bound is parsed with the default locale and only its hour and minute
                    // fields are compared, so the date part has no effect.
                    timeObject = simpleDateFormat.parse(thisQuestion.timeSettings.min);
                    Calendar min = Calendar.getInstance();
                    min.setTime(timeObject);

                    long timeObjectSeconds = min.get(Calendar.HOUR_OF_DAY) * 3600 + min.get(Calendar.MINUTE) * 60;

                    if (timeActual < timeObjectSeconds) {

                        errorString = "Time cannot be earlier than: " + thisQuestion.timeSettings.min;
                        return false;

                    }

                }

                // If a bound fails to parse, control jumps to the catch below, any later bound
                // goes unchecked, and validation passes.
                if (thisQuestion.timeSettings.max != null) {

                    timeObject = simpleDateFormat.parse(thisQuestion.timeSettings.max);
                    Calendar max = Calendar.getInstance();
                    max.setTime(timeObject);

                    long timeObjectSeconds = max.get(Calendar.HOUR_OF_DAY) * 3600 + max.get(Calendar.MINUTE) * 60;

                    if (timeActual > timeObjectSeconds) {

                        errorString = "Time cannot be later than: " + thisQuestion.timeSettings.max;
                        return false;

                    }

                }

            } catch (ParseException ignored) {

            }
        }

        // Success clears both the empty mark and the error text.
        thisAnswer.emptyResponse = null;
        this.errorString = "";
        return true;

    }

    public String getErrorMessage() {
        return errorString;
    }

    public QuestionAnswer getResponse() {

        // The raw hour and minute go into dateTime unpadded, such as "7" and "5", beside the
        // formatted string.
        DateTime theTime = new DateTime();
        theTime.hour = String.valueOf(hourInt);
        theTime.minute = String.valueOf(minuteInt);

        // The validate call below can overwrite errorString; when it passes, it has just set
        // emptyResponse to null, so the formatted time is stored.
        thisAnswer.responseType = "stringResponse";

        // If the time validates, store it as a string; otherwise store a blank string.

        if (validate() && thisAnswer.emptyResponse == null) {
            thisAnswer.stringResponse = getTimeString();
        } else {
            thisAnswer.stringResponse = "";
        }

        thisAnswer.dateTime = theTime;

        return thisAnswer;
    }

    public QuestionAnswer getBlankResponse() {

        thisAnswer.responseType = "stringResponse";
        thisAnswer.stringResponse = "";
        // Clears both the text and the dateTime, so no time is reported.
        thisAnswer.dateTime = null;
        thisAnswer.emptyResponse = null;

        return thisAnswer;
    }
}
