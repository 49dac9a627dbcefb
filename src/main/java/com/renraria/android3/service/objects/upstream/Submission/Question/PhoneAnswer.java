package com.renraria.android3.service.objects.upstream.Submission.Question;

import java.io.Serializable;

/**
 * A phone number answer and its extension, both kept as text.
 */
public class PhoneAnswer implements Serializable {

    public String number;
    public String ext;
}
