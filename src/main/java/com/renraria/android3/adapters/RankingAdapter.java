/*
 * Backs a list of choices where the user types a rank into each row's text box. The typed ranks
 * are kept in choiceRanks, keyed by each choice's original index rather than by row position. The
 * constructor seeds that map from a prior answer. getView binds a recycled row to a choice and
 * swaps the row's text watcher, so typing updates the entry for the choice now shown. Each
 * original index gets one watcher, kept in textWatchMap, so it can be detached when the row is
 * reused for another choice.
 */
package com.renraria.android3.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.renraria.android3.R;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;
import com.renraria.android3.survey.screens.questionviews.BaseQuestion;

import java.util.HashMap;
import java.util.List;

public class RankingAdapter extends BaseAdapter {

    /**
     * Maps an original choice index to the rank text typed for it; a choice with no entry has no
     * rank. It is public, so other code can read or change it directly.
     */
    public HashMap<Integer,String> choiceRanks;
    /**
     * Holds one watcher per original choice index, created on first display and then reused, so
     * the exact instance added to an EditText can later be removed.
     */
    private final HashMap<Integer,IndexedTextWatcher> textWatchMap;
    private final Context context;
    private final List<BaseQuestion.IndexedChoice> choices;
    private final LayoutInflater layoutInflater;

    public RankingAdapter(Context context, List<BaseQuestion.IndexedChoice> choices, QuestionAnswer answer){
        this.context = context;
        this.choices = choices;
        this.layoutInflater = LayoutInflater.from(context);
        choiceRanks = new HashMap<>();
        textWatchMap = new HashMap<>();
        // Position i in numberGroupResponse holds the original index of the choice ranked i+1, so
        // [4, 1] gives {4:"1", 1:"2"}; if an index repeats, the later rank overwrites the earlier
        // one.
        if (answer != null && answer.numberGroupResponse != null && answer.numberGroupResponse.length>0) {
            for (int i = 0; i < answer.numberGroupResponse.length; i++)
                choiceRanks.put(answer.numberGroupResponse[i], Integer.toString(i+1));
        }
    }

    public int getCount() {
        return choices.size();
    }

    public BaseQuestion.IndexedChoice getItem(int i){
        return choices.get(i);
    }

    public long getItemId(int i) {
        // Uses the choice's original index, so the id follows the choice rather than its row
        // position.
        return getItem(i).originalIndex;
    }

    private class IndexedTextWatcher implements TextWatcher{
        private final int index;

        public IndexedTextWatcher(int index){
            this.index = index;
        }

        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        public void afterTextChanged(Editable editable) {
            String text;
            // Empty text removes the entry instead of storing an empty rank, so a cleared row
            // reads as unranked.
            if((text = editable.toString()).length() > 0) {
                choiceRanks.put(index, text);
            } else {
                choiceRanks.remove(index);
            }
        }
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        BaseQuestion.IndexedChoice choice = getItem(i);
        ViewHolder vh;
        // Stays -1 for a newly inflated row, which has no watcher to detach.
        int oldIndex = -1;
        if (view == null) {
            view = layoutInflater.inflate(R.layout.question_ranking_row, null);
            vh = new ViewHolder(view);
            view.setTag(vh);
        }else{
            vh = (ViewHolder) view.getTag();
            oldIndex = vh.currentOriginalIndex;
        }

        // The previous choice's watcher must be detached first, otherwise the setText below would
        // fire it and overwrite the previous choice's rank with this choice's text.
        if(oldIndex != -1)
            vh.rankEdit.removeTextChangedListener(textWatchMap.get(oldIndex));

        if(textWatchMap.containsKey(choice.originalIndex))
            vh.rankEdit.addTextChangedListener(textWatchMap.get(choice.originalIndex));
        else{
            IndexedTextWatcher indexedTextWatcher = new IndexedTextWatcher(choice.originalIndex);
            vh.rankEdit.addTextChangedListener(indexedTextWatcher);
            textWatchMap.put(choice.originalIndex, indexedTextWatcher);
        }

        // A single row gets a fully rounded box; otherwise the first row is rounded on top, the
        // last on the bottom and the rest plain white. The triangle shows only on the last or only
        // row.
        if (choices.size() == 1) {
            vh.bg.setBackgroundResource(R.drawable.white_round_box);
            vh.triangle.setVisibility(View.VISIBLE);
        } else if (i == 0) {
            vh.bg.setBackgroundResource(R.drawable.white_round_top_box);
            vh.triangle.setVisibility(View.GONE);
        } else if (i == choices.size() -1){
            vh.bg.setBackgroundResource(R.drawable.white_round_bottom_box);
            vh.triangle.setVisibility(View.VISIBLE);
        } else {
            vh.bg.setBackgroundColor(Color.WHITE);
            vh.triangle.setVisibility(View.GONE);
        }

        // This runs after the new watcher is attached, so it fires that watcher too, but the
        // watcher only re-puts the stored value or removes an absent key, leaving choiceRanks
        // unchanged.
        if(choiceRanks.containsKey(choice.originalIndex))
            vh.rankEdit.setText(choiceRanks.get(choice.originalIndex));
        else
            vh.rankEdit.setText("");
        vh.rankEdit.clearFocus();
        // Prefers the styled text when present; either one is rendered as HTML.
        String text = (choice.styledChoice != null) ? choice.styledChoice : choice.choice;
        vh.choice.setText(Html.fromHtml(text));
        // Recorded last, so the next reuse of this row knows which watcher to detach.
        vh.currentOriginalIndex = choice.originalIndex;
        return view;
    }

    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager)context.
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Caches the row's views plus the original index the row currently shows.
     */
    public static class ViewHolder {
        public EditText rankEdit;
        public TextView choice;
        public View bg;
        public View triangle;
        public int currentOriginalIndex;

        public ViewHolder(View container){
            this.rankEdit = container.findViewById(R.id.ranking_choice_rank);
            this.choice = container.findViewById(R.id.ranking_choice_text);
            this.bg = container.findViewById(R.id.ranking_bg);
            this.triangle = container.findViewById(R.id.triangle);
        }
    }
}
