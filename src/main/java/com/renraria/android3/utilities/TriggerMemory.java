/*
 * Caches trigger definitions by id, and a list of active triggers for each study id, in memory.
 * Both are loaded once from SharedPreferences when the single instance is built, and are written
 * back as Gson JSON only by saveChanges. Callers change the maps through the add, remove and
 * update methods, or directly through the public fields, and must then call saveChanges to
 * persist; clear is the only mutator that saves by itself. updateAllTriggers prunes stale active
 * triggers, cancels their notifications through TriggerNotificationManager, and then swaps in the
 * new trigger map. No method synchronizes access to the maps.
 */
package com.renraria.android3.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.renraria.android3.service.objects.downstream.question.display.conditions.DisplayCondition;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.service.objects.downstream.survey.Survey;
import com.renraria.android3.triggers.Action;
import com.renraria.android3.triggers.ActiveTrigger;
import com.renraria.android3.triggers.Trigger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class TriggerMemory {

    /**
     * Name of the private preferences file; the next two constants are the keys for the trigger
     * map JSON and the active trigger map JSON inside it.
     */
    private static final String TRIGGER_PREFS_KEY = "MWallTriggerMemoryKey";
    private static final String ALL_TRIGGERS_KEY = "MWallTriggersKey";
    private static final String ACTIVE_TRIGGERS_KEY = "MWActiveTriggersMapKey";

    /**
     * Maps a study id to the active triggers for that study. It is public, so code outside this
     * class can change it without going through the duplicate checks below.
     */
    public HashMap<String, List<ActiveTrigger>> activeTriggerMap;
    private static TriggerMemory singletonInstance;

    /**
     * Lazily creates the one instance on the first call; the context passed on later calls is
     * ignored.
     */
    public static TriggerMemory getInstance(Context context) {
        if (singletonInstance == null){
            singletonInstance = new TriggerMemory(context);
        }
        return singletonInstance;
    }

        /*
    GSON SETUP    GSON SETUP    GSON SETUP    GSON SETUP
     */

    private final Gson gson = new GsonBuilder().
            registerTypeAdapterFactory(DisplayCondition.getTypeAdapter()).
            registerTypeAdapterFactory(Trigger.getTypeAdapter()).
            registerTypeAdapterFactory(Action.getTypeAdapter()).
            create();

        /*
    CONSTRUCTOR
     */

    private TriggerMemory(Context context) {
        // Field initializers run before this body, so gson and its registered adapters are ready
        // when the stored JSON is parsed below.
        SharedPreferences prefs = context.getSharedPreferences(TRIGGER_PREFS_KEY, Context.MODE_PRIVATE);
        String allTriggersJSON = prefs.getString(ALL_TRIGGERS_KEY, null);
        // Starts as an empty map when nothing has been saved yet; stored entries are copied into
        // it.
        allTriggers = new HashMap<>();
        if (allTriggersJSON != null) {
            Type type = new TypeToken<TriggerHolder>() {
            }.getType();
            TriggerHolder holder = gson.fromJson(allTriggersJSON, type);
            allTriggers.putAll(holder.triggers);
        }
        String activeTriggerMapJSON = prefs.getString(ACTIVE_TRIGGERS_KEY, null);
        if (activeTriggerMapJSON != null) {
            Type type = new TypeToken<HashMap<String, List<ActiveTrigger>>>() {
            }.getType();
            // Replaces the whole map with the parsed one rather than merging into an empty one.
            activeTriggerMap = gson.fromJson(activeTriggerMapJSON, type);
        } else {
            activeTriggerMap = new HashMap<>();
        }
    }

        /*
    Class to hold the Trigger map for persistence
     */

    public HashMap<String, Trigger> allTriggers;

    /**
     * Wraps the trigger map so it is stored as a JSON object with a single triggers field; the
     * constructor and saveChanges must both use this shape.
     */
    private static class TriggerHolder {
        HashMap<String, Trigger> triggers;
    }

    public Trigger getTriggerById(String id){
        return allTriggers.get(id);
    }

    /**
     * Returns the first match in list order, or null. With includingLinked false, linked entries
     * are skipped: if the list holds a linked entry and then an unlinked one for trigger "t1", a
     * lookup for "t1" returns the second.
     */
    public ActiveTrigger getActiveTrigger(String studyId, String triggerId, boolean includingLinked) {
        if (activeTriggerMap.containsKey(studyId)){
            List<ActiveTrigger> activeTriggerList = activeTriggerMap.get(studyId);
            if (activeTriggerList != null) {
                for (ActiveTrigger activeTrigger : activeTriggerList) {
                    if (activeTrigger != null && activeTrigger.triggerId.equals(triggerId) && (includingLinked || !activeTrigger.isLinkedActiveTrigger)) {
                        return activeTrigger;
                    }
                }
            }
        }
        return null;
    }
    /**
     * Same search as getActiveTrigger, but the entry's geoCoordId must also equal coordId.
     */
    public ActiveTrigger getActiveGeoTrigger(String studyId, String triggerId, String coordId, boolean includingLinked){
        if(activeTriggerMap.containsKey(studyId)){
            List<ActiveTrigger> activeTriggerList = activeTriggerMap.get(studyId);
            if(activeTriggerList != null){
                for(ActiveTrigger activeTrigger : activeTriggerList){
                    if(activeTrigger.triggerId.equals(triggerId) && activeTrigger.geoCoordId.equals(coordId) && (includingLinked || !activeTrigger.isLinkedActiveTrigger)){
                        return activeTrigger;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the live map, so changes the caller makes are seen here.
     */
    public HashMap<String, Trigger> getAllTriggers() {
        return allTriggers;
    }

    /**
     * Keeps at most one active trigger per trigger id within a study. A second trigger with the
     * same id is dropped, even if its linked flag or geo coordinate differs.
     */
    public void addActiveTrigger(ActiveTrigger trigger, String studyId) {
        List<ActiveTrigger> activeTriggerList;
        if (activeTriggerMap.containsKey(studyId)) {
            activeTriggerList = activeTriggerMap.get(studyId);
        } else {
            activeTriggerList = new ArrayList<>();
        }
        boolean duplicate = false;
        for (ActiveTrigger activeTrigger : activeTriggerList) {
            if (activeTrigger != null && activeTrigger.triggerId != null && trigger != null && trigger.triggerId != null && activeTrigger.triggerId.equals(trigger.triggerId)) {
                duplicate = true;
                break;
            }
        }
        if (!duplicate) { //we only want one activeTrigger per trigger
            activeTriggerList.add(trigger);
        }

        // Needed when the list was newly created; for an existing list this puts back the same
        // object.
        activeTriggerMap.put(studyId, activeTriggerList);
    }

    /**
     * Removes every entry that has the same trigger id, linked flag and linkedAtTime, not just the
     * first one, and scans the whole list.
     */
    public void removeActiveTrigger(ActiveTrigger activeTrigger, String studyId) {
        List<ActiveTrigger> activeTriggerList = activeTriggerMap.get(studyId);
        if (activeTriggerList != null) {
            ListIterator<ActiveTrigger> iterator = activeTriggerList.listIterator();
            while (iterator.hasNext()) {
                ActiveTrigger currentActiveTrigger = iterator.next();
                if (currentActiveTrigger != null && currentActiveTrigger.triggerId != null && activeTrigger != null && activeTrigger.triggerId != null)
                    if (activeTrigger.triggerId.equals(currentActiveTrigger.triggerId)) {
                        if (activeTrigger.isLinkedActiveTrigger == currentActiveTrigger.isLinkedActiveTrigger) {
                            if (activeTrigger.linkedAtTime == currentActiveTrigger.linkedAtTime) {
                                //then we know it is the same object
                                iterator.remove();
                            }
                        }
                    }
            }

        }
    }


    /**
     * Matches on geoCoordId instead of trigger id, plus the linked flag and linkedAtTime, and
     * stops after removing the first match.
     */
    public void removeActiveGeoTrigger(ActiveTrigger geoTrigger, String studyId){
        if(geoTrigger != null) {
            List<ActiveTrigger> activeTriggerList = activeTriggerMap.get(studyId);
            if(activeTriggerList != null){
                ListIterator<ActiveTrigger> iterator = activeTriggerList.listIterator();
                while(iterator.hasNext()){
                    ActiveTrigger currentActiveTrigger = iterator.next();
                    if(currentActiveTrigger.geoCoordId != null && geoTrigger.geoCoordId.equals(currentActiveTrigger.geoCoordId)){
                        if (geoTrigger.isLinkedActiveTrigger == currentActiveTrigger.isLinkedActiveTrigger) {
                            if (geoTrigger.linkedAtTime == currentActiveTrigger.linkedAtTime) {
                                //then we know it is the same object; only the first match is removed
                                iterator.remove();
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Trigger ids are collected first and removed afterwards, because removing from allTriggers
     * while iterating its key set would throw ConcurrentModificationException.
     */
    public void removeAllDataForStudy(String studyId) {
        activeTriggerMap.remove(studyId);
        List<String> triggersToRemove = new ArrayList<>();
        for (String id : allTriggers.keySet()) {
            Trigger trigger = allTriggers.get(id);
            if (trigger.studyId != null && trigger.studyId.equals(studyId)) {
                triggersToRemove.add(id);
            }
        }
        for (String key : triggersToRemove) {
            allTriggers.remove(key);
        }
    }
    /**
     * Gets the updated stamp of the active trigger's time-use or regular survey. It returns 0 when
     * the study or survey cannot be found, so in updateAllTriggers such a trigger counts as stale
     * only if its own stamp is below 0.
     */
    private long getSurveyUpdatedbyId(ActiveTrigger onPageActiveTrigger, StudyMemory stMemory){
        long surveyUpdated = 0;
        Study study = stMemory.getFullStudyById(onPageActiveTrigger.studyId);
        if (study != null && onPageActiveTrigger != null) {
            if (onPageActiveTrigger.isTimeUse) {
                // As in the regular-survey branch, a missing time-use survey leaves the result at 0.
                if (study.getTimeUseSurveyById(onPageActiveTrigger.surveyId) != null) {
                    surveyUpdated = study.getTimeUseSurveyById(onPageActiveTrigger.surveyId).updated;
                }
            } else {
                Survey survey = study.getSurveyById(onPageActiveTrigger.surveyId);
                if(survey != null){
                    surveyUpdated = survey.updated;
                }
            }
        }
        return surveyUpdated;
    }

    public void updateAllTriggers(HashMap<String, Trigger> newAllTriggers, Context context) {
        Set<String> newTriggerIds = newAllTriggers.keySet();
        StudyMemory stMemory = StudyMemory.getInstance(context);
        List<ActiveTrigger> replacedTriggers = new ArrayList<ActiveTrigger>();
        for (String studyId : activeTriggerMap.keySet()) {
            List<ActiveTrigger> triggerList = activeTriggerMap.get(studyId);
            if (triggerList != null) {
                ListIterator<ActiveTrigger> iterator = triggerList.listIterator();
                while (iterator.hasNext()) {
                    ActiveTrigger onPageActiveTrigger = iterator.next();
                    if (onPageActiveTrigger != null) {
                        // Unlinked entries whose trigger id is missing from the new map are
                        // dropped. Linked entries stay even if their trigger is gone, but are
                        // still checked against their survey's updated stamp.
                        if(!onPageActiveTrigger.isLinkedActiveTrigger && !newTriggerIds.contains(onPageActiveTrigger.triggerId)){
                            replacedTriggers.add(onPageActiveTrigger);
                            iterator.remove();
                        }else{
                            long surveyUpdated = getSurveyUpdatedbyId(onPageActiveTrigger, stMemory);
                            //if the survey was updated more recently than the time the activeTrigger was created, then the trigger is out of date. discard it
                            if(surveyUpdated > onPageActiveTrigger.surveyUpdated){
                                replacedTriggers.add(onPageActiveTrigger);
                                iterator.remove();
                            }
                        }
                    }
                }
            }
        }
        // Cancels notifications for all removed entries in one call, before the old trigger map is
        // replaced.
        TriggerNotificationManager.removeNotificationsForActiveTrigger(replacedTriggers, context);
        // Keeps the caller's map object itself. It is not saved here; saveChanges must follow.
        allTriggers = newAllTriggers;
    }

    /**
     * Empties both maps in place, so the references held by callers now see empty maps, and then
     * persists that empty state.
     */
    public void clear(Context context){
        allTriggers.clear();
        activeTriggerMap.clear();
        saveChanges(context);
    }

    /**
     * Despite its name, surveysJSON holds the TriggerHolder JSON for the trigger map.
     */
    public void saveChanges(Context context) {
        String surveysJSON;
        String activeTriggersJSON;
        TriggerHolder triggerHolder = new TriggerHolder();
        triggerHolder.triggers = allTriggers;
        surveysJSON = gson.toJson(triggerHolder);
        activeTriggersJSON = gson.toJson(activeTriggerMap);
        SharedPreferences prefs = context.getSharedPreferences(TRIGGER_PREFS_KEY, Context.MODE_PRIVATE);
        // Both keys are written in one editor, so they are stored together. apply writes to disk
        // asynchronously and returns at once.
        prefs.edit().putString(ALL_TRIGGERS_KEY, surveysJSON).
                putString(ACTIVE_TRIGGERS_KEY, activeTriggersJSON).apply();
    }

    /**
     * Uniqueness here is decided by isSameActiveTrigger against the list for
     * activeTrigger.studyId. This differs from addActiveTrigger, which uses a study id passed in
     * and compares only trigger ids.
     */
    public boolean activeTriggerIsUnique(ActiveTrigger activeTrigger) {
        List<ActiveTrigger> activeTriggers = activeTriggerMap.get(activeTrigger.studyId);
        if (activeTriggers != null) {
            for (ActiveTrigger alreadyActiveTrigger : activeTriggers){
                if (activeTrigger.isSameActiveTrigger(alreadyActiveTrigger)){
                    return false;
                }
            }
        }
        return true;
    }

}
