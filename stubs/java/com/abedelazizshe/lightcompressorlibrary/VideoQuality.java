// Stand-in for LightCompressor's VideoQuality: the wanted output quality (no codec here, so it
// does not change the output).
package com.abedelazizshe.lightcompressorlibrary;

public enum VideoQuality {
    /**
     * Only MEDIUM exists here; LightCompressor also has VERY_HIGH, HIGH, LOW and VERY_LOW.
     */
    MEDIUM
}
