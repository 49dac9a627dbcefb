/*
 * Serializable slider display settings: an orientation string, nested label visibility flags,
 * preview prefix, postfix and style strings, tick visibility flags, and center and starting tick
 * label texts. It holds only data, with no logic.
 */
package com.renraria.android3.service.objects.downstream.question;

import java.io.Serializable;

public class SliderSettings implements Serializable {

  public String orientation;

  public LabelSettings labels;
  public PreviewSettings preview;

  public static class LabelSettings implements Serializable {

    public boolean hideMinValue;
    public boolean hideMaxValue;
    public boolean center;
    public boolean above;
    public boolean below;
  }

  public static class PreviewSettings implements Serializable {

    public String prefixLabel;
    public String postfixLabel;
    public String style;
  }

  public boolean hideMajorTicks;
  public boolean showMinorTicks;
  public boolean showCenterLabel;
  public String centerLabelText;
  public String startingTickLabel;
}
