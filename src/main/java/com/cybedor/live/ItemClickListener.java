package com.cybedor.live;

import android.view.View;
import android.widget.AdapterView;

class ItemClickListener implements AdapterView.OnItemClickListener {

    ItemClickListener(ChannelListController controller, int listId) {
        this.controller = controller;
        this.listId = listId;
    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        if (13 == listId) {

            controller.activity.showMenuOptions(position);
        }
        else if (14 == listId) {

            // A clicked option is applied according to the menu row in selectedMenuIndex: 0 changes
            // source, 1 sets the video ratio, 2 switches player. Other menu rows ignore clicks.
            int index = controller.activity.selectedMenuIndex;
            switch (index) {

                case 0:
                    controller.activity.changeSource(position);
                    break;

                case 1:
                    controller.activity.setVideoRatio(position);
                    break;

                case 2:
                    controller.activity.switchPlayer(position);
                    break;
            }
        }
    }

    final int listId;
    final ChannelListController controller;
}
