/*
 * Creation and update times in epoch milliseconds, both set to the same instant when built.
 */
package com.renraria.android3.service.objects.upstream.Submission;

import java.io.Serializable;

public class TimeStamp implements Serializable {

    public long created, updated;

    public TimeStamp() {
        this.created = this.updated = System.currentTimeMillis();
    }

}
