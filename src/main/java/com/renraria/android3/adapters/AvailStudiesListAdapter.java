/*
 * Shows the available studies as clickable cards with a thumbnail, title, researcher, update text
 * and description, and reports each tap to the supplied StudyClickListener as a study id. getView
 * inflates each row once, attaches the shared click listener and a ViewHolder, and on every bind
 * writes the row's study id into that holder; the listener later reads the id back from the view
 * tag. The border, bottom bar and join backgrounds of the card are kept as mutated
 * GradientDrawables so that each bind can recolour them from the study's viewed flag.
 */
package com.renraria.android3.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renraria.android3.R;
import com.renraria.android3.service.objects.upstream.StudyListObject;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AvailStudiesListAdapter extends BaseAdapter {

    private final int unviewedColour;
    private final int viewedColour;

    /**
     * On click listener for the item views
     *
     * Set on the whole item view so that controls inside the item
     * (such as buttons or link labels) don't take the click away from it.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the ViewHolder set in getView, and its studyId is rewritten on every
            // bind, so a reused row reports the study it currently shows.
            ViewHolder viewHolder = (ViewHolder) v.getTag();
            studyClickListener.onStudyClicked(viewHolder.studyId);
        }
    };

    /**
     * Receives the id of the tapped study; it is the only event this adapter reports.
     */
    public interface StudyClickListener {
        void onStudyClicked(String studyId);
    }

    /**
     * Holds the row's views and three background drawables, all found once when the row is
     * inflated, plus the study id of the current bind.
     */
    private static class ViewHolder {
        RelativeLayout listItem;
        ImageView image;
        TextView title;
        TextView researcher;
        TextView updated;
        TextView description;
        GradientDrawable border;
        GradientDrawable horizontalLine;
        GradientDrawable joinBackground;
        String studyId;

        public ViewHolder(View v) {
            this.listItem = v.findViewById(R.id.available_studies_list_item);
            this.image = v.findViewById(R.id.study_image);
            this.title = v.findViewById(R.id.study_name);
            this.researcher = v.findViewById(R.id.study_researcher);
            this.updated = v.findViewById(R.id.study_updated);
            this.description = v.findViewById(R.id.study_description);
            this.border = getBorder(listItem);
            this.horizontalLine = getHorizontalLine(listItem);
            this.joinBackground = getJoinBackground(listItem);
        }

        private GradientDrawable getBorder(RelativeLayout listItem) {
            // mutate gives this row its own drawable state, so changing the stroke here does not
            // recolour other rows built from the same resource. The border is the third child of
            // the state list, and the background must be a StateListDrawable for these casts to
            // hold.
            StateListDrawable stateListDrawable = (StateListDrawable) listItem.getBackground().mutate();
            DrawableContainer.DrawableContainerState currentDrawableContainerState = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
            return (GradientDrawable) currentDrawableContainerState.getChildren()[2];
        }

        /**
         * The bottom bar's background must be a LayerDrawable with a layer whose id is
         * bottom_bar_background; that layer is what gets recoloured for each study.
         */
        private GradientDrawable getHorizontalLine(RelativeLayout listItem) {
            @SuppressLint("ResourceType") View view = listItem.findViewById(R.id.bottom_bar);
            Drawable backView = view.getBackground().mutate();
            LayerDrawable layerDrawable = (LayerDrawable) backView;
            return (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.bottom_bar_background);
        }

        private GradientDrawable getJoinBackground(RelativeLayout listItem) {
            // Mutated for the same reason as the border, because the join background's fill colour
            // is set per row.
            return (GradientDrawable) listItem.findViewById(R.id.join).getBackground().mutate();
        }
    }

    private final LayoutInflater layoutInflater;
    /**
     * Kept by reference rather than copied, so getCount and getItem read the caller's list
     * directly.
     */
    private final List<StudyListObject> availStudies;
    /**
     * Edge length in pixels of the square thumbnail, resolved once from the study_thumbnail
     * dimension.
     */
    private final int imageSize;
    private final StudyClickListener studyClickListener;
    private final Context mContext;

    public AvailStudiesListAdapter(Context context, List<StudyListObject> availStudies, StudyClickListener studyClickListener) {
        this.availStudies = availStudies;
        this.mContext = context;
        layoutInflater = LayoutInflater.from(context);
        imageSize  = context.getResources().getDimensionPixelSize(R.dimen.study_thumbnail);
        this.studyClickListener = studyClickListener;
        // The card uses unviewedColour until its study has been viewed, and light grey after that.
        unviewedColour = context.getResources().getColor(R.color.unviewed);
        viewedColour = context.getResources().getColor(R.color.light_grey);
    }

    @Override
    public int getCount() {
        return availStudies.size();
    }

    @Override
    public Object getItem(int i) {
        return availStudies.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view != null) {
            holder = (ViewHolder)view.getTag();
        } else {
            view = layoutInflater.inflate(R.layout.main_available_studies_item,viewGroup,false);
            // The item itself takes the click instead of its children
            view.setFocusable(false);
            view.setClickable(true);
            view.setFocusableInTouchMode(false);
            view.setOnClickListener(itemClickListener);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }
        // getItem returns Object, hence the cast. The holder is shared between positions, so every
        // field below is rewritten on each bind.
        final StudyListObject studyItem = (StudyListObject)this.getItem(i);
        holder.studyId = studyItem.studyId;
        holder.title.setText(studyItem.title);
        holder.researcher.setText(studyItem.researcher);
        holder.description.setText(studyItem.description);
        holder.updated.setText(studyItem.updated);
        // A null or empty imageUrl falls back to loading the placeholder resource itself. Both
        // branches send a request through Picasso at the same size, so a reused ImageView gets a
        // new request that replaces any earlier one instead of keeping another study's picture.
        if (studyItem.imageUrl != null && !studyItem.imageUrl.equals("")) {
            Picasso.get()
                    .load(studyItem.imageUrl)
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
        // Runs on every bind so that a reused row's colours follow the study it now shows.
        highlightStudyIfUnseen(studyItem, holder);
        return view;
    }



    /**
     * Applies a single colour to all three drawables: as a stroke on the border, two units wide
     * and scaled by convertToDP, and as the fill of the bottom bar and of the join background.
     */
    private void highlightStudyIfUnseen(StudyListObject item, ViewHolder holder) {
        GradientDrawable border = holder.border;
        GradientDrawable horizontalLine = holder.horizontalLine;
        GradientDrawable joinBackground = holder.joinBackground;
        int colour = getColor(item);
        border.setStroke(convertToDP(2), colour);
        horizontalLine.setColor(colour);
        joinBackground.setColor(colour);
    }

    private int getColor(StudyListObject item) {
        return item.viewed ? viewedColour : unviewedColour;
    }

    /**
     * Multiplies by the display density and truncates toward zero. For example, 2 at a density of
     * 3.0 gives 6 pixels, and 1 at a density of 1.5 gives 1.5, which becomes 1.
     */
    private int convertToDP(int numberOfPixel){
        Resources r = mContext.getResources();
        float px = numberOfPixel * (r.getDisplayMetrics().density);
        return (int) px;
    }
}
