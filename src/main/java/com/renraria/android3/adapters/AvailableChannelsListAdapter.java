/*
 * Lists the study chat channels as clickable cards with a thumbnail, title, researcher and
 * unread-message count, and reports each tap as the study id together with the title shown on that
 * row. Each row is inflated once with the shared click listener and a ViewHolder tag, and every
 * bind rewrites the holder's study id, texts and image. The unread count is fetched asynchronously
 * from the application's chat client on each bind. Its callback checks the holder's current study
 * id before writing, because the row can be rebound before the answer arrives.
 */
package com.renraria.android3.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renraria.android3.R;
import com.renraria.android3.RenraRiaApplication;
import com.renraria.android3.service.objects.upstream.StudyListObject;
import com.renraria.android3.utilities.MWChatClient;
import com.squareup.picasso.Picasso;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;

import java.util.List;

public class AvailableChannelsListAdapter extends BaseAdapter {

    private final int unviewedColour;
    private final int viewedColour;

    /**
     * On click listener for the item views
     *
     * Set on the whole item view so that controls inside the item
     * (such as buttons or link labels) don't take the click away from it.
     */
    private final View.OnClickListener itemClickListener = view -> {
        // The ViewHolder comes from the row's tag. The title is read from its TextView, so the
        // listener receives exactly the text shown on the row rather than a value looked up in the
        // list.
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        this.channelClickListener.onChannelClicked(viewHolder.studyId, String.valueOf(viewHolder.title.getText()));
    };

    /**
     * Called with the study id of the tapped row and the title currently displayed on it.
     */
    public interface ChannelClickListener {
        void onChannelClicked(String studyId, String title);
    }

    /**
     * Filled once when a row is inflated. studyId is set on every bind and is the key that both
     * the click listener and the unread-count callback rely on.
     */
    private static class ViewHolder {
        RelativeLayout listItem;
        ImageView image;
        TextView title;
        TextView researcher;
        TextView unreadCount;
        GradientDrawable border;
        GradientDrawable horizontalLine;
        GradientDrawable joinBackground;
        String studyId;

        public ViewHolder(View v) {
            this.listItem = v.findViewById(R.id.available_studies_list_item);
            this.image = v.findViewById(R.id.study_image);
            this.title = v.findViewById(R.id.study_name);
            this.researcher = v.findViewById(R.id.study_researcher);
            this.unreadCount = v.findViewById(R.id.channel_unread_count);
            this.border = getBorder(listItem);
        }

        private GradientDrawable getBorder(RelativeLayout listItem) {
            // Returns the third child of the row background's state list; the layout's background
            // must be a StateListDrawable for the casts to hold.
            StateListDrawable stateListDrawable = (StateListDrawable) listItem.getBackground();
            DrawableContainer.DrawableContainerState currentDrawableContainerState = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
            return (GradientDrawable) currentDrawableContainerState.getChildren()[2];
        }
    }
    /**
     * Assigned in the constructor and notified from itemClickListener.
     */
    private ChannelClickListener channelClickListener;
    private final LayoutInflater layoutInflater;
    /**
     * The caller's list itself, so getCount and getItem reflect that list directly.
     */
    private final List<StudyListObject> availStudies;
    private final int imageSize;
    private final Context mContext;

    public AvailableChannelsListAdapter(Context context, List<StudyListObject> channels,
                                        ChannelClickListener channelClickListener) {
        this.availStudies = channels;
        this.mContext = context;
        layoutInflater = LayoutInflater.from(context);
        // Edge length in pixels used for the square Picasso resize in getView.
        imageSize  = context.getResources().getDimensionPixelSize(R.dimen.study_thumbnail);
        this.channelClickListener = channelClickListener;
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
        // The position doubles as the id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view != null) {
            holder = (ViewHolder)view.getTag();
        } else {
            view = layoutInflater.inflate(R.layout.main_available_channels_item,viewGroup,false);
            // The item itself takes the click instead of its children
            view.setFocusable(false);
            view.setClickable(true);
            view.setFocusableInTouchMode(false);
            view.setOnClickListener(itemClickListener);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }
        // Every field in the holder is rewritten here because rows are reused across positions.
        final StudyListObject channel = (StudyListObject)this.getItem(i);
        holder.studyId = channel.studyId;
        holder.title.setText(channel.title);
        holder.researcher.setText(channel.researcher);
        // The count field stays blank until the chat client answers. The answer can arrive after
        // later binds, and the callback guards against that.
        showUnreadCount(channel.studyId, holder);
        // A null or empty imageUrl loads the placeholder resource at the same size, so each bind
        // replaces the ImageView's previous request and picture.
        if (channel.imageUrl != null && !channel.imageUrl.equals("")) {
            Picasso.get()
                    .load(channel.imageUrl)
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
        return view;
    }

    /**
     * The count comes from the chat client, asked each time the row is bound; it stays blank while
     * chat is not connected or the user is not in the study's channel.
     */
    private void showUnreadCount(final String studyId, final ViewHolder holder) {
        // Cleared synchronously so that a reused row never keeps the previous study's count while
        // the new request is pending.
        holder.unreadCount.setText("");
        MWChatClient chatClient = RenraRiaApplication.get().getMWChatClient();
        // With no chat client, or no channel for this study id, no request is made.
        Channel chatChannel = chatClient == null ? null : chatClient.getChannel(studyId);
        if (chatChannel == null)
            return;
        // Only onSuccess is overridden here, so when the request fails nothing writes to the field
        // and it stays blank from the clear above.
        chatChannel.getUnconsumedMessagesCount(new CallbackListener<Long>() {
            @Override
            public void onSuccess(Long count) {
                // the row may have been recycled for another study meanwhile
                if (count != null && studyId.equals(holder.studyId))
                    holder.unreadCount.setText(mContext.getString(R.string.channel_unread_count, count));
            }
        });
    }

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
        return viewedColour;
    }

    private int convertToDP(int numberOfPixel){
        Resources r = mContext.getResources();
        float px = numberOfPixel * (r.getDisplayMetrics().density);
        return (int) px;
    }
}
