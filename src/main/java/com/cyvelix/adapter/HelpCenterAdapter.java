/*
 * Binds help-center items to one-line rows showing each item's value as its title. Rows are
 * recycled through a holder kept in the view's tag, and the key is not shown.
 */
package com.cyvelix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvelix.model.HelpCenterItem;
import com.cyvelix.utils.ResourceIDFinder;

import java.util.List;

/**
 * One row per category, forum or post, showing its title.
 */
public class HelpCenterAdapter extends BaseAdapter {

    private List<HelpCenterItem> list;
    private Context context;

    public HelpCenterAdapter(List<HelpCenterItem> list, Context context) {
        this.list = list;
        this.context = context;
        // Initialised here so getView's name lookups can run.
        ResourceIDFinder.init(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public HelpCenterItem getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id; a caller gets the item's key through getItem.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // The layout is inflated and its title view found only for a new row; a recycled row
        // reuses the holder from its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(ResourceIDFinder.getResLayoutID("help_center_listitem"), viewGroup, false);
            holder.tvTitle = (TextView) convertView.findViewById(ResourceIDFinder.getResIdID("help_center_item_title"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tvTitle.setText(getItem(i).getValue());
        return convertView;
    }

    private class ViewHolder {
        TextView tvTitle;
    }
}
