package com.cybedor.live;

import android.view.View;
import android.widget.AdapterView;

class ItemClickListener implements AdapterView.OnItemClickListener {

    ItemClickListener(ChannelListController controller, int listId) {
        this.controller = controller;
        this.listId = listId;
    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        if (13 == listId) {

            controller.activity.showMenuOptions(i);
        }
        else if (14 == listId) {

            // A clicked option is applied according to the menu row in selectedMenuIndex: 0 changes
            // source, 1 sets the video ratio, 2 switches player. Other menu rows ignore clicks.
            int index = controller.activity.selectedMenuIndex;
            switch (index) {

                case 0:
                    controller.activity.changeSource(i);
                    break;

                case 1:
                    controller.activity.setVideoRatio(i);
                    break;

                case 2:
                    controller.activity.switchPlayer(i);
                    break;
            }
        }
    }

    final int listId;
    final ChannelListController controller;
}
