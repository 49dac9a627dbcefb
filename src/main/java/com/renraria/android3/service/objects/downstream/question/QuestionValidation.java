package com.renraria.android3.service.objects.downstream.question;

/**
 * Validation pattern and the message shown when it fails.
 */
public class QuestionValidation {

    public String pattern;
    public String message;
}
