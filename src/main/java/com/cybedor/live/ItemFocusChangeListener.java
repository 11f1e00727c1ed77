/*
 * Playbill focus callback that copies the focused row's position into the controller's
 * selectedIndex; losing focus changes nothing, so the last focused row is kept.
 */
package com.cybedor.live;

import android.view.View;

import com.veltavel.adapter.PlaybillAdapter;

class ItemFocusChangeListener implements PlaybillAdapter.PlaybillFocusListener {

    ItemFocusChangeListener(ChannelListController controller) {
        this.controller = controller;
    }

    @Override
    public void onItemFocus(View view, boolean hasFocus, int position) {

        if (hasFocus)
            controller.selectedIndex = position;
    }

    final ChannelListController controller;
}
