/*
 * Holds a study's name, about text and picture as plain strings.
 */
package com.renraria.android3.service.objects.downstream.study;

public class StudyInformation {
    public String name;
    public String about;
    public String picture;
}
