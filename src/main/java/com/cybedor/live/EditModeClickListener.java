/*
 * Click handler that turns edit mode on: it shows the lock icon and hides both the unlock icon and
 * the live layout.
 */
package com.cybedor.live;

import android.view.View;

class EditModeClickListener implements View.OnClickListener {

    EditModeClickListener(ChannelListController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View view) {

        controller.editMode = true;
        controller.viewHolder.setLockIconVisible(controller.editMode);
        controller.viewHolder.setUnlockIconVisible(!controller.editMode);
        controller.viewHolder.setLiveLayoutVisible(!controller.editMode);
    }

    final ChannelListController controller;
}
