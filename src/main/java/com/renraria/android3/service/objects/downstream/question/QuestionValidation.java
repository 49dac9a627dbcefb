/*
 * Serializable holder of a pattern string and its paired message text.
 */
package com.renraria.android3.service.objects.downstream.question;

import java.io.Serializable;

public class QuestionValidation implements Serializable {

    public String pattern;
    public String message;
}
