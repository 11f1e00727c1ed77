/*
 * Click handler that leaves edit mode: editMode becomes false, the lock icon is hidden and the
 * unlock icon shown, and the live layout's visibility is left unchanged.
 */
package com.cybedor.live;

import android.view.View;

class ResetEditClickListener implements View.OnClickListener {

    ResetEditClickListener(ChannelListController controller) {
        this.controller = controller;
    }
    @Override
    public void onClick(View view) {

        controller.editMode = false;
        controller.viewHolder.setLockIconVisible(controller.editMode);
        controller.viewHolder.setUnlockIconVisible(!controller.editMode);
    }

    final ChannelListController controller;
}
