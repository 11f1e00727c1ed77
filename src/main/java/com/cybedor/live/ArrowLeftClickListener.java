package com.cybedor.live;

import android.view.View;

class ArrowLeftClickListener implements View.OnClickListener{
    final MainViewHolder viewHolder;
    ArrowLeftClickListener(MainViewHolder viewHolder) {this.viewHolder = viewHolder;}

    @Override
    public void onClick(View view) {
        // This closes the playbill. Once the screen has been touched, the playbill list
        // is also hidden.
        viewHolder.setPlaybillShown(false);
        if(ChannelListController.touchUsed)
            viewHolder.playbillRecycler.setVisibility(View.GONE);
    }
}
