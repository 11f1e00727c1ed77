package com.cybedor.live;

import android.view.View;

class ArrowLeftClickListener implements View.OnClickListener{
    final MainViewHolder outer;
    ArrowLeftClickListener(MainViewHolder outer) {this.outer = outer;}

    @Override
    public void onClick(View view) {
        // This closes the playbill. When ChannelListController.enabled is set, the playbill list
        // is also hidden.
        outer.setPlaybillShown(false);
        if(ChannelListController.enabled)
            outer.playbillRecycler.setVisibility(View.GONE);
    }
}
