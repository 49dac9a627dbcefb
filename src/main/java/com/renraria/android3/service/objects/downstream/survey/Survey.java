/*
 * Describes one survey: its flags, triggers, notification text, end screen, group settings and
 * question list. It also nests ActiveSurvey, a Serializable record of the state of a run through
 * the survey. getQuestionGroups collects the distinct group names across all questions.
 * setNoGroupTags gives every question with no groups the NOGROUP tag. Calling setNoGroupTags first
 * keeps getQuestionGroups from failing on a question whose groups list is null.
 */
package com.renraria.android3.service.objects.downstream.survey;

import com.renraria.android3.service.objects.downstream.question.Question;
import com.renraria.android3.service.objects.downstream.study.StudyTheme;
import com.renraria.android3.service.objects.upstream.Submission.Question.MediaTime;
import com.renraria.android3.service.objects.upstream.Submission.Question.StartEnd;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;
import com.renraria.android3.service.objects.upstream.Submission.SurveyAnswer;
import com.renraria.android3.triggers.Trigger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Survey {

    /**
     * Because it implements Serializable, every object it references must be serializable too, or
     * Java serialization throws NotSerializableException.
     */
    public static class ActiveSurvey implements Serializable {
        public boolean inEditingMode = false;
        public boolean onReviewFrag = false;
        public boolean onFirstQuestion;
        public boolean onEndScreenFragment = false;
        public boolean restoring = false;

        public boolean requirePIN = false;

        public List<Question> activeQuestions = new ArrayList<>();
        public List<Question> chosenQuestions = new ArrayList<>();
        public String chosenGroup;
        public List<QuestionAnswer> answersSoFar = new ArrayList<>();
        public List<Integer> indexHistory = new ArrayList<>();
        /**
         * Starts at -1, which is below any valid list index.
         */
        public int currentQuestionIndex = -1;
        public HashMap<String, Long> endTimeMap = new HashMap<>();
        public HashMap<String, Long> timeToNextMap = new HashMap<>();
        public HashMap<String, Boolean> timeUpMap = new HashMap<>();
        public SurveyAnswer studyAnswer;
        public StudyTheme theme;

        public HashMap<String, QuestionAnswer> cachedMap = new HashMap<>();
        public HashMap<String, QuestionAnswer> realAnswerMap = new HashMap<>();

        /**
         * Unlike the other collections, these two start null, so code reading them must check for
         * null first.
         */
        public List<String> affectedQuestions;
        public HashMap<String, QuestionAnswer> answersBeforeEdit;

        public HashMap<String, List<StartEnd>> attachmentTimingsMap = new HashMap<>();
        public HashMap<String, List<MediaTime>> mediaTimingsMap = new HashMap<>();
    }

    /**
     * This is the tag setNoGroupTags inserts. A real group with this same name would merge with
     * the ungrouped questions in getQuestionGroups.
     */
    static final String noGroupTag = "NOGROUP";

    public String _id;
    public boolean disableReview;
    public boolean disableBackButton;
    public boolean randomize;

    public String name;
    public String surveyDescription;

    public List<Trigger> triggers;
    public String notificationTitle;
    public String notificationText;

    public boolean enableEndScreen;
    public EndScreen endScreen;

    public QuestionGroupSettings groupSettings;

    public List<Question> questions;
    public long updated;

    /**
     * Returns each group name once, in HashSet order, which is unspecified and can differ from
     * question order. For example, questions with groups [A, B] and [B] give two entries, A and B.
     * A null questions list, or a question with null groups, throws NullPointerException.
     */
    public List<String> getQuestionGroups() {
        Set<String> groups = new HashSet<>();
        for (Question q : questions) {
            groups.addAll(q.groups);
        }
        return new ArrayList<>(groups);
    }

    // for questions without a group, we make "NOGROUP" a quasi-group
    public void setNoGroupTags() {
        for (Question q : questions) {
            // Both null and empty lists get a fresh one-element list, so afterwards every question
            // has at least one group. For example, [] becomes [NOGROUP]. Non-empty lists are left
            // untouched.
            if (q.groups == null || q.groups.size() == 0) {
                q.groups = new ArrayList<>();
                q.groups.add(noGroupTag);
            }
        }
    }

}
