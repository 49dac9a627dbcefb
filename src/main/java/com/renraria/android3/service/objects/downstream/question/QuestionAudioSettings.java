/*
 * Serializable settings holder with a single flag, enableRaw, and no logic.
 */
package com.renraria.android3.service.objects.downstream.question;

import java.io.Serializable;

public class QuestionAudioSettings implements Serializable {

  public boolean enableRaw;
}
