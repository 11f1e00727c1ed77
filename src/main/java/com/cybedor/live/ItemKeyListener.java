/*
 * Handles D-pad key-down events on playbill rows. Up on the first row and right on any row shake
 * the row, down moves focus one row lower, and left sends focus back to the channel list. Only
 * down consumes the event; other keys and every key-up return false, so default handling still
 * runs.
 */
package com.cybedor.live;

import android.view.KeyEvent;
import android.view.View;

import com.veltavel.adapter.PlaybillAdapter;
import com.veltavel.util.Logger;

class ItemKeyListener implements PlaybillAdapter.PlaybillKeyListener {

    ItemKeyListener(ChannelListController controller) {
        this.controller = controller;
    }
    @Override
    public boolean onItemKey(View view, int keyCode, KeyEvent event, int selPosition) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            switch (keyCode) {

                case KeyEvent.KEYCODE_DPAD_UP:

                    if (selPosition == 0)
                        view.startAnimation(controller.viewHolder.getShakeUpAnimation());
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:

                    // Scrolling first lets the layout manager lay out row selPosition + 1; if it
                    // still has no view, for example below the last row, the current row shakes
                    // down instead.
                    controller.viewHolder.getPlaybillRecycler().scrollToPosition(selPosition + 1);
                    View actionView = controller.viewHolder.getPlaybillRecycler().getLayoutManager().findViewByPosition(selPosition + 1);
                    if (actionView != null)
                        actionView.requestFocus();
                    else
                        view.startAnimation(controller.viewHolder.getShakeDownAnimation());
                    // Down is consumed whether focus moved or the row only shook.
                    return true;

                case KeyEvent.KEYCODE_DPAD_LEFT:

                    // This looks in the controller's channel recyclerView, not the playbill
                    // recycler; a row that is not laid out only logs a warning.
                    actionView = controller.recyclerView.getLayoutManager().findViewByPosition(controller.viewHolder.channelPosition);
                    if (actionView != null)
                        actionView.requestFocus();
                    else {

                        Logger.warn("MainListener", "actionView is null in key left");
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:

                    view.startAnimation(controller.viewHolder.getShakeRightAnimation());
                    break;
            }

            return false;
        }

        return false;
    }

    final ChannelListController controller;
}
