/*
 * Shows a ranking question as a list in which the user types a rank for each choice, and the
 * adapter holds these as a map from choice index to rank text. initializeUI attaches the adapter
 * and then walks the view tree from two levels above the list, giving each non-text view a touch
 * listener that hides the soft keyboard. validate checks that every choice has a distinct
 * whole-number rank from 1 to the choice count, recording a message for getErrorMessage.
 * getResponse turns a valid map into choice indices ordered by rank.
 */
package com.renraria.android3.survey.screens.questionviews;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.renraria.android3.R;
import com.renraria.android3.adapters.RankingAdapter;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class RankingQuestion extends BaseListInputQuestion {

    private RankingAdapter adapter;
    private String error = "";

    public RankingQuestion(Context context, ListView listView) {
        super(context, listView);
    }

    @Override
    public View getView() {
        return listView;
    }

    @Override
    protected void initializeUI() {
        generateAndAttachRankingAdapterToListView();
        // The walk starts at the list's grandparent, so the list must already be nested at least
        // two parents deep.
        View listViewParent = (View) listView.getParent().getParent();
        initializeView(listViewParent);
    }

    private void generateAndAttachRankingAdapterToListView() {
        adapter = new RankingAdapter(mContext, indexedChoices, thisAnswer);
        listView.setAdapter(adapter);
    }

    /**
     * initializeView and recurseIfViewGroup call each other to visit every view in the subtree
     * depth first.
     */
    private void initializeView(View view) {
        addListenersToHideKeyboardOnTouch(view);
        recurseIfViewGroup(view);
    }

    private void addListenersToHideKeyboardOnTouch(View view) {
        if (!(view instanceof EditText)) {

            // The listener returns false, so the touch still reaches the view's own handling; it
            // does replace any touch listener already set on that view.
            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(v);
                    return false;
                }

            });
        }
    }

    private void recurseIfViewGroup(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                initializeView(innerView);
            }
        }
    }

    /**
     * Performs the same walk as initializeView within one recursive method, adding hide-keyboard
     * listeners to each non-EditText view under the given one.
     */
    public void setupUI(View view) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(v);
                    return false;
                }

            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Checks run in order: an empty map passes only when the question is optional, and fewer
     * entries than choices fails as not ranked; after that, each rank must parse, lie in 1..N and
     * not repeat. With 3 choices, "4" or "x" gives the invalid-rank message, and ranks 1, 3, 3
     * give the same-rank message for 3.
     */
    @Override
    public boolean validate() {
        HashMap<Integer, String> choiceRanks = adapter.choiceRanks;
        if (!thisQuestion.required && choiceRanks.isEmpty()) {
            return true;
        } else if (thisQuestion.required && choiceRanks.isEmpty()) {
            error = mContext.getString(R.string.answer_needed);
            return false;
        } else if (choiceRanks.size() < indexedChoices.size()) {
            error = mContext.getString(R.string.not_ranked);
            return false;
        } else {
            Set<Integer> foundRanks = new HashSet<>();
            for (int choiceIndex : choiceRanks.keySet()) {
                try {
                    int numericRank = Integer.parseInt(choiceRanks.get(choiceIndex));
                    if (numericRank < 1 || numericRank > indexedChoices.size()) {
                        error = mContext.getString(R.string.invalid_rank, choiceRanks.get(choiceIndex));
                        return false;
                    }
                    else if (foundRanks.contains(numericRank)) {
                        error = mContext.getString(R.string.same_rank, numericRank);
                        return false;
                    }
                    foundRanks.add(numericRank);
                } catch (NumberFormatException e) {
                    error = mContext.getString(R.string.invalid_rank, choiceRanks.get(choiceIndex));
                    return false;
                }
            }
        }
        // Success clears any message left by an earlier failed check.
        error = "";
        return true;
    }

    @Override
    public String getErrorMessage() {
        return error;
    }

    /**
     * A valid map is inverted into an array indexed by rank minus one, holding choice indices: {0:
     * "2", 1: "1", 2: "3"} gives [1, 0, 2]. Validation ensures each rank from 1 to N appears once,
     * so every slot is filled exactly once. An invalid map leaves the earlier response fields as
     * they were.
     */
    @Override
    public QuestionAnswer getResponse() {
        thisAnswer.responseType = "numberGroupResponse";
        HashMap<Integer, String> choiceRanks = adapter.choiceRanks;
        if (choiceRanks.isEmpty()) {
            thisAnswer.numberGroupResponse = new Integer[0];
            thisAnswer.emptyResponse = true;
        } else if (validate()) {
            Integer[] rankings = new Integer[indexedChoices.size()];
            for (int choiceIndex : choiceRanks.keySet()) {
                int ranking = Integer.parseInt(choiceRanks.get(choiceIndex)) - 1;
                rankings[ranking] = choiceIndex;
            }
            thisAnswer.emptyResponse = false;
            thisAnswer.numberGroupResponse = rankings;
        }
        return thisAnswer;
    }

    @Override
    public QuestionAnswer getBlankResponse() {
        thisAnswer.responseType = "numberGroupResponse";
        thisAnswer.numberGroupResponse = new Integer[0];
        return thisAnswer;
    }

}
