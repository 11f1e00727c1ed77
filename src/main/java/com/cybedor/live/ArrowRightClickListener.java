/*
 * Opens the playbill panel when the right arrow is clicked. If the holder's current group and
 * position resolve to a channel, it then asks the activity to schedule a playbill update for that
 * channel.
 */
package com.cybedor.live;

import android.view.View;

import com.veltavel.b.Channel;
import com.veltavel.b.ChannelManager;

class ArrowRightClickListener implements View.OnClickListener{
    final MainViewHolder viewHolder;

    ArrowRightClickListener(MainViewHolder viewHolder) {this.viewHolder = viewHolder;}
    @Override
    public void onClick(View view) {
        viewHolder.setPlaybillShown(true);
        Channel ch = ChannelManager.getInstance().getChannel(viewHolder.groupIndex, viewHolder.channelPosition);
        if (ch != null) {
            MainActivity activity = viewHolder.activity;
            activity.scheduleUpdatePlaybill(viewHolder.groupIndex, ch);
        }

    }
}
