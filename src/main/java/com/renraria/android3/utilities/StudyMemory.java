package com.renraria.android3.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.renraria.android3.R;
import com.renraria.android3.service.objects.downstream.AvailableStudy;
import com.renraria.android3.service.objects.downstream.question.Question;
import com.renraria.android3.service.objects.downstream.question.display.conditions.DisplayCondition;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.service.objects.downstream.survey.Survey;
import com.renraria.android3.service.objects.downstream.survey.TimeUseSurvey;
import com.renraria.android3.service.objects.upstream.BackgroundEvent;
import com.renraria.android3.service.objects.upstream.StudyListObject;
import com.renraria.android3.service.objects.upstream.Submission.SurveyAnswer;
import com.renraria.android3.triggers.Action;
import com.renraria.android3.triggers.ActiveTrigger;
import com.renraria.android3.triggers.Trigger;
import com.renraria.android3.triggers.TriggerGeofence;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Memory class responsible for storing active and available studies, cached responses, and updating
 * and sorting each of these separate data structures.
 */
public class StudyMemory {

    private static final String TAG = StudyMemory.class.getSimpleName();
    private static StudyMemory singletonInstance = null;

    private static final String MY_STUDIES = "myStudiesKey";
    private static final String MY_STUDIES_KEY = "myRememberedStudies";

    private static final String AVAIL_STUDIES = "availStudiesKey";
    private static final String AVAIL_STUDIES_KEY = "availRememberedStudies";

    private static final String MY_FULL_STUDIES = "myFullStudiesKey";
    private static final String MY_FULL_STUDIES_KEY = "fullRememberedStudies";

    private static final String CACHED_RESPONSES = "cachedAnswers";
    private static final String CACHED_RESPONSES_KEY = "cachedAnswersKey";

    private List<StudyListObject> myStudies;
    private List<StudyListObject> availStudies;
    private List<Study> myFullStudies;
    private final List<SurveyAnswer> cachedResponses;

    private final String updatedBlank, never;
    private final SimpleDateFormat dateFormat;
    private final Comparator<StudyListObject> dateSort;
    private final Gson gson;
    private final ObjectMapper objectMapper;
    private final TriggerMemory triggerMemory;

    private final ObjectReader myFullStudiesReader, myStudiesReader, availStudiesReader;
    private final ObjectWriter myFullStudiesWriter, myStudiesWriter, availStudiesWriter;

    private final SharedPreferences qGroupSharedPrefs;
    private final SharedPreferences.Editor myStudiesEditor, availStudiesEditor, myFullStudiesEditor, cachedResponsesEditor;

    public static StudyMemory getInstance(Context ctx) {
        // Lazy creation with no locking. The first caller's Context supplies the resources and
        // preferences from then on.
        if (singletonInstance == null) {
            singletonInstance = new StudyMemory(ctx);
        }
        return singletonInstance;
    }


