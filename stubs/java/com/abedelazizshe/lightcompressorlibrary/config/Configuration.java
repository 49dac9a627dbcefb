// Stand-in for LightCompressor's Configuration: the encoding settings of a run. There is no codec
// here, so they are kept but do not change the output.
package com.abedelazizshe.lightcompressorlibrary.config;

import com.abedelazizshe.lightcompressorlibrary.VideoQuality;

public class Configuration {

    /**
     * The settings have no getters here, so nothing can read them back, unlike LightCompressor's
     * Configuration, which exposes them as properties.
     */
    private final VideoQuality quality;
    private final boolean isMinBitrateCheckEnabled;
    private final Integer videoBitrate;
    private final boolean disableAudio;
    private final boolean keepOriginalResolution;
    private final Double videoWidth;
    private final Double videoHeight;

    public Configuration(VideoQuality quality, boolean isMinBitrateCheckEnabled, Integer videoBitrate,
                         boolean disableAudio, boolean keepOriginalResolution, Double videoWidth,
                         Double videoHeight) {
        this.quality = quality;
        this.isMinBitrateCheckEnabled = isMinBitrateCheckEnabled;
        this.videoBitrate = videoBitrate;
        this.disableAudio = disableAudio;
        this.keepOriginalResolution = keepOriginalResolution;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }
}
