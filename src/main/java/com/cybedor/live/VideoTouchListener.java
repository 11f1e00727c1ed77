package com.cybedor.live;

import android.view.MotionEvent;
import android.view.View;

class VideoTouchListener implements View.OnTouchListener {

    VideoTouchListener(ChannelListController controller) {
        this.controller = controller;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Only touch-down is acted on, and false is returned so the view still receives the event.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

             // In edit mode the live layout stays hidden; otherwise a GONE layout calls
             // selectChannel for the current channel and any other visibility hides it.
             if (controller.editMode) {

                 controller.viewHolder.setLiveLayoutVisible(false);
                 controller.viewHolder.setLockIconVisible(true);
             }
             else {
                 int visibility = controller.viewHolder.getLiveLayoutVisibility();
                 if (View.GONE == visibility) {

                     controller.viewHolder.selectChannel(controller.activity.groupIndex,
                             controller.activity.channelIndex);
                 }
                 else {

                     controller.viewHolder.setLiveLayoutVisible(false);
                 }

                 controller.viewHolder.setUnlockIconVisible(true);
            }
        }

        return false;
    }

    final ChannelListController controller;
};
