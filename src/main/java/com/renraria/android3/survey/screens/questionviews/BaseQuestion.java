/*
 * Holds the question and its answer for one question view, and builds the order in which its
 * choices are shown. For randomized questions, the shuffled order is saved in SharedPreferences
 * under the question id and read back on later calls, so the order stays the same each time the
 * question is shown. Subclasses supply the view, validation and the response values. The accessors
 * here hand out attachment path, original path and angle, treating empty strings as absent.
 */
package com.renraria.android3.survey.screens.questionviews;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renraria.android3.service.objects.downstream.question.Question;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseQuestion {

    /**
     * Name of the SharedPreferences file that holds the saved choice orders, one JSON entry per
     * question id.
     */
    public static final String CHOICE_ORDER_PREFS = "choiceOrderPrefsKey";
    public abstract View getView();

    protected Context mContext;
    protected Question thisQuestion;
    protected QuestionAnswer thisAnswer;

    /**
     * Stays null for questions without choices.
     */
    protected ArrayList<IndexedChoice> indexedChoices;

    public BaseQuestion(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * originalIndex keeps each choice's position in choiceObjects, so a shuffled display position
     * can be mapped back to it.
     */
    public static class IndexedChoice {
        public String choice;
        public String styledChoice;
        public int originalIndex;
        public String choiceId;
        public boolean exclusive;

        public IndexedChoice(int index, Question.ChoiceObject choiceObject) {
            this.choice = choiceObject.text;
            this.styledChoice = choiceObject.styledText;
            this.originalIndex = index;
            this.choiceId = choiceObject._id;
            this.exclusive = choiceObject.exclusive;
        }
    }

    /**
     * Must be called before any answer method, because they all write to thisAnswer. A null answer
     * is replaced by a new one.
     */
    public void setQuestionAndAnswer(Question question, QuestionAnswer answer){
        thisQuestion = question;

        if(answer != null){
            thisAnswer = answer;
        }else{
            thisAnswer = new QuestionAnswer();
        }

        if(thisQuestion.choiceObjects != null && thisQuestion.choiceObjects.size() > 0) {

            Gson gson = new Gson();
            SharedPreferences choiceOrderPreferences = mContext.getSharedPreferences(CHOICE_ORDER_PREFS, Context.MODE_PRIVATE);
            String shuffledIndices = choiceOrderPreferences.getString(thisQuestion._id, null);

            // Anchored choices are set aside only when randomize is on; otherwise every choice
            // keeps its original order.
            if (shuffledIndices == null) {
                indexedChoices = new ArrayList<>();
                ArrayList<Integer> anchoredIndices = new ArrayList<>();
                ArrayList<IndexedChoice> anchoredChoices = new ArrayList<>();
                int index = 0;
                for (Question.ChoiceObject choiceObject : thisQuestion.choiceObjects) {
                    if (choiceObject.anchored && thisQuestion.randomize) {
                        anchoredIndices.add(index);
                        anchoredChoices.add(new IndexedChoice(index, choiceObject));
                    } else {
                        indexedChoices.add(new IndexedChoice(index, choiceObject));
                    }
                    index++;
                }

                if (thisQuestion.randomize) {
                    // Anchored choices are put back at their original indexes in ascending order,
                    // so each insert position is within the list. Example: A,B,C,D with D anchored
                    // at index 3; A,B,C shuffles to C,A,B, and inserting D at 3 gives C,A,B,D.
                    Collections.shuffle(indexedChoices);
                    for (int i = 0; i < anchoredIndices.size(); i++) {
                        indexedChoices.add(anchoredIndices.get(i), anchoredChoices.get(i));
                    }

                    // Only randomized orders are saved. A non-randomized order is rebuilt from
                    // choiceObjects on every call.
                    String json = gson.toJson(indexedChoices);
                    choiceOrderPreferences.edit().putString(thisQuestion._id, json).apply();
                }

            } else {
                // A saved order is reused exactly as stored; it is not checked against the current
                // choiceObjects.
                indexedChoices = gson.fromJson(shuffledIndices, new TypeToken<List<IndexedChoice>>(){}.getType());
            }
        }
    }

    public abstract QuestionAnswer getAnswer(String localAttachPath, String originalPath, int angle, boolean hasAttachment);

    public abstract QuestionAnswer getBackAnswer(String localAttachPath, String originalPath, int angle, Boolean backAnswer, boolean hasAttachment);

    public abstract boolean validate();

    public abstract QuestionAnswer getBlankResponse();

    public abstract QuestionAnswer getResponse();

    public String getAttachmentPath(){
        if(thisAnswer != null && thisAnswer.localAttachPath != null && !thisAnswer.localAttachPath.equals("")) {
            return thisAnswer.localAttachPath;
        }else {
            return null;
        }
    }

    public String getOriginalPath(){
        if(thisAnswer != null && thisAnswer.originalPath != null && !thisAnswer.originalPath.equals("")) {
            return thisAnswer.originalPath;
        }else {
            return null;
        }
    }

    public int getAngle(){
        if(thisAnswer != null){
            return thisAnswer.angle;
        }else{
            return 0;
        }
    }

    /**
     * Marks the answer as both skipped and timed out and clears its attachment, then lets the
     * subclass supply the blank value. thisAnswer must already be set.
     */
    public QuestionAnswer getTimeOutAnswer(){
        thisAnswer.timeSkipped = true;
        thisAnswer.skipped = true;
        thisAnswer.timestamp.updated = System.currentTimeMillis();
        thisAnswer.localAttachPath = "";
        thisAnswer.originalPath = "";
        thisAnswer.angle = 0;
        thisAnswer.id = thisQuestion._id;
        return getBlankResponse();
    }
}