    private StudyMemory(Context ctx) {
        Resources resources = ctx.getResources();
        updatedBlank = resources.getString(R.string.text_last_updated);

        gson = new GsonBuilder()
                .registerTypeAdapterFactory(DisplayCondition.getTypeAdapter())
                .registerTypeAdapterFactory(Trigger.getTypeAdapter())
                .registerTypeAdapterFactory(Action.getTypeAdapter())
                .create();

        never = resources.getString(R.string.text_time_never);
        triggerMemory = TriggerMemory.getInstance(ctx);

        SharedPreferences myStudiesShared = ctx.getSharedPreferences(MY_STUDIES, Context.MODE_PRIVATE);
        SharedPreferences availStudiesShared = ctx.getSharedPreferences(AVAIL_STUDIES, Context.MODE_PRIVATE);
        SharedPreferences myFullStudiesShared = ctx.getSharedPreferences(MY_FULL_STUDIES, Context.MODE_PRIVATE);
        SharedPreferences cachedResponsesShared = ctx.getSharedPreferences(CACHED_RESPONSES, Context.MODE_PRIVATE);

        // Stores question-group inclusion entries keyed by survey ID. removeDeadQGroupEntries
        // prunes this store after each joined-study update.
        qGroupSharedPrefs = ctx.getSharedPreferences("qGroupInclusion", Context.MODE_PRIVATE);

        myStudiesEditor = myStudiesShared.edit();
        availStudiesEditor = availStudiesShared.edit();
        myFullStudiesEditor = myFullStudiesShared.edit();
        cachedResponsesEditor = cachedResponsesShared.edit();

        objectMapper = new ObjectMapper();
        // Unknown JSON fields are ignored, so stored strings containing extra properties still
        // load into these classes.
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

        myFullStudiesWriter = objectMapper.writerFor(new TypeReference<List<Study>>(){});
        myFullStudiesReader = objectMapper.readerFor(new TypeReference<List<Study>>(){});

        myStudiesWriter = objectMapper.writerFor(new TypeReference<List<StudyListObject>>(){});
        myStudiesReader = objectMapper.readerFor(new TypeReference<List<StudyListObject>>(){});

        availStudiesWriter = objectMapper.writerFor(new TypeReference<List<StudyListObject>>(){});
        availStudiesReader = objectMapper.readerFor(new TypeReference<List<StudyListObject>>(){});

        String myStudiesString = myStudiesShared.getString(MY_STUDIES_KEY, "");

        // A stored empty string means nothing is saved yet and gives an empty list. A parse
        // failure is only printed, which leaves the field null. That is why getMyFullStudies and
        // getFullStudyById guard against null.
        if (myStudiesString != null && !myStudiesString.equals("")) {
            try {
                myStudies = myStudiesReader.readValue(myStudiesString);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            myStudies = new ArrayList<>();
        }

        String availStudiesString = availStudiesShared.getString(AVAIL_STUDIES_KEY, "");

        if (availStudiesString != null && !availStudiesString.equals("")) {
            try {
                availStudies = availStudiesReader.readValue(availStudiesString);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            availStudies = new ArrayList<>();
        }

        String myFullStudiesString = myFullStudiesShared.getString(MY_FULL_STUDIES_KEY, "");

        if (myFullStudiesString != null && !myFullStudiesString.equals("")) {
            try {
                myFullStudies = myFullStudiesReader.readValue(myFullStudiesString);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            myFullStudies = new ArrayList<>();
        }

        String cachedResponsesString = cachedResponsesShared.getString(CACHED_RESPONSES_KEY, "");

        if (cachedResponsesString != null && !cachedResponsesString.equals("")) {
            Type type = new TypeToken<List<SurveyAnswer>>(){}.getType();
            // Cached answers are read with Gson, not Jackson, so they go through the type adapters
            // registered above for conditions, triggers and actions.
            cachedResponses = gson.fromJson(cachedResponsesString, type);
        } else {
            cachedResponses = new ArrayList<>();
        }

        dateFormat = new SimpleDateFormat("EEE, d MMM yyyy");

        // Orders newest first: a positive result puts o1 after o2, so a larger updatedLong sorts
        // earlier. When the two values are within 900 of each other they count as a tie, and the
        // tie is broken by each full study's own updated value. If either full study is missing,
        // the pair compares equal.
        dateSort = (o1, o2) -> {
            long diff = o2.updatedLong - o1.updatedLong;

            // The tie window is 900 in the units of updatedLong, and it applies to every list
            // sorted with this comparator.
            if (Math.abs(diff) <= 900) {
                if (getFullStudyById(o1.studyId) != null && getFullStudyById(o2.studyId) != null) {
                    long update1 = getFullStudyById(o1.studyId).updated;
                    long update2 = getFullStudyById(o2.studyId).updated;

                    diff = update2 - update1;
                } else {
                    diff = 0;
                }
            }

            // Only the sign of diff is returned, never the difference itself, so a large gap
            // between two long values cannot wrap when it is narrowed to an int. For example, 5000
            // minus 1000 gives 1, and 1000 minus 1000 gives 0.
            return diff > 0 ? 1 : diff == 0 ? 0 : -1;
        };

    }

    /**
     * Remove all cached responses from memory
     */
    public void clearCachedResponses() {
        cachedResponses.clear();
        // An empty string is what the constructor treats as "no cached answers".
        cachedResponsesEditor.putString(CACHED_RESPONSES_KEY, "").apply();
    }

    /**
     * Getter for myStudies
     * @return myStudies
     */
    public List<StudyListObject> getMyStudies() { return myStudies; }

    /**
     * Getter for availStudies
     * @return availStudies
     */
    public List<StudyListObject> getAvailStudies() { return availStudies; }

    /**
     * Getter for myFullStudies
     * @return myFullStudies
     */
    public List<Study> getMyFullStudies() {
        if (myFullStudies == null) {
            myFullStudies = new ArrayList<>();
        }

        return myFullStudies;
    }

    /**
     * Return a StudyListObject for the matching Available Study
     * @param id The ID for the StudyListObject to be returned
     * @return StudyListObject for the Available StudyId
     */
    public StudyListObject getAvailStudyById(String id) {
        for (StudyListObject listObject : availStudies) {
            if (listObject.studyId.equals(id)) {
                return listObject;
            }
        }

        return null;
    }

    /**
     * Return a StudyListObject for the matching joined Study
     * @param id The ID for the StudyListObject to be returned
     * @return StudyListObject for the joined StudyId
     */
    public StudyListObject getMyStudyById(String id) {

        for (StudyListObject listObject : myStudies) {
            if (listObject.studyId.equals(id)) {
                return listObject;
            }
        }

        return null;
    }

    /**
     * Return a Study for the matching studyId
     * @param id The ID for the Study to be returned
     * @return Study for the StudyId
     */
    public Study getFullStudyById(String id) {
        if (myFullStudies != null) {
            for (Study study : myFullStudies) {
                if (study._id.equals(id)) {
                    return study;
                }
            }
        }

        return null;
    }

    /**
     * Clear all cached data from memory
     */
    public void clear() {
        myStudies.clear();
        availStudies.clear();
        saveMyStudies();
        saveAvailStudies();
        clearCachedResponses();

        if (myFullStudies != null) {
            myFullStudies.clear();
        }

        // Clears the whole full-studies preference file rather than writing an empty list. On the
        // next load, the missing key gives an empty list.
        myFullStudiesEditor.clear().apply();
    }

    /**
     * Delete a joined Study from memory. All error handling is done prior to the call of this
     * method to ensure that the target Study exists
     * @param toDelete StudyListObject of the Study that will be removed from memory
     */
    public void deleteMyStudy(StudyListObject toDelete) {
        // Marked as viewed before it moves back to the available list, so a left study does not
        // show up there as new.
        toDelete.viewed = true;

        ListIterator<Study> fullStudyIterator = myFullStudies.listIterator();

        while (fullStudyIterator.hasNext()) {
            Study current = fullStudyIterator.next();

            // Removes only the first full study with a matching ID. The list entry itself is
            // removed by equality through myStudies.remove.
            if (current._id.equals(toDelete.studyId)) {
                fullStudyIterator.remove();
                break;
            }
        }

        saveLocalStudies(myFullStudies);

        myStudies.remove(toDelete);
        saveMyStudies();

        // The study object that was left is added back unchanged, and the list is re-sorted by its
        // existing updatedLong.
        availStudies.add(toDelete);
        Collections.sort(availStudies, dateSort);
        saveAvailStudies();
    }

    /**
     * Delete an available Study from memory.
     * @param toDelete StudyListObject of the Study that will be removed from memory
     */
    private void deleteAvailStudy(StudyListObject toDelete) {
        availStudies.remove(toDelete);
        saveAvailStudies();

        // Moving a study from available to joined: the same object is added to myStudies and
        // sorted by its current updatedLong.
        myStudies.add(toDelete);
        Collections.sort(myStudies, dateSort);
        saveMyStudies();

    }

    /**
     * Write the myStudies list as a Json String to {@link SharedPreferences} for storage.
     */
    private void saveMyStudies() {

        try {
            String myStudiesString;

            myStudiesString = myStudiesWriter.writeValueAsString(myStudies);

            myStudiesEditor.putString(MY_STUDIES_KEY, myStudiesString);
            myStudiesEditor.apply();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Add the {@link SurveyAnswer} to the end of cachedResponses for later logging to the server.
     * The cachedResponse list is then saved to SharedPreferences.
     * @param cached {@link SurveyAnswer} response to cache to this list.
     */
    public void cacheAnswer(SurveyAnswer cached) {
        cachedResponses.add(cached);
        String responseString =  gson.toJson(cachedResponses);
        // commit writes synchronously, unlike the apply calls used for the study lists. This way
        // the cached answers are on disk before the method returns.
        cachedResponsesEditor.putString(CACHED_RESPONSES_KEY, responseString).commit();
    }

    /**
     * Remove a single response answer from the responses and updated SharedPreferences.
     * @param cached {@link SurveyAnswer} to be removed
     */
    public void removeSingleCachedAnswer(SurveyAnswer cached) {
        // Removal relies on SurveyAnswer equality. If there is no match, the list is unchanged but
        // is still rewritten.
        cachedResponses.remove(cached);
        String responseString =  gson.toJson(cachedResponses);
        cachedResponsesEditor.putString(CACHED_RESPONSES_KEY, responseString).commit();
    }

    /**
     * Getter for cachedReponses
     * @return cachedResponses
     */
    public List<SurveyAnswer> getCachedResponses() { return cachedResponses;}

    /**
     * Write the availStudies list as a Json String to {@link SharedPreferences} for storage.
     */
    private void saveAvailStudies() {

        try {
            String availStudiesString;

            availStudiesString = availStudiesWriter.writeValueAsString(availStudies);

            availStudiesEditor.putString(AVAIL_STUDIES_KEY, availStudiesString);
            availStudiesEditor.apply();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Log an incremented study version number (if it has occurred) to the logger.
     * @param newObject Representation of the new Study with the incremented version number
     * @param ctx Context of the parent state to handle resources correctly
     */
    private void logStudyVersionIncremented(StudyListObject newObject, Context ctx) {
        ActionTracker tracker = ActionTracker.getInstance(ctx);
        BackgroundEvent event = new BackgroundEvent();
        event.action = "study_version_increased";

        // The event is stamped with the new version's sort key. This is the value of updatedLong
        // at the time of the call.
        event.forTime = newObject.updatedLong;
        tracker.logEvent(event);

        tracker.logDeviceSnapshot();
    }

    /**
     * Update the list of Joined Studies from the list of {@link Study} objects received from the server
     * @param downStudies List of Studies from backend service
     * @param ctx Context of the parent state to handle resources correctly
     * @return updated myStudies list
     */
    public List<StudyListObject> updateLocalMyStudies(List<Study> downStudies, Context ctx) {
        if (myStudies == null) {
            myStudies = new ArrayList<>();
        }

        // A snapshot taken before clearing, so each rebuilt entry can be matched with its previous
        // version to detect a version increase.
        List<StudyListObject> before = new ArrayList<>(myStudies);
        myStudies.clear();

        Set<String> newSurveyIds = new HashSet<>();

        for (Study downStudy : downStudies) {
            StudyListObject listObject = new StudyListObject();
            listObject.title = downStudy.information.name;
            listObject.description = downStudy.information.about;
            listObject.imageUrl = downStudy.information.picture;
            listObject.studyId = downStudy._id;
            listObject.researcher = downStudy.researcher.firstName + " " + downStudy.researcher.lastName;
            listObject.updatedLong = downStudy.updated;

            if (downStudy.settings != null && downStudy.consentForm != null) {
                listObject.consentForm = downStudy.consentForm;
            } else {
                listObject.consentForm = null;
            }

            if (downStudy.settings != null && downStudy.settings.enableChat != null) {
                listObject.enableChat = downStudy.settings.enableChat;
            }



            // updatedBlank is a format string resource with a single placeholder. It is filled
            // with "never" when the timestamp is 0, and otherwise with a date such as "Mon, 3 Jun
            // 2024".
            listObject.updated = String.format(
                    updatedBlank,
                    downStudy.updated == 0 ? never : dateFormat.format(downStudy.updated)
            );

            setRequirements(listObject, downStudy);

            for (Survey activeSurvey : downStudy.blocks) {
                newSurveyIds.add(activeSurvey._id);
            }

            if (downStudy.timeUseSurveys != null) {
                for (TimeUseSurvey timeUseSurvey : downStudy.timeUseSurveys) {
                    newSurveyIds.add(timeUseSurvey._id);
                }
            }

            myStudies.add(listObject);

            StudyListObject oldVersion = null;

            // find the previous version of this study, if any
            for (StudyListObject t : before) {
                if (t.studyId.equals(downStudy._id)) {
                    oldVersion = t;
                    break;
                }
            }

            // check if both objects exist
            if (oldVersion != null && listObject.updatedLong > oldVersion.updatedLong) {
                logStudyVersionIncremented(listObject, ctx);
            }

        }

        // The list from the server becomes the stored full-study list directly. It has to be in
        // place before sortByRecentlyPrompted, which looks up each study's updated value through
        // getFullStudyById.
        myFullStudies = downStudies;
        // newSurveyIds covers blocks and time-use surveys across all downloaded studies.
        // Question-group entries for any survey missing from this download are dropped.
        removeDeadQGroupEntries(newSurveyIds);
        sortByRecentlyPrompted();
        saveLocalStudies(downStudies);
        saveMyStudies();

        return myStudies;
    }

    /**
     * Check if a list of triggers has at least one geofence available.
     * @param triggers list of triggers for the study
     * @return Boolean to identify if (true) or not (false) a trigger has a geofence.
     */
    private boolean checkForLocation(List<Trigger> triggers) {
        // Only geofence triggers with at least one coordinate count. A geofence with a null or
        // empty coordinate list does not require location.
        for (Trigger trigger : triggers) {
            if (trigger instanceof TriggerGeofence) {
                if (((TriggerGeofence) trigger).geofence.coords != null
                        && ((TriggerGeofence) trigger).geofence.coords.size() > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Check for an audio question in the question list
     * @param questions New List of {@link Question} to be added to the study
     * @return Boolean to identify if (true) or not (false) an audio question exists in the list
     */
    private boolean checkForAudio(List<Question> questions) {
        for (Question current : questions) {
            if (current.type == Question.QuestionType.AUDIO) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check for a video question in the question list
     * @param questions New List of {@link Question} to be added to the study
     * @return Boolean to identify if (true) or not (false) an video question exists in the list
     */
    private boolean checkForVideo(List<Question> questions) {
        for (Question current : questions) {
            if (current.type == Question.QuestionType.VIDEO) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sort the study list by the most recent trigger fired time long
     */
    public void sortByRecentlyPrompted() {
        if (myStudies == null) {
            return;
        }

        ListIterator<StudyListObject> iterator = myStudies.listIterator();

        while (iterator.hasNext()) {
            StudyListObject current = iterator.next();

            // Sort keys are rebuilt from myFullStudies, so callers have to replace or add the full
            // study before calling this. Otherwise a new study keeps its previous updatedLong.
            if (getFullStudyById(current.studyId) != null) {
                current.updatedLong = getFullStudyById(current.studyId).updated;

                long secondsLong = setSortingValue(current.studyId);
                if (secondsLong != 0) {
                    // A study with an active trigger uses its latest fired time times ten as its
                    // sort key. Studies without one keep the full study's updated value. Because
                    // of the 900 tie window in dateSort, a fired time of 100 (key 1000) ties with
                    // another study whose key is 1800.
                    current.updatedLong = secondsLong * 10;
                }
            }
        }

        Collections.sort(myStudies, dateSort);
    }

    /**
     * Return the max Value of all triggers for a Study (set the sorting value for recently prompted).
     * The Triggers go back in time, so greater is more recent.
     * @param studyId String ID identifier for the study
     * @return long value of the max trigger firing time
     */
    private long setSortingValue(String studyId) {

        List<ActiveTrigger> studyTriggers = triggerMemory.activeTriggerMap.get(studyId);
        // Starts from the first entry, so a null in slot 0 returns 0, meaning "no trigger", even
        // if later entries have fired times. Nulls after slot 0 are skipped.
        if (studyTriggers != null && !studyTriggers.isEmpty() && studyTriggers.get(0) != null){
            long firedTime = studyTriggers.get(0).firedTime;
            for (int i = 1; i < studyTriggers.size(); i++ ) {
                if (studyTriggers.get(i) != null && studyTriggers.get(i).firedTime > firedTime) {
                    firedTime = studyTriggers.get(i).firedTime;
                }
            }

            return firedTime;
        }

        return 0;
    }

    /**
     * Update the qGroup SharedPreferences to remove any question groups that no longer exist in the studies
     * that have been downloaded from the server.
     * @param surveyIds Set of surveyIds for surveys that are current (and should be in the q_Group_Pref)
     */
    private void removeDeadQGroupEntries(Set<String> surveyIds) {
        Map<String, ?> qGroups = qGroupSharedPrefs.getAll();

        for (Map.Entry<String, ?> entry : qGroups.entrySet()) {
            String key = entry.getKey();

            // Keys are read as "<surveyId>_<rest>". A key with no underscore uses the whole key as
            // the survey ID, so it is kept only if a current survey has exactly that ID.
            String surveyId = key.split("_")[0];

            if (!surveyIds.contains(surveyId)) {
                // Each removal is applied through a fresh editor while iterating. This is possible
                // because getAll returns a map separate from the stored preferences.
                qGroupSharedPrefs.edit().remove(key).apply();
            }
        }
    }

    /**
     * Add a new {@link AvailableStudy} to the available study list
     * @param newStudy {@link AvailableStudy} to be added to the availStudies list
     */
    public void addAvailableStudy(AvailableStudy newStudy) {
        StudyListObject listObject = new StudyListObject();
        listObject.title = newStudy.information.name;
        listObject.description = newStudy.information.about;
        listObject.imageUrl = newStudy.information.picture;
        listObject.studyId = newStudy._id;
        listObject.researcher = newStudy.researcher.firstName + " " + newStudy.researcher.lastName;
        listObject.consentForm = newStudy.consentForm;
        listObject.updatedLong = newStudy.updated;
        if (newStudy.settings != null && newStudy.settings.requirePIN != null) {
            listObject.requirePIN = newStudy.settings.requirePIN;
        }

        listObject.updated = String.format(
                updatedBlank,
                newStudy.updated == 0 ? never :  dateFormat.format(newStudy.updated)
        );

        listObject.viewed = false;

        availStudies.add(listObject);
        Collections.sort(availStudies, dateSort);
        saveAvailStudies();
    }

    /**
     * Update the full list of available studies from a set of newly provided/retrieved
     * {@link AvailableStudy} objects
     * @param downAvail List of {@link AvailableStudy} objects from the backend
     * @return updated List of available studies
     */
    public List<StudyListObject> updateLocalAvailStudies(List<AvailableStudy> downAvail) {
        List<StudyListObject> updatedAvailList = new ArrayList<>();

        for (AvailableStudy availStudy : downAvail) {
            StudyListObject listObject = new StudyListObject();
            listObject.title = availStudy.information.name;
            listObject.description = availStudy.information.about;
            listObject.imageUrl = availStudy.information.picture;
            listObject.studyId = availStudy._id;
            listObject.researcher = availStudy.researcher.firstName + " " + availStudy.researcher.lastName;
            listObject.consentForm = availStudy.consentForm;
            listObject.updatedLong = availStudy.updated;
            if (availStudy.settings != null && availStudy.settings.requirePIN != null) {
                listObject.requirePIN = availStudy.settings.requirePIN;
            }

            if (availStudy.settings != null && availStudy.settings.enableChat != null) {
                listObject.enableChat = availStudy.settings.enableChat;
            } else {
                listObject.enableChat = false;
            }

            listObject.updated = String.format(
                    updatedBlank,
                    availStudy.updated == 0 ? never : dateFormat.format(availStudy.updated)
            );

            // Carries the viewed flag over from the previous available list by study ID. New
            // studies keep the default value.
            for (StudyListObject oldAvailable : availStudies) {
                if (oldAvailable.studyId.equals(listObject.studyId)) {
                    listObject.viewed = oldAvailable.viewed;
                }
            }

            updatedAvailList.add(listObject);
        }

        // Replaces the list outright, so available studies missing from the download are dropped.
        availStudies = updatedAvailList;
        Collections.sort(availStudies, dateSort);
        saveAvailStudies();


        return availStudies;
    }

    /**
     * Write the list of {@link Study} objects to a Json String to the {@link SharedPreferences}
     * @param downStudies List of Studies downloaded from the backend service
     */
    private void saveLocalStudies(List<Study> downStudies) {
        try {
            String studiesString = myFullStudiesWriter.writeValueAsString(downStudies);

            myFullStudiesEditor.putString(MY_FULL_STUDIES_KEY, studiesString);
            myFullStudiesEditor.apply();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Add a full study to the myFullStudies list in local memory. Remove the study from the available
     * list.
     * @param fullStudy Study object to be added to myFullStudies.
     * @param studyObject StudyListObject to be deleted from the availStudies list
     */
    public void addFullStudy(Study fullStudy, StudyListObject studyObject) {
        // The full study is added and written out before the list object moves. If serialization
        // fails, it is still in memory but does not move out of the available list.
        myFullStudies.add(fullStudy);

        try {
            String studiesString = myFullStudiesWriter.writeValueAsString(myFullStudies);

            myFullStudiesEditor.putString(MY_FULL_STUDIES_KEY, studiesString);
            myFullStudiesEditor.apply();
            // Runs only after the full-study string has been built, so the move is skipped if
            // writing throws.
            deleteAvailStudy(studyObject);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }


    /**
     * The PIN, incentive and media/location requirements of a study's list entry, from the study.
     */
    private void setRequirements(StudyListObject listObject, Study downStudy) {
        if (downStudy.settings != null && downStudy.settings.requirePIN != null) {
            listObject.requirePIN = downStudy.settings.requirePIN;
        }

        if (downStudy.incentives != null && downStudy.incentives.enabled) {
            listObject.incentivesEnabled = true;
            listObject.incentivesEarned = String.valueOf(downStudy.incentives.earned);
        } else {
            listObject.incentivesEnabled = false;
        }

        listObject.needsAudio = false;
        listObject.needsVideo = false;
        listObject.needsLocation = false;

        // Any passive-tracking trigger at all sets the location requirement, even before
        // survey geofences are checked.
        if (downStudy.passiveTracking != null && downStudy.passiveTracking.triggers != null
                && downStudy.passiveTracking.triggers.size() > 0) {
            listObject.needsLocation = true;
        }

        // Each flag is checked only while it is still false, so once any survey sets it, it
        // stays true for the study.
        for (Survey activeSurvey : downStudy.blocks) {
            if (!listObject.needsAudio) listObject.needsAudio = checkForAudio(activeSurvey.questions);
            if (!listObject.needsVideo) listObject.needsVideo = checkForVideo(activeSurvey.questions);

            if (!listObject.needsLocation) {
                listObject.needsLocation = checkForLocation(activeSurvey.triggers);
            }
        }

        if (downStudy.timeUseSurveys != null) {
            for (TimeUseSurvey timeUseSurvey : downStudy.timeUseSurveys) {
                // Both the primary and secondary question lists are checked, so either one
                // needing audio or video is enough to set the flag.
                if (!listObject.needsAudio) listObject.needsAudio = checkForAudio(timeUseSurvey.primary.questions);
                if (!listObject.needsAudio) listObject.needsAudio = checkForAudio(timeUseSurvey.secondary.questions);

                if (!listObject.needsVideo) listObject.needsVideo = checkForVideo(timeUseSurvey.primary.questions);
                if (!listObject.needsVideo) listObject.needsVideo = checkForVideo(timeUseSurvey.secondary.questions);

                if (!listObject.needsLocation) listObject.needsLocation = checkForLocation(timeUseSurvey.triggers);
            }
        }
    }

    /**
     * Save a full study, replacing any existing version of it and its study list object, then
     * re-sort and store the lists.
     * @param fullStudy Study object to be saved
     * @param ctx Context of the parent state to handle resources correctly
     */
    public void saveFullStudy(Study fullStudy, Context ctx) {
        ListIterator<Study> iterator = myFullStudies.listIterator();

        // remove version of Study if it exists
        while (iterator.hasNext()) {
            Study current = iterator.next();

            // Removes every full study with this ID, not just the first one.
            if (current._id.equals(fullStudy._id)) {
                iterator.remove();
            }
        }

        StudyListObject oldVersion = null;
        ListIterator<StudyListObject> studyObjectIterator = myStudies.listIterator();

        // this could technically be combined with the first loop
        while (studyObjectIterator.hasNext()) {
            StudyListObject studyObject = studyObjectIterator.next();

            // Every list entry with this ID is removed. The last one seen becomes oldVersion for
            // the version comparison.
            if (studyObject.studyId.equals(fullStudy._id)) {
                studyObjectIterator.remove();
                oldVersion = studyObject;
            }
        }

        StudyListObject newVersion = new StudyListObject();
        newVersion.title = fullStudy.information.name;
        newVersion.description = fullStudy.information.about;
        newVersion.imageUrl = fullStudy.information.picture;
        newVersion.studyId = fullStudy._id;
        newVersion.researcher = fullStudy.researcher.firstName + " " + fullStudy.researcher.lastName;

        // When settings is null, consentForm and enableChat are left at their defaults, even if
        // the study has a consent form.
        if (fullStudy.settings != null) {
            if (fullStudy.consentForm != null) {
                newVersion.consentForm = fullStudy.consentForm;
            } else {
                newVersion.consentForm = null;
            }

            newVersion.enableChat = fullStudy.settings.enableChat != null && fullStudy.settings.enableChat;
        }

        setRequirements(newVersion, fullStudy);

        newVersion.updatedLong = fullStudy.updated;

        newVersion.updated = String.format(
                updatedBlank,
                fullStudy.updated == 0 ? never :  dateFormat.format(fullStudy.updated)
        );

        // check if both objects exist
        if (oldVersion != null && newVersion.updatedLong > oldVersion.updatedLong) {
            logStudyVersionIncremented(newVersion, ctx);
        }

        myStudies.add(newVersion);
        myFullStudies.add(fullStudy);
        // Runs after both lists hold the new study, because the sort keys are looked up from
        // myFullStudies. It overwrites the updatedLong set above.
        sortByRecentlyPrompted();

        try {
            String studiesString = myFullStudiesWriter.writeValueAsString(myFullStudies);

            myFullStudiesEditor.putString(MY_FULL_STUDIES_KEY, studiesString);
            myFullStudiesEditor.apply();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        saveMyStudies();
    }

}
