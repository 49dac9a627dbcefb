/*
 * Groups time-use column answers; primary always gets a list, secondary only when the flag is
 * true, else it stays null. A null flag throws when unboxed.
 */
package com.renraria.android3.service.objects.upstream.Submission;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TimeUseAnswer implements Serializable {

	public List<TimeUseColumnAnswer> primary = new ArrayList<>();
	public List<TimeUseColumnAnswer> secondary;

	public TimeUseAnswer(Boolean secondary) {
		if (secondary) {
			this.secondary = new ArrayList<>();
		}
	}
}
