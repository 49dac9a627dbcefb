/*
 * Pairs a pinnedQuestion string with a list of Question objects, without methods.
 */
package com.renraria.android3.service.objects.downstream.survey;

import com.renraria.android3.service.objects.downstream.question.Question;

import java.util.List;

public class TimeUseColumn {
    public String pinnedQuestion;
    public List<Question> questions;
}
