/*
 * Gives process-wide access to the past and expired survey responses stored in AppDatabase. Every
 * query runs on the caller's thread.
 */
package com.renraria.android3.utilities;

import android.content.Context;

import com.renraria.android3.db.AppDatabase;
import com.renraria.android3.db.ExpiredResponse;
import com.renraria.android3.db.PastResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ParticipantActionTracker {
    private static final String TAG = ParticipantActionTracker.class.getSimpleName();

    private final AppDatabase mDb;
    private final Context mContext;

    private static ParticipantActionTracker singletonInstance;
    /**
     * Created on the first call and bound to that caller's application context; contexts passed
     * later are ignored.
     */
    public static ParticipantActionTracker getInstance(Context ctx) {
        if(singletonInstance == null) {
            singletonInstance = new ParticipantActionTracker(ctx);
        }
        return singletonInstance;
    }

    private ParticipantActionTracker(Context ctx)  {
        mContext = ctx.getApplicationContext();
        mDb = AppDatabase.getDatabase(ctx);
    }


    /**
     * Reads the id lists under "studyIds", "surveyIds" and "questionIds", each queried separately.
     * The result always has all three keys, and a missing or empty input list yields an empty
     * list. For example, input holding only surveyIds ["a"] returns empty study and question lists
     * beside the survey matches.
     */
    public HashMap<String, List<PastResponse>> getPastResponsesFromIds(HashMap<String, List<String>> referenceIds) {

        final List<String> incomingStudyIds = referenceIds.get("studyIds");
        final List<String> incomingSurveyIds = referenceIds.get("surveyIds");
        final List<String> incomingQuestionIds = referenceIds.get("questionIds");

        List<PastResponse> matchingStudies = new ArrayList<>();
        List<PastResponse> matchingSurveys = new ArrayList<>();
        List<PastResponse> matchingQuestions = new ArrayList<>();

        if(incomingStudyIds != null && incomingStudyIds.size() > 0) {
            matchingStudies = mDb.pastResponsesModel().getPastResponsesForStudies(incomingStudyIds);
        }

        if(incomingSurveyIds != null && incomingSurveyIds.size() > 0) {
            matchingSurveys = mDb.pastResponsesModel().getPastResponsesForSurveys(incomingSurveyIds);
        }

        if(incomingQuestionIds != null && incomingQuestionIds.size() > 0) {
            matchingQuestions = mDb.pastResponsesModel().getPastResponsesForQuestions(incomingQuestionIds);
        }

        HashMap<String, List<PastResponse>> ret = new HashMap<>();
        ret.put("studyIds", matchingStudies);
        ret.put("surveyIds", matchingSurveys);
        ret.put("questionIds", matchingQuestions);

        return ret;
    }

    public List<ExpiredResponse> getExpiredResponsesForTriggerId(String triggerId) {
        return mDb.expiredResponseModel().getExpiredResponsesForTrigger(triggerId);
    }

    public List<PastResponse> getPastResponsesForThisTrigger(String triggerId) {
        return mDb.pastResponsesModel().getPastResponsesForTrigger(triggerId);
    }

    /**
     * The given time is stored as the expiry timestamp of the new record.
     */
    public void logExpiredResponse(long time, String studyId, String surveyId, String triggerId){
        ExpiredResponse ret = new ExpiredResponse(studyId, triggerId);
        ret.surveyId = surveyId;
        ret.expiryTimestamp = time;

        mDb.expiredResponseModel().insertExpiredResponse(ret);
    }
}
