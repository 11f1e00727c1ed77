package com.veltavel.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hema.live.R;
import com.cybedor.live.MainActivity;
import com.veltavel.b.Channel;
import com.veltavel.util.Logger;

import java.util.LinkedList;

/**
 * Keeps two marks. currentChannelCode/currentIndex give the channel whose program line is shown, and
 * selectedIndex gives the highlighted row. A value of -1 means no row yet.
 */
public class ChannelListAdapter extends RecyclerView.Adapter<ChannelListAdapter.ChannelViewHolder> {

    private ChannelListListener listener;
    private LinkedList<Channel> channels = new LinkedList<Channel>();
    private String currentChannelCode = "";
    private int currentIndex = -1;
    private int selectedIndex = -1;
    private String currentProgram = "";
    private MainActivity activity;

    public ChannelListAdapter(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Null becomes an empty list, so getItemCount always has a list to count. The no-channel text
     * follows whether the resulting list is empty.
     */
    public void setChannels(LinkedList<Channel> list) {
        if (list == null) {
            channels = new LinkedList<Channel>();
        } else {
            channels = list;
        }

        activity.uiController.setNoChannelTextVisible(channels.isEmpty());
    }

    /**
     * currentChannelCode is stored even when no channel matches, and currentIndex then keeps its
     * previous value. Binding matches rows by code, not by currentIndex.
     */
    public void setCurrentChannel(String channelCode) {
        currentChannelCode = channelCode;

        int old = currentIndex;
        for (int i = 0; i < channels.size(); i++) {
            // When codes repeat, the first match wins.
            if (channels.get(i).code.equals(channelCode)) {
                currentIndex = i;
                break;
            }
        }

        // old stays -1 until the first match, and that value is kept away from notifyItemChanged.
        if (old != -1) {
            notifyItemChanged(old);
        }
        notifyItemChanged(currentIndex);
    }

    /**
     * The new index goes through notifyItemChanged first. The old one goes through only if it is below
     * channels.size(), which skips indices left over from a longer previous list.
     */
    public void setSelectedIndex(int value) {
        int old = selectedIndex;
        selectedIndex = value;
        notifyItemChanged(selectedIndex);
        if (old < channels.size())
            notifyItemChanged(old);
    }

    /**
     * Only the current row is refreshed, because only that row displays the program text.
     */
    public void setCurrentProgram(String program) {
        currentProgram = program;

        notifyItemChanged(currentIndex);
    }

    public void setListener(ChannelListListener listener) {
        this.listener = listener;
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LinearLayout.inflate(activity, R.layout.channel_list_item, null);
        return new ChannelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        // INVISIBLE rather than GONE keeps the program area's space, so every row keeps the same
        // height.
        if (position < channels.size()) {
            if (channels.size() > 0 && position < channels.size()) {
                holder.channelName.setText(channels.get(position).getLabel());
                if (channels.get(position).code.equals(currentChannelCode)) {
                    holder.programLayout.setVisibility(View.VISIBLE);
                    holder.programText.setText(currentProgram);
                } else {
                    holder.programLayout.setVisibility(View.INVISIBLE);
                }

                // Both branches are needed because rows are reused for other positions.
                if (selectedIndex == position) {
                    holder.channelName.setSelected(true);
                } else {
                    holder.channelName.setSelected(false);
                }
            }
            holder.itemView.setOnClickListener(holder);
            holder.itemView.setOnKeyListener(holder);
            holder.itemView.setOnFocusChangeListener(holder);
        }
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    class ChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener {
        TextView channelName;
        ImageView signalIcon;
        TextView programText;
        RelativeLayout programLayout;

        public ChannelViewHolder(View view) {
            super(view);
            channelName = (TextView) view.findViewById(R.id.tv_channelName);
            signalIcon = (ImageView) view.findViewById(R.id.iv_signal_now);
            programText = (TextView) view.findViewById(R.id.tv_program);
            programLayout = (RelativeLayout) view.findViewById(R.id.rl_program);
        }

        /**
         * The click is reported first. Then the selection mark moves to this row, with both the
         * new and the old index going through notifyItemChanged, just as on focus gain.
         */
        @Override
        public void onClick(View v) {
            listener.onItemClick(null, v, getAdapterPosition(), 0);
            channelName.setSelected(true);
            if (getAdapterPosition() != selectedIndex) {
                int old = selectedIndex;
                selectedIndex = getAdapterPosition();
                ChannelListAdapter.this.notifyItemChanged(selectedIndex);
                ChannelListAdapter.this.notifyItemChanged(old);
            }
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            return listener.onKey(v, keyCode, event);
        }

        /**
         * Gaining focus moves the selection mark and reports onItemSelected with getAdapterPosition(). Losing focus
         * does nothing.
         */
        @Override
        public void onFocusChange(View v, boolean isFocus) {
            Logger.verbose("ChannelAdapter", "onFocusChange  " + getAdapterPosition() + " " + isFocus);
            if (isFocus) {
                channelName.setSelected(true);
                if (getAdapterPosition() != selectedIndex) {
                    int old = selectedIndex;
                    selectedIndex = getAdapterPosition();
                    ChannelListAdapter.this.notifyItemChanged(selectedIndex);
                    ChannelListAdapter.this.notifyItemChanged(old);
                }
                listener.onItemSelected(null, null, getAdapterPosition(), 0);
            }
        }
    }
}
