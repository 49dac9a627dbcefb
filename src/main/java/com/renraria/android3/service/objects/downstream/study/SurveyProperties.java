/*
 * Serializable trio of color strings for title, date and background, without methods.
 */
package com.renraria.android3.service.objects.downstream.study;

import java.io.Serializable;

public class SurveyProperties implements Serializable {
    public String titleColor;
    public String dateColor;
    public String bgcolor;
}
