/*
 * Holds a date and time answer as separate parts and renders it as text; month is a 1-based index
 * into a month-name array the caller passes in, while the other parts stay strings.
 */
package com.renraria.android3.service.objects.upstream.Submission.Question;

import java.io.Serializable;

public class DateTime implements Serializable {

	public String day;
	public int month;
	public String year;
	public String hour;
	public String minute;

	/**
	 * Picks a layout by which parts are set: hour and day give time then date, no hour gives the
	 * date alone, and hour without day gives the time alone. A non-empty minute is parsed and
	 * zero-padded, so hour "9" and minute "5" give "9:05".
	 */
	public String getReadableString(String months[]) {
		if (hour != null && day != null) {
			if (minute != null && !minute.equals("")) {
				return String.format("%s:%02d %s, %s %s, %s", hour, Integer.parseInt(minute), "", months[month - 1], day, year);
			}
			return String.format("%s:%s %s, %s %s, %s", hour, minute, "", months[month - 1], day, year);
		} else if (hour == null) {
			return String.format("%s %s, %s", months[month - 1], day, year);
		} else {
			if (minute != null && !minute.equals("")) {
				return String.format("%s:%02d %s", hour, Integer.parseInt(minute), "");
			}
			return String.format("%s:%s %s", hour, minute, "");
		}
	}

	/**
	 * Turns a 24-hour "H:MM" string into 12-hour form without using any fields: "0:30" gives
	 * "12:30 AM", "12:05" gives "12:05 PM" and "15:40" gives "3:40 PM"; the minutes text is copied
	 * as is.
	 */
	public String formatTimeForReview(String time) {
		String[] split = time.split(":");
		int hour = Integer.parseInt(split[0]);
		String spare = "PM";
		String hstr;

		switch (hour) {
			case 0:
				hstr = "12:";
				spare = "AM";
				break;
			case 12:
				hstr = "12:";
				break;
			default:
				if (hour >= 12) {
					hstr = (hour - 12) + ":";
				} else {
					hstr = hour + ":";
					spare = "AM";
				}
				break;
		}

		hstr += split[1] + " " + spare;
		return hstr;
	}
}
