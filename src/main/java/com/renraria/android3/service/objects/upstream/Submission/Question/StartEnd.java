package com.renraria.android3.service.objects.upstream.Submission.Question;

import java.io.Serializable;

/**
 * An interval whose start is stamped when built; end stays 0 until assigned.
 */
public class StartEnd implements Serializable {

    public long start = System.currentTimeMillis();
    public long end;
}
