/*
 * Holds a first and last name as public strings only.
 */
package com.renraria.android3.service.objects.downstream.study;

public class ResearcherInfo {
    public String firstName;
    public String lastName;
}
