/*
 * Shows a date entry made of a month spinner and day and year text fields, checks it, and turns it
 * into a year-month-day answer string. getView must run first, since it creates the widgets every
 * other method reads and refills them from any saved thisAnswer.dateTime. validate stores the
 * parsed month, day and year in fields, plus an error text that getErrorMessage returns.
 * getResponse calls validate itself, so the numbers getDateString joins are fresh whenever the
 * answer string is built.
 */
package com.renraria.android3.survey.screens.questionviews;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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
import java.util.Date;
import java.util.Locale;

public class DateQuestion extends BaseInputQuestion {

	private Spinner monthDropdown;
	private LinearLayout dateLayout;
	private EditText dayText, yearText;
	/**
	 * Set by validate as it checks the entry; getDateString reads them, so they describe the
	 * current entry only after validate has passed.
	 */
	private int yearInt, dayInt, monthInt;
	private String errorString;

	public DateQuestion(Context c) {
		super(c);
	}

	@Override
	public View getView() {
		View view = View.inflate(mContext, R.layout.question_date, null);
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

		// Touching the month spinner pulls focus off the day and year fields and closes the soft
		// keyboard; returning false leaves the touch unconsumed, so the spinner still handles it
		// as usual.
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

		// An empty day or year string and a month of -1 mark a part that was never entered, so
		// those parts keep the layout's defaults. The month is stored as the spinner position and
		// put back as is.
		if (thisAnswer.dateTime != null) {
			if (!thisAnswer.dateTime.day.equals(""))
				dayText.setText(thisAnswer.dateTime.day);
			if (!thisAnswer.dateTime.year.equals(""))
				yearText.setText(thisAnswer.dateTime.year);
			if (thisAnswer.dateTime.month != -1)
				monthDropdown.setSelection(thisAnswer.dateTime.month);
		}

		return view;
	}
	
	/**
	 * Example: yearInt 2021, monthInt 3, dayInt 7 give "2021-03-07". Month and day are padded to
	 * two digits but the year is not, so year 99 gives "99-03-07".
	 */
	private String getDateString() {
		return 
				yearInt + "-" + 
		          String.format("%02d", monthInt) + "-" +
		          String.format("%02d", dayInt);
	}

	@Override
	public boolean validate() {
		// Position 0 counts as no month chosen, and later positions are used directly as the month
		// number in the strings built below.
		monthInt = monthDropdown.getSelectedItemPosition();
		// The entry counts as no answer only when all three parts are empty: an error if the
		// question is required, otherwise a valid empty response. Any partial entry falls through
		// to the checks below.
		if (thisQuestion.required && dayText.getText().toString().equals("")
				&& yearText.getText().toString().equals("") && monthInt == 0) {
			errorString = mContext.getResources().getString(R.string.answer_needed);
			return false;
		} else if (!thisQuestion.required
				&& dayText.getText().toString().equals("")
				&& yearText.getText().toString().equals("") && monthInt == 0) {
			thisAnswer.emptyResponse = true;
			return true;
		} else {
			// Missing parts are reported one at a time in the order month, day, year, so the first
			// gap found sets the message.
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
			// Non-numeric text and values of zero or less get the same message, which quotes the
			// day exactly as typed.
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
			Date inputDate = null;
			try {
				// Strict parsing refuses dates that do not exist; for example day 31 with month 4
				// builds "31-4-2021", which fails because April has 30 days.
				dateFormat = new SimpleDateFormat("dd-MM-yyyy");
				dateFormat.setLenient(false);
				String dateString = dayText.getText().toString() + "-"
						+ monthInt + "-" + yearText.getText().toString();
				inputDate = dateFormat.parse(dateString);
			} catch (ParseException e1) {
				errorString = String.format(mContext.getResources().getString(R.string.invalid_date), dayText.getText().toString());
				return false;
			}
			
			// Bounds are read in the same day-month-year form. before and after are strict, so a
			// date equal to min or max passes.
			if (thisQuestion.dateSettings != null) {
			    	SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
			    	try {
				    	if (thisQuestion.dateSettings.min != null) {
				    		if (inputDate.before(sdf.parse(thisQuestion.dateSettings.min))) {
				    			errorString = "Date cannot be earlier than: " + thisQuestion.dateSettings.min;
				        		return false;
				    		}
				    	}
				    	if (thisQuestion.dateSettings.max != null) {
				    		if (inputDate.after(sdf.parse(thisQuestion.dateSettings.max))) {
				    			errorString = "Date cannot be later than: " + thisQuestion.dateSettings.max;
				        		return false;
				    		}
				    	}
			    	} catch (java.text.ParseException e) {
			    		// unparseable bounds skip the remaining range checks
			    	}
		
			}
			
			// A null emptyResponse marks a real answer; getResponse builds the date string only
			// when it sees null here.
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
		// The raw field texts go into dateTime whether or not the entry is valid, so getView can
		// refill the fields later.
		DateTime dt = new DateTime();
		dt.month = monthDropdown.getSelectedItemPosition();
		dt.day = dayText.getText().toString();
		dt.year = yearText.getText().toString();

		thisAnswer.responseType = "stringResponse";
		if (validate() && thisAnswer.emptyResponse == null)
			thisAnswer.stringResponse = getDateString();
		else
			thisAnswer.stringResponse = "";

		thisAnswer.dateTime = dt;
		return thisAnswer;
	}

	@Override
	public QuestionAnswer getBlankResponse() {
		thisAnswer.responseType = "stringResponse";
		thisAnswer.stringResponse = "";
		thisAnswer.emptyResponse = null;
		return thisAnswer;
	}
}
