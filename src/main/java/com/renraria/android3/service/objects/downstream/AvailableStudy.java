/*
 * Data holder for one study record: an id string, created and updated long values, and nested
 * researcher, information, consent form and settings objects, as public fields with no logic.
 */
package com.renraria.android3.service.objects.downstream;

import com.renraria.android3.service.objects.downstream.study.ConsentForm;
import com.renraria.android3.service.objects.downstream.study.ResearcherInfo;
import com.renraria.android3.service.objects.downstream.study.StudyInformation;
import com.renraria.android3.service.objects.downstream.study.StudySettings;

public class AvailableStudy {

    public String _id;

    public long created;
    public long updated;

    public ResearcherInfo researcher;

    public StudyInformation information;

    public ConsentForm consentForm;

    public StudySettings settings;
}
