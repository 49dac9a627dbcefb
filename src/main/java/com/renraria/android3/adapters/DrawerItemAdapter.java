/*
 * Fills the navigation drawer with icon-and-title rows from a list of DrawerItem objects. getView,
 * getCount and getItem override the array adapter's own storage and read the list that was passed
 * in, so removeSyncResponses changes what the drawer shows by editing that list and calling
 * notifyDataSetChanged.
 */
package com.renraria.android3.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renraria.android3.R;
import com.renraria.android3.views.DrawerItem;

import java.util.List;

public class DrawerItemAdapter extends ArrayAdapter<DrawerItem> {

    private final LayoutInflater layoutInflater;
    List<DrawerItem> drawerItems;
    Context context;

    public DrawerItemAdapter(Context context, List<DrawerItem> drawerItems) {
        // Only the layout id goes to the superclass. The items stay in drawerItems, which the
        // overridden getters read.
        super(context, R.layout.main_drawer_nav_item);
        this.layoutInflater = LayoutInflater.from(context);
        this.drawerItems = drawerItems;
        this.context = context;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A reused row already carries its ViewHolder tag, so no inflation or lookup is needed.
        if (view != null) {
            holder = (ViewHolder)view.getTag();
        } else {
            view = layoutInflater.inflate(R.layout.main_drawer_nav_item,viewGroup,false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }
        holder.imageViewIcon.setImageResource(drawerItems.get(i).getIconId());
        holder.textViewTitle.setText(drawerItems.get(i).getTitle());
        return view;
    }

    @Override
    public int getCount() {
        return drawerItems.size();
    }

    @Override
    public DrawerItem getItem(int i) {
        return drawerItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    // Drops the first drawer item when the full set of six items is shown
    public void removeSyncResponses() {
        // Because of the size check, a second call made after the list has dropped to five items
        // removes nothing.
        if (drawerItems.size() == 6) {
            drawerItems.remove(0);
            notifyDataSetChanged();
        }
    }

    private static class ViewHolder {
        ImageView imageViewIcon;
        TextView textViewTitle;
        public ViewHolder(View v) {
            this.imageViewIcon = v.findViewById(R.id.icon);
            this.textViewTitle = v.findViewById(R.id.title);
        }
    }
}
