package com.cybedor.live;

import android.view.View;

import com.hema.live.R;
import com.veltavel.adapter.PlaybillAdapter;
import com.veltavel.lookback.ProgramItem;
import com.veltavel.util.DeviceUtils;

import java.util.ArrayList;

class LookbackItemClickListener implements PlaybillAdapter.PlaybillClickListener {

    LookbackItemClickListener(ChannelListController controller, ArrayList<ProgramItem> list, String channelCode) {
        this.controller = controller;
        this.items = list;
        this.channelCode = channelCode;
    }
    @Override
    public void onItemSelect(View view, int position) {

        // programs after the current one have not started yet
        if (position <= controller.currentProgramIndex) {

            controller.lookbackManager.playProgram(items, channelCode, position, controller.adapter);

            // Choosing the current program's row itself, if lookback still reports playing, calls
            // playChannel for the activity's current group and channel.
            if (position == controller.currentProgramIndex) {

                if (controller.lookbackManager.isPlaying()) {

                    controller.activity.playChannel(controller.activity.groupIndex,
                            controller.activity.channelIndex);
                }
            }

            // The view holder's groupIndex is compared with the activity's groupIndex; a
            // mismatch in either pair triggers syncCurrentChannel.
            if (controller.activity.groupIndex != controller.viewHolder.groupIndex ||
                    controller.activity.channelIndex != controller.viewHolder.channelPosition) {

                controller.activity.syncCurrentChannel();
            }

            // The name shown is the current program's, not the clicked one; an out-of-range
            // currentProgramIndex shows an empty name.
            if (controller.currentProgramIndex >= items.size())
                controller.viewHolder.showChannelName("");
            else
                controller.viewHolder.showChannelName(items.get(controller.currentProgramIndex).title);
        }
        else {

            DeviceUtils.showToastRes(R.string.show_hasnot_start, controller.activity);
        }
    }

    final ArrayList<ProgramItem> items;
    final String channelCode;
    final ChannelListController controller;
}
