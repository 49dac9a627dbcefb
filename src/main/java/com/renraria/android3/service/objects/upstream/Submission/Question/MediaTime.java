package com.renraria.android3.service.objects.upstream.Submission.Question;

import java.io.Serializable;

/**
 * A media state label with a media position and the wall-clock time this record was made.
 */
public class MediaTime implements Serializable {

    public String state;
    public long mediaTimestamp;
    public long timestamp = System.currentTimeMillis();

    public MediaTime() {
    }
}
