/*
 * Holds a study id and a survey id as two public strings.
 */
package com.renraria.android3.service.objects.downstream.survey;

public class EndScreenButtonLink {
    public String studyId, surveyId;
}
