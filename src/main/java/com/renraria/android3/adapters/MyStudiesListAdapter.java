/*
 * Binds the user's joined studies to recycled list rows through a ViewHolder kept in each row's
 * tag. For every row it counts the study's triggers found in activeTriggerMap under its studyId
 * that name a survey. It bolds and tints the row when any of them is unviewed. One shared click
 * listener reads the studyId that the last bind stored in the holder.
 */
package com.renraria.android3.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renraria.android3.R;
import com.renraria.android3.service.objects.upstream.StudyListObject;
import com.renraria.android3.triggers.ActiveTrigger;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter for the studies the user has joined. Each row counts the study's active surveys, the
 * same ones its study screen lists; a study with an unopened survey is highlighted. A click on a
 * row reports that row's study id to the StudyClickListener.
 */
public class MyStudiesListAdapter extends BaseAdapter {

    public interface StudyClickListener {
        void onStudyClicked(String studyId);
    }

    /**
     * Shared by every row; the id is read at click time from the holder, which getView updates on
     * each bind, so a recycled row reports the study it shows now.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            studyClickListener.onStudyClicked(((ViewHolder) v.getTag()).studyId);
        }
    };

    private static class ViewHolder {
        ImageView image;
        TextView title;
        TextView researcher;
        TextView surveys;
        TextView incentives;
        String studyId;

        ViewHolder(View v) {
            this.image = v.findViewById(R.id.study_image);
            this.title = v.findViewById(R.id.study_name);
            this.researcher = v.findViewById(R.id.study_researcher);
            this.surveys = v.findViewById(R.id.study_active_surveys);
            this.incentives = v.findViewById(R.id.study_incentives);
        }
    }

    private final Context mContext;
    private final LayoutInflater layoutInflater;
    private final List<StudyListObject> myStudies;
    /**
     * Keyed by study id; the whole map or a study's entry may be missing, and either counts as no
     * active surveys.
     */
    private final HashMap<String, List<ActiveTrigger>> activeTriggerMap;
    private final StudyClickListener studyClickListener;
    private final int imageSize;
    private final int unviewedColour;

    /**
     * The list and the map are kept by reference, not copied.
     */
    public MyStudiesListAdapter(Context context, List<StudyListObject> myStudies, HashMap<String, List<ActiveTrigger>> activeTriggerMap, StudyClickListener studyClickListener) {
        this.mContext = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.myStudies = myStudies;
        this.activeTriggerMap = activeTriggerMap;
        this.studyClickListener = studyClickListener;
        // Looked up once; both Picasso branches resize thumbnails to this square size in pixels.
        imageSize = context.getResources().getDimensionPixelSize(R.dimen.study_thumbnail);
        unviewedColour = context.getResources().getColor(R.color.unviewed);
    }

    @Override
    public int getCount() {
        return myStudies.size();
    }

    @Override
    public Object getItem(int i) {
        return myStudies.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view != null) {
            // A recycled row already has its holder and click listener from when it was inflated.
            holder = (ViewHolder) view.getTag();
        } else {
            view = layoutInflater.inflate(R.layout.my_studies_list_item, viewGroup, false);
            // The listener is attached only when a row is inflated, since the same instance serves
            // every row.
            view.setClickable(true);
            view.setOnClickListener(itemClickListener);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }
        StudyListObject study = myStudies.get(i);
        holder.studyId = study.studyId;
        holder.title.setText(study.title);
        holder.researcher.setText(study.researcher);

        // A null or empty URL loads the placeholder drawable instead. Both branches call into on
        // this ImageView, so Picasso drops any request still pending from the row's earlier study.
        if (study.imageUrl != null && !study.imageUrl.equals("")) {
            Picasso.get()
                    .load(study.imageUrl)
                    .placeholder(R.drawable.study_icon_placeholder)
                    .centerInside()
                    .resize(imageSize, imageSize)
                    .into(holder.image);
        } else {
            Picasso.get()
                    .load(R.drawable.study_icon_placeholder)
                    .centerInside()
                    .resize(imageSize, imageSize)
                    .into(holder.image);
        }

        // Counted as ActiveSurveysListAdapter lists them: only triggers naming a survey.
        int active = 0;
        boolean unviewed = false;
        // With two naming triggers, one viewed and one not, plus one with no surveyName, active
        // becomes 2 and unviewed becomes true.
        List<ActiveTrigger> triggers = activeTriggerMap == null ? null : activeTriggerMap.get(study.studyId);
        if (triggers != null) {
            for (ActiveTrigger trigger : triggers) {
                if (trigger != null && trigger.surveyId != null && trigger.surveyName != null) {
                    active++;
                    unviewed |= !trigger.viewed;
                }
            }
        }
        // getQuantityString picks the plural form for the count and also formats that count into
        // the text.
        holder.surveys.setText(mContext.getResources().getQuantityString(R.plurals.active_surveys, active, active));
        // Both the font style and the background are set on every bind, so a recycled row never
        // keeps another study's highlight.
        holder.surveys.setTypeface(null, unviewed ? Typeface.BOLD : Typeface.NORMAL);
        view.setBackgroundColor(unviewed ? unviewedColour : Color.WHITE);

        if (study.incentivesEnabled) {
            // Visibility is set back to VISIBLE because a recycled row may have been hidden for a
            // study without incentives.
            holder.incentives.setText(String.format(mContext.getString(R.string.incentives_earned), study.incentivesEarned));
            holder.incentives.setVisibility(View.VISIBLE);
        } else {
            holder.incentives.setVisibility(View.GONE);
        }
        return view;
    }
}
