package com.veltavel.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hema.live.R;

import java.util.ArrayList;

/**
 * BaseAdapter for the submenu. The row at selectedIndex shows the selected icon.
 */
public class SubmenuAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<String> items = new ArrayList<String>();
    private int selectedIndex = 0;

    public SubmenuAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getSubmenuName(position);
    }

    public String getSubmenuName(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Unlike the tag adapters, an empty list is accepted and only null is ignored.
     */
    public void setItems(ArrayList<String> list) {
        if (list != null) {
            items = list;
        }
    }

    /**
     * Only stores the index. Rows show the change the next time getView binds them.
     */
    public void setSelectedIndex(int value) {
        selectedIndex = value;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SubmenuViewHolder viewHolder;
        // New views get a holder stored as their tag. A recycled view is assumed to carry a
        // SubmenuViewHolder.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.submenu_list_item, null);
            viewHolder = new SubmenuViewHolder();
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_item_name);
            viewHolder.selectedIcon = (ImageView) convertView.findViewById(R.id.iv_selected);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SubmenuViewHolder) convertView.getTag();
        }

        // For an out-of-range position the view is returned with whatever it showed before.
        if (items.size() > 0) {
            if (position < items.size()) {
                viewHolder.nameView.setText(items.get(position));

                if (position == selectedIndex) {
                    viewHolder.selectedIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.selectedIcon.setVisibility(View.GONE);
                }
            }
        }

        return convertView;
    }

    class SubmenuViewHolder {
        TextView nameView;
        ImageView selectedIcon;
    }
}
