/*
 * Binds ticket attribute lines to rows showing each field's name and value side by side. Rows are
 * recycled through a holder kept in the view's tag.
 */
package com.cyvelix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvelix.model.UserField;
import com.cyvelix.utils.ResourceIDFinder;

import java.util.List;

/**
 * One row per ticket attribute, showing its name and value.
 */
public class UserFieldAdapter extends BaseAdapter {

    private List<UserField> list;
    private Context context;

    public UserFieldAdapter(List<UserField> list, Context context) {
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
    public UserField getItem(int i) {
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
        // Both text views are found once, when a row is first inflated; a recycled row takes them
        // from its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(ResourceIDFinder.getResLayoutID("user_field_item"), viewGroup, false);
            holder.tvName = (TextView) convertView.findViewById(ResourceIDFinder.getResIdID("user_field_name"));
            holder.tvValue = (TextView) convertView.findViewById(ResourceIDFinder.getResIdID("user_field_value"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        UserField field = getItem(i);
        holder.tvName.setText(field.getName());
        // Null values, which the entity builders leave for missing keys, are passed straight to
        // setText.
        holder.tvValue.setText(field.getValue());
        return convertView;
    }

    private class ViewHolder {
        TextView tvName;
        TextView tvValue;
    }
}
