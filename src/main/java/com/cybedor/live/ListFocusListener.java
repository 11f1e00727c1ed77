/*
 * Focus handler attached to each list; only listId 13 reacts, so focus changes on any other list
 * leave its state alone.
 */
package com.cybedor.live;

import android.view.View;
import android.widget.ListView;

class ListFocusListener implements View.OnFocusChangeListener {

    ListFocusListener(ChannelListController controller, int listId, ListView lst) {
        this.controller = controller;
        this.listId = listId;
        this.listView = lst;
    }
    @Override
    public void onFocusChange(View view, boolean hasFocus) {

        // 13: menu list, 14: option list
        switch(this.listId) {

            case 13:
                // The menu list is marked selected while it is unfocused, and its selection is
                // reset to selectedMenuIndex whether focus is gained or lost.
                listView.setSelected(!hasFocus);
                listView.setSelection(controller.activity.selectedMenuIndex);
                break;

            default:
                break;
        }
    }

    final ChannelListController controller;
    final ListView listView;
    final int listId;
}
