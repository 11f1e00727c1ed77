package com.cybedor.live;

import android.view.View;

class ArrowLeftClickListener implements View.OnClickListener{
    final MainViewHolder viewHolder;
    ArrowLeftClickListener(MainViewHolder viewHolder) {this.viewHolder = viewHolder;}

    @Override
    public void onClick(View view) {
        // This closes the playbill. When ChannelListController.enabled is set, the playbill list
        // is also hidden.
        viewHolder.setPlaybillShown(false);
        if(ChannelListController.enabled)
            viewHolder.playbillRecycler.setVisibility(View.GONE);
    }
}
