/*
 * Holds study id, title, description, image url, consent form, researcher name, incentive fields,
 * and flags for chat, PIN, video, audio and location, plus a viewed marker. The update time is
 * held both as a string and as a long, and the two are set independently. The boolean flags all
 * default to false.
 */
package com.renraria.android3.service.objects.upstream;

import com.renraria.android3.service.objects.downstream.study.ConsentForm;

public class StudyListObject {
    public String studyId;
    public String title;
    public String description;
    public boolean enableChat;
    public String imageUrl;
    public ConsentForm consentForm;
    public String updated;
    public long updatedLong;
    public String researcher;
    public String incentivesEarned;
    public boolean incentivesEnabled;

    public boolean requirePIN;

    public boolean needsVideo;
    public boolean needsAudio;
    public boolean needsLocation;

    public boolean viewed;
}
