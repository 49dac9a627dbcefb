/*
 * Holds two boolean flags, randomize and inclusion, and nothing else.
 */
package com.renraria.android3.service.objects.downstream.survey;

public class QuestionGroupSettings {
    public boolean randomize;
    public boolean inclusion;
}
