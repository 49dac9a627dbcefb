/*
 * Holds button text, an action string, a url and an EndScreenButtonLink object.
 */
package com.renraria.android3.service.objects.downstream.survey;

public class EndScreenButton {
    public String text;
    public String action; // like "url" or "link"
    public String url;

    public EndScreenButtonLink link;
}
