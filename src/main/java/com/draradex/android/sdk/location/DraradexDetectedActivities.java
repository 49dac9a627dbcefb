/*
 * Decodes the activity extras of an Intent into one result object and reports which activity is
 * most likely. fromIntent builds one activity per bundle, in list order, and reads the stationary
 * flag. The getters then expose the list read-only and pick the entry with the highest confidence.
 */
package com.draradex.android.sdk.location;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The activities detected in one classification, as sent by the engine in the extras
 * "detectedActivities" (bundles of type, confidence, timestamp) and "stationary".
 */
public class DraradexDetectedActivities {

    private final List<DraradexDetectedActivity> detectedActivities;
    private final boolean stationary;

    /**
     * Keeps the list it is given without copying it; fromIntent passes a new list that nothing
     * else holds.
     */
    DraradexDetectedActivities(List<DraradexDetectedActivity> detectedActivities, boolean stationary) {
        this.detectedActivities = detectedActivities;
        this.stationary = stationary;
    }

    /**
     * Returns null when the intent carries no detected activities.
     */
    public static DraradexDetectedActivities fromIntent(Intent intent) {
        // A null intent and a missing extra both lead to a null result.
        ArrayList<Bundle> bundles = (intent != null) ? intent.<Bundle>getParcelableArrayListExtra("detectedActivities") : null;

        if (bundles == null || bundles.isEmpty()) {
            return null;
        }

        List<DraradexDetectedActivity> activities = new ArrayList<DraradexDetectedActivity>(bundles.size());

        for (Bundle bundle : bundles) {
            // Missing type, confidence or timestamp keys read as the Bundle defaults 0, 0.0 and
            // 0L. The int type is turned into an enum by the enum's valueOf(int).
            activities.add(new DraradexDetectedActivity(
                    DraradexDetectedActivityEnum.valueOf(bundle.getInt("type")),
                    bundle.getDouble("confidence"),
                    bundle.getLong("timestamp")));
        }

        // stationary is false when the extra is absent.
        return new DraradexDetectedActivities(activities, intent.getBooleanExtra("stationary", false));
    }

    public List<DraradexDetectedActivity> getDetectedActivities() {
        // Each call wraps the same list, so callers cannot add or remove entries.
        return Collections.unmodifiableList(detectedActivities);
    }

    /**
     * The activity with the highest confidence; the first one wins a tie.
     */
    public DraradexDetectedActivity getMostProbableActivity() {
        DraradexDetectedActivity result = null;

        for (DraradexDetectedActivity activity : detectedActivities) {
            // Strict > keeps the earlier activity on a tie: confidences 0.4, 0.7, 0.7 return the
            // second entry. An empty list returns null.
            if (result == null || activity.getConfidence() > result.getConfidence()) {
                result = activity;
            }
        }

        return result;
    }

    public boolean isStationary() {
        return stationary;
    }

    @Override
    public String toString() {
        return "DraradexDetectedActivities{" + detectedActivities + ", stationary=" + stationary + "}";
    }
}
