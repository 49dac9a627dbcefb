/*
 * Lists the survey's answers so far, opens the hosting SurveyActivity's editor for whichever row
 * is tapped, and redraws the list each time a time in the active survey's endTimeMap passes.
 * setupUI starts a chain of single-shot timers. Each timer fires for the nearest future end time,
 * refreshes the adapter on the UI thread and then schedules the next end time. onPause cancels the
 * pending timer and onResume starts the chain again, so no timer outlives a paused fragment.
 */
package com.renraria.android3.survey.screens.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renraria.android3.RenraRiaFragment;
import com.renraria.android3.R;
import com.renraria.android3.adapters.ReviewAnswersAdapter;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;
import com.renraria.android3.survey.screens.SurveyActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ReviewAnswersFragment extends RenraRiaFragment implements AdapterView.OnItemClickListener {

    /**
     * Read by the timer task and by onItemClick, so it must be assigned before either can run.
     */
    public ReviewAnswersAdapter answersAdapter;
    /**
     * At most one pending timer; null when nothing is scheduled.
     */
    private Timer timeout;

    public interface SubmissionAgent{
        void submitSurvey();
        void edit(QuestionAnswer answer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View button = inflater.inflate(R.layout.review_answer, container, false);
        setupUI(button);
        return button;
    }

    private void setupUI(View view){

        ListView reviewList = (ListView) view.findViewById(R.id.review_list);
        SurveyActivity activity = (SurveyActivity)getActivity();
        // Calling this before the adapter is assigned is fine: the timer thread only posts to the
        // UI thread, and this method is already running there, so the posted work cannot run until
        // setupUI returns.
        scheduleNext();
        // The answers are wrapped in a new ArrayList, so later additions to answersSoFar do not
        // show up in this list.
        reviewList.setAdapter(answersAdapter = new ReviewAnswersAdapter(getActivity(), activity.activeSurvey.chosenQuestions, new ArrayList<>(activity.activeSurvey.answersSoFar), (SurveyActivity)  getActivity()));
        reviewList.setOnItemClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(timeout != null){
            timeout.cancel();
            timeout.purge();
            timeout = null;
        }
    }

    /**
     * Picks the smallest end time that is strictly in the future. For example, with now = 1000 and
     * times {500, 3000, 2000}, next becomes 2000. When no future time is found, any pending timer
     * is dropped.
     */
    private void scheduleNext(){
        Long next = null;
        for(Long time: ((SurveyActivity) getActivity()).activeSurvey.endTimeMap.values()){
            if(time > System.currentTimeMillis() && (next == null || time < next)){
                next = time;
            }
        }
        if(next == null){
            if(timeout != null){
                timeout.cancel();
                timeout.purge();
                timeout = null;
            }
            return;
        }

        // Replace any pending timer so only one is scheduled at a time
        if(timeout != null){
            timeout.cancel();
        }
        // A cancelled Timer cannot schedule new tasks, so a fresh one is created each time.
        timeout = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer's own thread, so adapter work is handed to the UI
                // thread. Rescheduling from there moves the chain on to the next end time.
                runOnUIThread(()->{
                    answersAdapter.notifyDataSetChanged();
                    scheduleNext();
                });
            }
        };
        // If the date has already passed, Timer runs the task at once.
        timeout.schedule(task, new Date(next));
    }

    @Override
    public void onResume() {
        super.onResume();
        scheduleNext();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        QuestionAnswer answer = answersAdapter.getItem(position);
        ((SurveyActivity) getActivity()).edit(answer);
    }

    /**
     * Does nothing once the fragment is detached and getActivity() returns null, for example when
     * a timer fires late.
     */
    private void runOnUIThread(Runnable runnable){
        if(getActivity() != null){
            getActivity().runOnUiThread(runnable);
        }
    }
}
