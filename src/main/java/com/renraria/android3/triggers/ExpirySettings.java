/*
 * Serializable holder of expiry options: flags for expiring on a response, at expiryTime or when
 * no response arrives, an Action for the response case, and nested groups for survey ids and a
 * counted filter.
 */
package com.renraria.android3.triggers;

import java.io.Serializable;
import java.util.List;

public class ExpirySettings implements Serializable
{
	public boolean expireOnResponse;
	public boolean expireByTime;
	public boolean expireIfNoResponse;
	public String expiryTime;
	public Action onResponseOption;
	public ActivateSurveys activateSurveys;
	@SuppressWarnings("unused") public NoResponseOption noResponseOption;

	static class NoResponseOption
	{
		public String countFilter;
		public int count;
	}

	static class ActivateSurveys {
		public boolean enabled;
		public List<SurveyIdItem> surveyIds;
	}

	static class SurveyIdItem
	{
		public String surveyId;
	}

}
