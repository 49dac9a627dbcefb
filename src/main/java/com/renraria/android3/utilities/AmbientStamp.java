/*
 * Holds one ambient reading, stamped at construction with the current time and the device's UTC
 * offset.
 */
package com.renraria.android3.utilities;

import java.util.List;
import java.util.TimeZone;

public class AmbientStamp {

    public long time;
    public int timeZoneMinutes;
    public double temperature;
    public double light;
    public int accuracy;
    public long age;
    public boolean discontinuous;
    public List<SensorStampSource> sources;

    public AmbientStamp() {
        time = System.currentTimeMillis();
        // getOffset returns milliseconds at this instant, including daylight saving; dividing by
        // 1000 and 60 turns +5:30 into 330.
        timeZoneMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 60;
    }
}
