package com.cybedor.live;

import android.view.View;

import com.veltavel.b.Channel;
import com.veltavel.b.ChannelManager;

class ArrowRightClickListener implements View.OnClickListener{
    final MainViewHolder outer;

    ArrowRightClickListener(MainViewHolder outer) {this.outer = outer;}
    @Override
    public void onClick(View view) {
        // This opens the playbill, then schedules a refresh for the current channel. If no channel
        // exists at the stored group and position, the refresh is skipped.
        outer.setPlaybillShown(true);
        Channel ch = ChannelManager.getInstance().getChannel(outer.groupIndex, outer.channelPosition);
        if (ch != null) {
            MainActivity activity = outer.activity;
            activity.scheduleUpdatePlaybill(outer.groupIndex, ch);
        }

    }
}
