/*
 * Serializable holder of min and max strings plus an ampm flag.
 */
package com.renraria.android3.service.objects.downstream.question;

import java.io.Serializable;

public class QuestionDateTimeRange implements Serializable {

  public String min;
  public String max;
  public boolean ampm;
}
