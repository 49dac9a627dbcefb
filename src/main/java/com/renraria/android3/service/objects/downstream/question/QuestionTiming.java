/*
 * Serializable holder of two long values, toAnswer and toNext, with no logic.
 */
package com.renraria.android3.service.objects.downstream.question;

import java.io.Serializable;

public class QuestionTiming implements Serializable {

  public long toAnswer;
  public long toNext;
}
