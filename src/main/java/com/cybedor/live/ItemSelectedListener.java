package com.cybedor.live;

import android.view.View;
import android.widget.AdapterView;

class ItemSelectedListener implements AdapterView.OnItemSelectedListener {

    ItemSelectedListener(ChannelListController controller, int listId) {

        this.controller = controller;
        this.listId = listId;
    }
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        switch (listId) {

            // Moving over a menu row refreshes the options at once; moving over an option row only
            // records selectedOptionIndex, which the right key later restores.
            case 13:
                controller.activity.showMenuOptions(i);
                break;

            case 14:
                controller.activity.selectedOptionIndex = i;
                break;

            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    final ChannelListController controller;
    final int listId;
}
