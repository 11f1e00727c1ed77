/*
 * Key handler for the paired menu and option lists. Each instance holds its own list and the other
 * list, uses left and right to move focus between them, and shakes the selected row at the list
 * edges. Only down on the last row consumes the event; other keys return false, so the ListView
 * still moves its own selection.
 */
package com.cybedor.live;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

class ListKeyListener implements View.OnKeyListener {

    ListKeyListener(ChannelListController controller, ListView lst, int listId, ListView preListView) {
        this.controller = controller;
        this.listView = lst;
        this.listId = listId;
        this.otherListView = preListView;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            switch (keyCode) {

                case KeyEvent.KEYCODE_DPAD_UP:
                    // Only the first row shakes; getSelectedView is null when nothing is selected.
                    if (listView.getSelectedItemPosition() == 0 && listView.getSelectedView() != null)
                            listView.getSelectedView().startAnimation(controller.viewHolder.getShakeUpAnimation());
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (listView.getSelectedItemPosition() == (listView.getCount() - 1) ) {
                        if (listView.getSelectedView() != null)
                            listView.getSelectedView().startAnimation(controller.viewHolder.getShakeDownAnimation());
                        // Consuming down on the last row keeps the ListView from handling it, so
                        // focus stays in the list.
                        return true;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Left from the option list restores the menu row saved in selectedMenuIndex
                    // before focusing the menu. ListFocusListener sets the same row again when the
                    // menu gains focus.
                    if (14 == listId) {
                        otherListView.setSelection(controller.activity.selectedMenuIndex);
                        otherListView.requestFocus();
                    } else if (listView.getSelectedView() != null)
                        listView.getSelectedView().startAnimation(controller.viewHolder.getShakeLeftAnimation());
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Right from the menu list refocuses the option list at selectedOptionIndex;
                    // other lists shake instead.
                    if (13 == listId) {
                        otherListView.setSelection(controller.activity.selectedOptionIndex);
                        otherListView.requestFocus();
                    } else if (listView.getSelectedView() != null)
                        listView.getSelectedView().startAnimation(controller.viewHolder.getShakeRightAnimation());
                    break;
            }
        }

        return false;
    }

    final ListView listView;
    final ChannelListController controller;
    final int listId;
    final ListView otherListView;
}
