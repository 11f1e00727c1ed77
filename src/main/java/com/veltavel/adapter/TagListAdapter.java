package com.veltavel.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hema.live.R;

import java.util.ArrayList;

/**
 * One row per entry in tags. Only the row at selectedIndex shows the arrow and the selected text
 * state.
 */
public class TagListAdapter extends RecyclerView.Adapter<TagListAdapter.TagListViewHolder> {

    private Activity mActivity;
    private ArrayList<String> tags = new ArrayList<String>();
    private int selectedIndex = 0;

    private TagFocusListener listener;

    public TagListAdapter(Activity mActivity) {
        this.mActivity = mActivity;
    }

    /**
     * A null or empty list is ignored and the previous tags stay, so this method can never empty
     * the column.
     */
    public void setTags(ArrayList<String> list) {
        if (list != null && list.size() > 0) {
            tags = list;
        }
    }

    /**
     * old must be captured before the field is overwritten, so that both the previous and the new
     * row go through notifyItemChanged.
     */
    public void setSelectedIndex(int value) {
        int old = selectedIndex;
        selectedIndex = value;
        notifyItemChanged(old);
        notifyItemChanged(selectedIndex);
    }

    public void setListener(TagFocusListener listener) {
        this.listener = listener;
    }

    @Override
    public TagListViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LinearLayout.inflate(mActivity, R.layout.tag_list_item, null);
        view.setFocusable(true);
        return new TagListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TagListViewHolder holder, int position) {
        // Positions past the end of tags are left untouched, listeners included.
        if (position < tags.size()) {
            holder.tagName.setText(tags.get(position));
            // Both branches must set the arrow and the selected state, because a reused row still
            // carries the state of its previous position.
            if (selectedIndex == position) {
                holder.arrowIcon.setVisibility(View.VISIBLE);
                holder.tagName.setSelected(true);
            } else {
                holder.arrowIcon.setVisibility(View.GONE);
                holder.tagName.setSelected(false);
            }
            holder.itemView.setOnClickListener(holder);
            holder.itemView.setOnKeyListener(holder);
        }
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }


    class TagListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnKeyListener {

        TextView tagName;
        ImageView arrowIcon;

        public TagListViewHolder(View itemView) {
            super(itemView);
            tagName = (TextView) itemView.findViewById(R.id.tv_tagName);
            arrowIcon = (ImageView) itemView.findViewById(R.id.iv_arrow_right);
        }

        @Override
        public void onClick(View v) {
            // listener is used without a check, so setListener has to run before any row can be
            // clicked.
            listener.onItemClick(null, v, getAdapterPosition(), 0);
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Keys are forwarded only while this row holds focus. Returning false otherwise lets
            // the default key handling run.
            if (v.hasFocus()) {
                return listener.onKey(v, keyCode, event);
            }
            return false;
        }
    }
}
