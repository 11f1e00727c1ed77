package com.veltavel.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.hema.live.R;
import com.cybedor.live.MainActivity;
import com.cybedor.live.MainViewHolder;
import com.cybedor.widget.MScollingTextView;
import com.veltavel.b.Channel;

/**
 * Lists channel.playSources. selectedMarkVisible is static, so it is shared by every instance and
 * also read by ChannelListListener.
 */
public class PlaybillSourceAdapter extends RecyclerView.Adapter<PlaybillSourceAdapter.SourceViewHolder> {

    private MainActivity activity;
    private static boolean selectedMarkVisible = false;
    private int selectedIndex = -1;
    /**
     * Must be set before the adapter is laid out, because getItemCount reads playSources from it.
     */
    public Channel channel;

    public PlaybillSourceAdapter(MainActivity activity) {
        this.activity = activity;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
        // selectedIndex is copied here, but binding compares against channel.currentIndex
        // directly.
        selectedIndex = this.channel.currentIndex;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        refreshAllItems();
    }

    public static void setSelectedMarkVisible(boolean selectedMarkVisible) {
        PlaybillSourceAdapter.selectedMarkVisible = selectedMarkVisible;
    }

    public static boolean isSelectedMarkVisible() {
        return selectedMarkVisible;
    }

    public void refreshAllItems() {
        // Every source index goes through notifyItemChanged, because after a switch the previously marked row is
        // not tracked.
        for (int i = 0; i < this.channel.playSources.size(); i++) {
            notifyItemChanged(i);
        }
    }

    @Override
    public int getItemCount() {
        return channel.playSources.size();
    }

    @Override
    public void onBindViewHolder(SourceViewHolder holder, int position) {

        holder.sourceName.setText(channel.playSources.get(position).alias);
        // The mark needs both the static flag and a position equal to channel.currentIndex.
        // INVISIBLE keeps the icon's space.
        if (selectedMarkVisible && position == channel.currentIndex) {
            holder.sourceIcon.setVisibility(View.VISIBLE);
        } else {
            holder.sourceIcon.setVisibility(View.INVISIBLE);
        }

        holder.itemView.setOnClickListener(holder);
        holder.itemView.setOnKeyListener(holder);
        holder.itemView.setOnFocusChangeListener(holder);
    }

    @Override
    public SourceViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View view = LinearLayout.inflate(activity, R.layout.playbill_source_item, null);

        return new SourceViewHolder(view);
    }

    class SourceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener {
        private MScollingTextView sourceName;
        private ImageView sourceIcon;

        public SourceViewHolder(View itemView) {
            super(itemView);
            sourceName = (MScollingTextView) itemView.findViewById(R.id.playbill_source_tv);
            sourceIcon = (ImageView) itemView.findViewById(R.id.playbill_source_img);
        }

        @Override
        public void onClick(View v) {
            // The switch happens before the refresh so rows rebind against the new selection.
            activity.switchSource(getAdapterPosition());
            refreshAllItems();
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // UP on the first row, DOWN on the last row and RIGHT always shake and consume the
            // key. LEFT returns focus to the channel row at channelPosition. Other keys return
            // false.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && getAdapterPosition() == 0) {
                    itemView.startAnimation(MainViewHolder.getInstance().getShakeUpAnimation());
                    return true;
                }

                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    itemView.startAnimation(MainViewHolder.getInstance().getShakeRightAnimation());
                    return true;
                }

                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && getAdapterPosition() == channel.playSources.size() - 1) {
                    itemView.startAnimation(MainViewHolder.getInstance().getShakeDownAnimation());
                    return true;
                }

                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    MainViewHolder.getInstance().getChannelRecyclerView().getLayoutManager().findViewByPosition(MainViewHolder.getInstance().channelPosition).requestFocus();
                    return true;
                }
            }

            return false;
        }

        @Override
        public void onFocusChange(View v, boolean isFocus) {
            if (isFocus) {
                sourceName.setFocus(true);
            } else {
                sourceName.setFocus(false);
            }
        }
    }
}
