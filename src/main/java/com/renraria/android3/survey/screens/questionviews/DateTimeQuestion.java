/*
 * Shows a date entry of a month spinner and day and year fields plus hour and minute fields, and
 * builds a year-month-dayThour:minute answer string. getView creates and refills every widget, so
 * it must run before the other methods. validate checks the date parts and then the time, storing
 * the parsed numbers that getDateTimeString joins and an error text for getErrorMessage.
 * getResponse calls validate itself before building the string.
 */
package com.renraria.android3.survey.screens.questionviews;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.renraria.android3.R;
import com.renraria.android3.adapters.CustomSpinnerAdapter;
import com.renraria.android3.service.objects.upstream.Submission.Question.DateTime;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DateTimeQuestion extends BaseInputQuestion {

	private Spinner monthDropdown;
	private LinearLayout dateLayout;
	private EditText dayText, yearText, hourText, minuteText;
	private int yearInt, dayInt, monthInt, hourInt, minuteInt;
	/**
	 * isAm is not assigned anywhere in this class, so it stays null and its null tests in validate
	 * always hold.
	 */
	private Boolean isAm;
	private String errorString;

	public DateTimeQuestion(Context c) {
		super(c);
	}

	@Override
	public View getView() {
		View view = View.inflate(mContext, R.layout.question_datetime, null);
		view.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

		dateLayout = (LinearLayout) view.findViewById(R.id.date_layout);
		dateLayout.requestFocus();

		monthDropdown = (Spinner) view.findViewById(R.id.month_dropdown);
		monthDropdown.setAdapter(new CustomSpinnerAdapter(mContext, mContext
				.getResources().getString(R.string.month), mContext
				.getResources().getStringArray(R.array.long_months)));

		dayText = (EditText) view.findViewById(R.id.day);
		yearText = (EditText) view.findViewById(R.id.year);

		dateLayout.requestFocus();

		// Touching the spinner moves focus off the text fields and closes the soft keyboard;
		// returning false lets the spinner still handle the touch.
		monthDropdown.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dateLayout.requestFocus();
				InputMethodManager imm = (InputMethodManager) mContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				return false;
			}
		});
		
		Button amBtn = (Button) view.findViewById(R.id.amBtn);
		Button pmBtn = (Button) view.findViewById(R.id.pmBtn);
		
		hourText = (EditText) view.findViewById(R.id.hour);
		minuteText = (EditText) view.findViewById(R.id.minute);

		// Parts never entered are stored as empty strings or a month of -1 and are skipped here,
		// so those widgets keep their defaults.
		if (thisAnswer.dateTime != null) {
			if (!thisAnswer.dateTime.day.equals(""))
				dayText.setText(thisAnswer.dateTime.day);
			if (!thisAnswer.dateTime.year.equals(""))
				yearText.setText(thisAnswer.dateTime.year);
			if (thisAnswer.dateTime.month != -1)
				monthDropdown.setSelection(thisAnswer.dateTime.month);
			if (!thisAnswer.dateTime.hour.equals(""))
				hourText.setText(thisAnswer.dateTime.hour);
			if (!thisAnswer.dateTime.minute.equals(""))
				minuteText.setText(thisAnswer.dateTime.minute);
		}
		
		// The AM/PM buttons are hidden, so the hour field takes 0 to 23 with no half-day chosen.
		amBtn.setVisibility(View.GONE);
		pmBtn.setVisibility(View.GONE);

		return view;
	}
	
	/**
	 * Example: year 2021, month 3, day 7, hour 14, minute 5 give "2021-03-07T14:05"; every part
	 * but the year is padded to two digits.
	 */
	private String getDateTimeString() {
		return 
				yearInt + "-" + 
		          String.format("%02d", monthInt) + "-" +
		          String.format("%02d", dayInt) + "T" +
		    	  String.format("%02d", hourInt) + ":" +
		    	  String.format("%02d", minuteInt);
	}

	@Override
	public boolean validate() {
		// Position 0 counts as no month chosen; later positions are used directly as month
		// numbers.
		monthInt = monthDropdown.getSelectedItemPosition();
		// Only when all five fields are empty is the entry treated as no answer. Filling just the
		// hour, for instance, falls to the else branch, which then reports the missing month
		// first.
		if (thisQuestion.required
				&& dayText.getText().toString().equals("")
				&& yearText.getText().toString().equals("")
				&& monthInt == 0
				&& hourText.getText().toString().equals("")
				&& minuteText.getText().toString().equals("")
				&& isAm == null) {
			errorString = mContext.getResources().getString(R.string.answer_needed);
			return false;
		} else if (!thisQuestion.required
				&& dayText.getText().toString().equals("")
				&& yearText.getText().toString().equals("") && monthInt == 0
				&& hourText.getText().toString().equals("")
				&& minuteText.getText().toString().equals("")
				&& isAm == null) {
			thisAnswer.emptyResponse = true;
			errorString = "";
			return true;
		}

		else {
			// Missing date parts are reported one at a time in the order month, day, year.
			if (monthDropdown.getSelectedItemPosition() == 0) {
				errorString = mContext.getResources().getString(R.string.no_month);
				return false;
			} else if (dayText.getText().toString().equals("")) {
				errorString = mContext.getResources().getString(R.string.no_date);
				return false;
			} else if (yearText.getText().toString().equals("")) {
				errorString = mContext.getResources().getString(R.string.no_year);
				return false;
			}
			// Non-numeric text and values of zero or less get the same message, quoting the field
			// as typed.
			try {
				dayInt = Integer.parseInt(dayText.getText().toString());
				if (dayInt <= 0) {
					errorString = String.format(mContext.getResources().getString(R.string.invalid_date), dayText.getText().toString());
					return false;
				}
			} catch (NumberFormatException nfe) {
				errorString = String.format(mContext.getResources().getString(R.string.invalid_date), dayText.getText().toString());
				return false;
			}
			try {
				yearInt = Integer.parseInt(yearText.getText().toString());
				if (yearInt <= 0) {
					errorString = String.format(mContext.getResources().getString(R.string.invalid_year), yearText.getText().toString());
					return false;
				}
			} catch (NumberFormatException nfe) {
				errorString = String.format(mContext.getResources().getString(R.string.invalid_year), yearText.getText().toString());
				return false;
			}

			SimpleDateFormat dateFormat;
			try {
				// The parsed date is not kept; this strict parse only refuses days that do not
				// exist in that month and year, such as "29-2-2023".
				dateFormat = new SimpleDateFormat("dd-MM-yyyy");
				dateFormat.setLenient(false);
				String dateString = dayText.getText().toString() + "-"
						+ monthInt + "-" + yearText.getText().toString();
				dateFormat.parse(dateString);
			} catch (ParseException e1) {
				errorString = String.format(mContext.getResources().getString(R.string.invalid_date), dayText.getText().toString());
				return false;
			}

			try {

				// Once any field is filled, hour and minute are both needed: empty or non-numeric
				// text makes parseInt throw and gives the invalid-time message.
				int hour = Integer.parseInt(hourText.getText().toString());
				int minute = Integer.parseInt(minuteText.getText().toString());

				// Hour is on a 24-hour scale (0 to 23) and minute is 0 to 59; anything else is
				// refused.
				if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
					errorString = mContext.getResources().getString(R.string.invalid_time);
					return false;
				} else {
					// The fields change only after both values pass, so a refused time leaves the
					// last accepted numbers in place.
					hourInt = hour;
					minuteInt = minute;
				}
			} catch (NumberFormatException nfe) {
				errorString = mContext.getResources().getString(R.string.invalid_time);
				return false;
			}
			
			// A null emptyResponse marks a real answer; getResponse builds the date-time string
			// only when it sees null.
			thisAnswer.emptyResponse = null;
			errorString = "";
			return true;
		}
	}
	
	@Override
	public String getErrorMessage() {
		return errorString;
	}

	@Override
	public QuestionAnswer getResponse() {
		// The raw texts are kept in dateTime even for an invalid entry, so getView can refill
		// every field later.
		DateTime dt = new DateTime();
		dt.month = monthDropdown.getSelectedItemPosition();
		dt.day = dayText.getText().toString();
		dt.year = yearText.getText().toString();
		dt.hour = hourText.getText().toString();
		dt.minute = minuteText.getText().toString();

		thisAnswer.responseType = "stringResponse";
		if (validate() && thisAnswer.emptyResponse == null)
			thisAnswer.stringResponse = getDateTimeString();
		else
			thisAnswer.stringResponse = "";

		thisAnswer.dateTime = dt;
		return thisAnswer;
	}

	@Override
	public QuestionAnswer getBlankResponse() {
		// Clears the answer string and the empty flag but leaves any saved dateTime in place.
		thisAnswer.responseType = "stringResponse";
		thisAnswer.stringResponse = "";
		thisAnswer.emptyResponse = null;
		return thisAnswer;
	}
}
