/*
 * Serializable holder for a consent form's title, content and researcher id, plus two long fields,
 * updated and dateCreated.
 */
package com.renraria.android3.service.objects.downstream.study;

import java.io.Serializable;

public class ConsentForm implements Serializable {
    public long updated;
    public String researcherId;
    public String title;
    public String content;

    public long dateCreated;
}
