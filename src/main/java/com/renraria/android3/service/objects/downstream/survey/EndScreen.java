/*
 * Holds an end screen's title, its text and one EndScreenButton.
 */
package com.renraria.android3.service.objects.downstream.survey;

public class EndScreen {
    public EndScreenButton button;
    public String text;
    public String title;
}
