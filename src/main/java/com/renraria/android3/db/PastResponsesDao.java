/*
 * Room queries over Past_Response. They fetch all rows, the rows for one trigger id, rows whose
 * question, survey or study id is in a given list, or rows stamped at or after a time. They also
 * insert one row, delete every row, or delete one study's rows.
 */
package com.renraria.android3.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface PastResponsesDao {
    @Query("select * from Past_Response")
    List<PastResponse> findAllPastResponses();

    @Insert
    void insertPastResponse(PastResponse pastResponse);

    @Query("select * from Past_Response where Past_Response.triggerId == :triggerId")
    List<PastResponse> getPastResponsesForTrigger(String triggerId);

    @Query("select * from Past_Response where Past_Response.questionId IN (:questionIds)")
    List<PastResponse> getPastResponsesForQuestions(List<String> questionIds);

    @Query("select * from Past_Response where Past_Response.surveyId IN (:surveyIds)")
    List<PastResponse> getPastResponsesForSurveys(List<String> surveyIds);

    @Query("select * from Past_Response where Past_Response.timestamp >= :timestamp")
    List<PastResponse> getPastResponsesForTimestamp(long timestamp);

    @Query("select * from Past_Response where Past_Response.studyId IN (:studyIds)")
    List<PastResponse> getPastResponsesForStudies(List<String> studyIds);

    @Query("DELETE FROM Past_Response")
    void deleteAll();

    /**
     * In SQLite, LIKE matches ASCII letters case-insensitively, and any % or _ in the study id
     * acts as a wildcard.
     */
    @Query("DELETE FROM Past_Response WHERE Past_Response.studyId LIKE :studyId")
    void deletePastResponsesFromStudy(String studyId);
}
