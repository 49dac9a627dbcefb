/*
 * Maps a question id to per-choice numbers; Formula indexes choices by the answer's number.
 */
package com.renraria.android3.service.objects.downstream.question;

import java.io.Serializable;

public class QuestionValue implements Serializable {

    public String questionId;
    public Double[] choices;
}
