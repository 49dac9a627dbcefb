/*
 * Serializable settings for an image slider: a type string, a starting image string, and nested
 * gauge flags with a preset name.
 */
package com.renraria.android3.service.objects.downstream.question;

import java.io.Serializable;

public class ImageSliderSettings implements Serializable {

    public String type;
    public GaugeSettings gaugeSettings;
    public String startingImage;

    public static class GaugeSettings implements Serializable {

        public boolean useRelativeSetting;
        public boolean usePresets;
        public String preset;
    }
}
