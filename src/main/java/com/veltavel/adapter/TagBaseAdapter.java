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
 * BaseAdapter counterpart of TagListAdapter that uses the same row layout and view ids, but only
 * the arrow marks the selection.
 */
public class TagBaseAdapter extends BaseAdapter{

    private Activity mActivity;
    private ArrayList<String> tags = new ArrayList<String>();
    private int selectedIndex = 0;

    public TagBaseAdapter(Activity mActivity) {
        this.mActivity = mActivity;
    }

    @Override
    public int getCount() {
        return tags.size();
    }

    @Override
    public Object getItem(int position) {
        return getTagName(position);
    }

    /**
     * Throws for positions outside the list, as ArrayList.get does.
     */
    public String getTagName(int position) {
        return tags.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A null or empty list is ignored and the previous tags stay.
     */
    public void setTags(ArrayList<String> list) {
        if (list != null && list.size() > 0) {
            tags = list;
        }
    }

    /**
     * Only stores the index. Rows show the change the next time getView binds them.
     */
    public void setSelectedIndex(int value) {
        selectedIndex = value;
    }

    @Override
    public View getView(int position, View convertV, ViewGroup parent) {
        TagBaseViewHolder tagBaseHolder;
        // New views get a holder stored as their tag. A recycled view is assumed to carry a
        // TagBaseViewHolder.
        if (convertV == null) {
            convertV = mActivity.getLayoutInflater().inflate(R.layout.tag_list_item, null);
            tagBaseHolder = new TagBaseViewHolder();
            tagBaseHolder.nameView = (TextView) convertV.findViewById(R.id.tv_tagName);
            tagBaseHolder.arrowView = (ImageView) convertV.findViewById(R.id.iv_arrow_right);
            convertV.setTag(tagBaseHolder);
        } else {
            tagBaseHolder = (TagBaseViewHolder) convertV.getTag();
        }

        // For an out-of-range position the view is returned with whatever it showed before.
        if (tags.size() > 0) {
            if (position < tags.size()) {
                tagBaseHolder.nameView.setText(tags.get(position));
                if (selectedIndex == position) {
                    tagBaseHolder.arrowView.setVisibility(View.VISIBLE);
                } else {
                    tagBaseHolder.arrowView.setVisibility(View.GONE);
                }
            }
        }

        return convertV;
    }

    class TagBaseViewHolder {
        TextView nameView;
        ImageView arrowView;
    }
}
