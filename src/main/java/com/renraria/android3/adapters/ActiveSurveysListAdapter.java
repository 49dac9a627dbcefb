/*
 * Binds a filtered list of active survey triggers to list rows, showing each survey's name, HTML
 * description and trigger text, and highlighting surveys that have not been viewed yet. The
 * constructor and setActiveTriggerSurveys apply the same filter: they keep only non-null triggers
 * that have both a survey id and a name, so every later position lookup refers to a survey that
 * can be displayed. Each row is inflated once and then reused through a ViewHolder kept in its
 * tag. Every bind restyles the row from the trigger's viewed flag.
 */
package com.renraria.android3.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renraria.android3.R;
import com.renraria.android3.triggers.ActiveTrigger;

import java.util.ArrayList;
import java.util.List;

public class ActiveSurveysListAdapter extends BaseAdapter {

    /**
     * The adapter's own list: triggers are copied into it one by one, so later changes to the
     * caller's list only show up after a call to setActiveTriggerSurveys.
     */
    private final List<ActiveTrigger> activeTriggerSurveys = new ArrayList<>();
    private final int unopenedSurveyColour;
    private final LayoutInflater layoutInflater;
    String studyId;

    public ActiveSurveysListAdapter(Context context, String studyId, List<ActiveTrigger> activeStudyTriggers) {
        if (activeStudyTriggers != null) {
            for(ActiveTrigger trig: activeStudyTriggers) {
                if (trig != null && trig.surveyId != null && trig.surveyName != null) {
                    this.activeTriggerSurveys.add(trig);
                }
            }
        }
        this.studyId = studyId;
        layoutInflater = LayoutInflater.from(context);
        // Resolved once here, so highlightSurveyIfNotViewed only reads an int on each bind.
        unopenedSurveyColour = context.getResources().getColor(R.color.unviewed);
    }

    /**
     * Clears the current content and refills it using the constructor's filter. For example, three
     * triggers where one has a null surveyName give a count of two. notifyDataSetChanged then
     * makes the list call getCount and getView again.
     */
    public void setActiveTriggerSurveys(List<ActiveTrigger> aTrigs) {
        activeTriggerSurveys.clear();
        if (aTrigs != null) {
            for(ActiveTrigger trig: aTrigs) {
                if (trig != null && trig.surveyId != null && trig.surveyName != null) {
                    activeTriggerSurveys.add(trig);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return activeTriggerSurveys.size();
    }

    @Override
    public ActiveTrigger getItem(int i) {
        return activeTriggerSurveys.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id refers to whatever trigger is at that position
        // after the latest refill.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A non-null view was inflated here earlier and already carries its ViewHolder tag, so the
        // findViewById lookups are skipped.
        if (view != null) {
            holder = (ViewHolder)view.getTag();
        } else {
            view = layoutInflater.inflate(R.layout.survey_list_item,viewGroup,false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }

        final ActiveTrigger aTrig = activeTriggerSurveys.get(i);
        if(aTrig != null) {
            holder.surveyTitle.setText(aTrig.surveyName);
            holder.surveyDescription.setText(Html.fromHtml(aTrig.surveyDescription));
            holder.prompted.setText(aTrig.triggeredString);

            // Called on every bind, not only for unviewed surveys, because a reused row may still
            // have the bold title and highlight colour of the survey it showed before.
            highlightSurveyIfNotViewed(view, holder.surveyTitle, aTrig.viewed);
        }

        return view;

    }

    /**
     * Unviewed surveys get a bold title on the unviewed colour; viewed ones get a normal title on
     * white. With a null typeface, the platform default is used in the given style.
     */
    private void highlightSurveyIfNotViewed(View view, TextView surveyTitle, boolean viewed) {
        int titleTextFormat = Typeface.NORMAL;
        int viewColour;
        if (!viewed) {
            titleTextFormat = Typeface.BOLD;
            viewColour = unopenedSurveyColour;
        } else {
            viewColour = Color.WHITE;
        }
        surveyTitle.setTypeface(null, titleTextFormat);
        view.setBackgroundColor(viewColour);
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Caches the three text views of a survey_list_item row so that a bind needs no repeated
     * findViewById calls.
     */
    private class ViewHolder {
        TextView surveyTitle;
        TextView surveyDescription;
        TextView prompted;

        public ViewHolder(View v) {
            this.surveyTitle = (TextView) v.findViewById(R.id.survey_title);
            this.surveyDescription = (TextView) v.findViewById(R.id.survey_description);
            this.prompted = (TextView) v.findViewById(R.id.survey_prompted);
        }
    }
}
