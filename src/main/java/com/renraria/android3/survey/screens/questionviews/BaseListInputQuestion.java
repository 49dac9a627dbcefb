/*
 * Input questions shown as a ListView: the list's divider is removed, and initializeUI is called
 * each time a question and answer are set.
 */
package com.renraria.android3.survey.screens.questionviews;

import android.content.Context;
import android.widget.ListView;

import com.renraria.android3.service.objects.downstream.question.Question;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;

public abstract class BaseListInputQuestion extends BaseInputQuestion {

    ListView listView;

    public BaseListInputQuestion(Context mContext, ListView listView) {
        super(mContext);
        listView.setDivider(null);
        this.listView = listView;
    }

    @Override
    public void setQuestionAndAnswer(Question question, QuestionAnswer answer){
        super.setQuestionAndAnswer(question, answer);

        // Called after super, so subclasses can rely on thisQuestion, thisAnswer and any choice
        // order being ready.
        initializeUI();
    }

    protected abstract void initializeUI();
}
