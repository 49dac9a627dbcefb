/*
 * Serializable set of color strings plus nested cover and survey property objects, both also
 * Serializable, so the whole theme can be serialized.
 */
package com.renraria.android3.service.objects.downstream.study;

import java.io.Serializable;

public class StudyTheme implements Serializable {
    public String bgcolor;
    public String themeColor;
    public String titleTextColor;
    public String textColor;
    public CoverProperties cover;
    public SurveyProperties survey;
}
