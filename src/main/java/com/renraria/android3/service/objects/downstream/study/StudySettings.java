/*
 * Holds notification strings and two boxed Boolean flags, which may be null rather than false.
 */
package com.renraria.android3.service.objects.downstream.study;

public class StudySettings {
    public Boolean requirePIN;
    public Boolean enableChat;
    public String notificationTitle;
    public String notificationText;
}
