/*
 * Snapshot of a fired trigger. It is built from a Trigger plus the fire time and an Android
 * Context for localized text, copied field by field, and compared by its identifying fields. The
 * trigger constructor leaves survey details such as name, answer key and question group at their
 * defaults.
 */
package com.renraria.android3.triggers;

import android.annotation.SuppressLint;
import android.content.Context;

import com.renraria.android3.R;
import com.renraria.android3.service.objects.downstream.survey.Survey;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ActiveTrigger
{
	/**
	 * The fire time passed to the constructor, in epoch milliseconds as handed to Date.
	 */
	public long firedTime;
	public long linkedAtTime;
	/**
	 * Wall-clock time at which the trigger constructor ran; copies keep this value.
	 */
	public long activatedTime;
	public String surveyId;
	public String studyId;
	public String triggerId;
	public String name;
	public String geoCoordId;
	public String notificationTitle;
	public String notificationText;
	public boolean silentNotification;
	public boolean isTimeUse;
	public String studyAnswerKey;
	public long surveyUpdated;
	public String questionGroup;
	public String triggeredString;
	public String surveyName;
	public String surveyDescription;
	public boolean isLinkedActiveTrigger;
	public Survey.ActiveSurvey activeNormalSurvey;
	public boolean viewed;
	public String surveyNotificationTitle;
	public String surveyNotificationText;
	public String reminderNotificationTitle;
	public String reminderNotificationText;
	public boolean reminder;

	public ActiveTrigger(Trigger t, long time, Context ctx)
	{
		// The pattern prints, for example, "3:05PM, Jan 07" under an English locale; the AM/PM
		// markers and month names follow the device locale.
		@SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mma, MMM dd", Locale.getDefault());

		this.name = t.name;
		this.firedTime = time;
		this.surveyId = t.surveyId;
		this.studyId = t.studyId;
		this.activatedTime = System.currentTimeMillis();
		this.isTimeUse = t.isTimeUse;
		this.triggerId = t._id;
		this.viewed = false;
		this.isLinkedActiveTrigger = false;

		this.notificationTitle = t.notificationTitle;
		this.notificationText = t.notificationText;
		this.silentNotification = t.silentNotification;
		this.reminderNotificationTitle = t.reminderNotificationTitle;
		this.reminderNotificationText = t.reminderNotificationText;

		// TriggerOngoing instances get the fixed prompted_ongoing string, and all other triggers
		// get prompted_at filled with the formatted fire time.
		if (t instanceof TriggerOngoing) {
			this.triggeredString = ctx.getString(R.string.prompted_ongoing);
		} else {
			this.triggeredString = String.format(ctx.getString(R.string.prompted_at), simpleDateFormat.format(new Date(time)));
		}
	}

	// copy active trigger
	public ActiveTrigger(ActiveTrigger a)
	{
		// activeNormalSurvey and linkedAtTime are not copied, so the copy holds null and 0 for
		// them.
		this.firedTime = a.firedTime;
		this.activatedTime = a.activatedTime;
		this.surveyId = a.surveyId;
		this.studyId = a.studyId;
		this.triggerId = a.triggerId;
		this.name = a.name;
		this.geoCoordId = a.geoCoordId;
		this.silentNotification = a.silentNotification;
		this.notificationTitle = a.notificationTitle;
		this.notificationText = a.notificationText;
		this.reminderNotificationTitle = a.reminderNotificationTitle;
		this.reminderNotificationText = a.reminderNotificationText;
		this.viewed = a.viewed;
		this.isTimeUse = a.isTimeUse;
		this.studyAnswerKey = a.studyAnswerKey;
		this.surveyUpdated = a.surveyUpdated;
		this.questionGroup = a.questionGroup;
		this.surveyName = a.surveyName;
		this.surveyDescription = a.surveyDescription;
		this.surveyNotificationTitle = a.surveyNotificationTitle;
		this.surveyNotificationText = a.surveyNotificationText;
		this.triggeredString = a.triggeredString;
		this.reminder = a.reminder;
		this.isLinkedActiveTrigger = a.isLinkedActiveTrigger;
	}

	public boolean isSameActiveTrigger(ActiveTrigger a)
	{
		// Two objects match when fire time, activation time, study, trigger and survey ids are
		// equal and geoCoordId is equal or both null. viewed, reminder and the notification text
		// are ignored, and a null argument gives false.
		if (a != null && this.firedTime == a.firedTime && this.activatedTime == a.activatedTime && this.studyId.equals(a.studyId) && this.triggerId.equals(a.triggerId) && this.surveyId.equals(a.surveyId) && (this.geoCoordId == null ? a.geoCoordId == null : this.geoCoordId.equals(a.geoCoordId)) ) {
			return true;
		}
		return false;
	}
}
