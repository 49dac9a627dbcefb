/*
 * One time-use column span: start and end labels, a creation timestamp, nested question answers,
 * and first and last positions taken from the given position list.
 */
package com.renraria.android3.service.objects.upstream.Submission;

import com.renraria.android3.adapters.TimeUseAdapter;

import java.io.Serializable;
import java.util.List;

public class TimeUseColumnAnswer implements Serializable {

	public String start;
	public String end;

	public int startPos;
	public int endPos;

	public TimeStamp timestamp;

	public List<QuestionAnswer> questions;

	public TimeUseColumnAnswer(String s, String e, List<TimeUseAdapter.ColumnPosition> positions) {
		this.start = s;
		this.end = e;
		this.timestamp = new TimeStamp();
		// The first and last list entries give the span's ends; an empty list throws
		// IndexOutOfBoundsException.
		this.startPos = positions.get(0).position;
		this.endPos = positions.get(positions.size() - 1).position;
	}
}
