/*
 * Binds the user's tickets to list rows inflated from a layout looked up by name, reusing rows
 * through a holder kept in each view's tag. The badge is shown or hidden by helper.isUpdated,
 * which may also write to the database, so binding a row can record that ticket's updated_at as
 * seen.
 */
package com.cyvelix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvelix.db.KF5SDKtoHelper;
import com.cyvelix.model.Requester;
import com.cyvelix.utils.ResourceIDFinder;

import java.util.List;

/**
 * One row per ticket: its title, last update time and status, and the update badge that the
 * local database decides.
 */
public class FeedBackAdapter extends BaseAdapter {

    private List<Requester> list;
    private Context context;
    private KF5SDKtoHelper helper;

    public FeedBackAdapter(List<Requester> list, Context context, KF5SDKtoHelper helper) {
        this.list = list;
        this.context = context;
        this.helper = helper;
        // Initialised here so the name lookups in getView can run.
        ResourceIDFinder.init(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Requester getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids shift when the list changes.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // A new row is inflated against the parent without attaching it, and its four views are
        // found once and kept in the tag; a recycled row reuses that holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(ResourceIDFinder.getResLayoutID("look_feed_back_listitem"), viewGroup, false);
            holder.tvTitle = (TextView) convertView.findViewById(ResourceIDFinder.getResIdID("look_feed_back_listitem_title"));
            holder.tvTime = (TextView) convertView.findViewById(ResourceIDFinder.getResIdID("look_feed_back_listitem_time"));
            holder.tvStatus = (TextView) convertView.findViewById(ResourceIDFinder.getResIdID("look_feed_back_listitem_status"));
            holder.imgUpdate = (ImageView) convertView.findViewById(ResourceIDFinder.getResIdID("look_feed_back_listitem_update"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Requester requester = getItem(i);
        holder.tvTitle.setText(requester.getTitle());
        holder.tvTime.setText(requester.getUpdated_at());
        holder.tvStatus.setText(requester.getStatus());
        // INVISIBLE rather than GONE keeps the badge's space, so rows stay aligned. isUpdated runs
        // on every bind, scrolling included.
        holder.imgUpdate.setVisibility(helper.isUpdated(requester) ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    /**
     * Filled once when a row is inflated, then read back from the tag on reuse.
     */
    private class ViewHolder {
        TextView tvTitle;
        TextView tvTime;
        TextView tvStatus;
        ImageView imgUpdate;
    }
}
