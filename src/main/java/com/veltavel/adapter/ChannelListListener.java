package com.veltavel.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.veltavel.b.Channel;
import com.veltavel.b.ChannelManager;
import com.veltavel.util.Logger;
import com.cybedor.live.MainActivity;
import com.cybedor.live.MainViewHolder;

/**
 * Channel column handling. state.groupIndex is the group and state.channelPosition is the
 * row inside that group.
 */
public class ChannelListListener implements View.OnFocusChangeListener, View.OnKeyListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
    MainActivity activity;
    RecyclerView channelList;
    MainViewHolder state;

    public ChannelListListener(MainActivity activity, RecyclerView channelList, MainViewHolder state) {
        this.activity = activity;
        this.channelList = channelList;
        this.state = state;
    }

    /**
     * Focus arriving at the column is passed on to the row at state.channelPosition, at once or,
     * when that row is not laid out yet, through message 66.
     */
    @Override
    public void onFocusChange(View v, boolean isFocus) {
        if (isFocus) {
            View view = channelList.getLayoutManager().findViewByPosition(state.channelPosition);
            if (view != null) {
                view.requestFocus();
            } else {
                // the row is not laid out yet: scroll to it and let the handler focus it (message 66)
                channelList.scrollToPosition(state.channelPosition);
                activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(66, state.channelPosition, 0));
            }
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        playChannel(position);
    }

    /**
     * Keep this order: the activity handles the selection before the state shows the special
     * group's playbill.
     */
    private void playChannel(int position) {
        activity.onChannelSelected(position);
        state.showPlaybillIfFocused();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // UP acts only on the first row. Elsewhere it breaks out and returns false, so default
        // focus search moves up.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (state.channelPosition == 0) {
                        // Switching groups is refused with a shake when this is the first group or
                        // the previous group is empty.
                        if (0 == state.groupIndex || ChannelManager.getInstance().isGroupEmpty(state.groupIndex - 1)) {
                            v.startAnimation(state.getShakeUpAnimation());
                            return true;
                        }
                        // requestTmpViewFocus, moveFocus and requestChannelFocus must run in this
                        // order. DOWN uses the same sequence with moveFocus(true).
                        state.requestTmpViewFocus();
                        activity.moveFocus(false);
                        state.requestChannelFocus(keyCode);
                        return true;
                    }
                    break;
                // DOWN is always consumed. Inside the list the next row is focused only if it is
                // already laid out; otherwise focus stays put.
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    int count = channelList.getAdapter().getItemCount();
                    if (state.channelPosition == (count - 1)) {
                        if (activity.isLastGroup() || ChannelManager.getInstance().isGroupEmpty(state.groupIndex + 1)) {
                            v.startAnimation(state.getShakeDownAnimation());
                            return true;
                        }
                        state.requestTmpViewFocus();
                        activity.moveFocus(true);
                        state.requestChannelFocus(keyCode);
                        return true;
                    } else {
                        channelList.scrollToPosition(state.channelPosition + 1);
                        View nextView = channelList.getLayoutManager().findViewByPosition(state.channelPosition + 1);
                        if (nextView != null) {
                            nextView.requestFocus();
                        }
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // The delayed message 50 carries the pressed view as its object and fires 215
                    // ms after the playbill is marked shown.
                    if (!state.isPlaybillShown()) {
                        state.setPlaybillShown(true);
                        // open the playbill panel after a short delay
                        activity.uiHandler.sendMessageDelayed(activity.uiHandler.obtainMessage(50, v), 215);
                    } else {
                        enterList(v, false);
                    }

                    return true;
                // LEFT hides the playbill and sends focus back to the group column.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    state.setPlaybillShown(false);
                    activity.focusCurrentGroup();
                    return true;

            }
        }
        return false;
    }

    private boolean isSpecialGroup() {
        return ChannelManager.getInstance().isSpecialGroup(state.groupIndex);
    }

    /**
     * True only when looking back at exactly the row under the cursor, which requires the
     * activity's channel and group indices to both match.
     */
    private boolean isPlayingSelected() {
        return (activity.lookbackController.isPlaying() &&
                (activity.channelIndex == state.channelPosition) &&
                (activity.groupIndex == state.groupIndex));
    }

    /**
     * Returns false when no row is laid out at index, so callers can fall back to row 0.
     */
    private boolean focusItem(int index) {
        boolean focused = false;
        View nextView = state.getPlaybillRecycler().getLayoutManager().findViewByPosition(index);
        if (nextView != null) {
            nextView.requestFocus();
            focused = true;
        }

        return focused;
    }

    /**
     * Returns true when it stops early (no playbill, not focusable, or special group). Returns
     * false after trying to focus an entry in a regular playbill. cleared chooses the live index
     * over the remembered position.
     */
    public boolean enterList(View view, boolean cleared) {
        if (!state.hasPlaybill()) {
            return true;
        }

        if (!state.isPlaybillFocusable()) {
            view.startAnimation(state.getShakeRightAnimation());
            return true;
        }

        // Special groups never update navigationController.selectedIndex.
        if (isSpecialGroup()) {
            if (PlaybillSourceAdapter.isSelectedMarkVisible()) {
                if (!focusItem(MainActivity.currentChannel.currentIndex)) {
                    focusItem(0);
                }
            } else {
                focusItem(0);
            }
            return true;
        }

        if (isPlayingSelected()) {
            if (!focusItem(activity.lookbackController.getCurrentIndex())) {
                focusItem(0);
            }
        } else {
            int position;
            if (cleared) {
                position = activity.lookbackController.getProgramCount();
            } else {
                position = activity.navigationController.selectedIndex;
            }

            // The fallback also stores 0. For example, a remembered position 7 with no laid-out
            // row focuses row 0 and sets navigationController.selectedIndex to 0.
            if (!focusItem(position)) {
                focusItem(0);
                position = 0;
            }

            activity.navigationController.selectedIndex = position;
        }

        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // channelPosition changes even when the lookup below returns null. In that case the
        // failure is only logged and no playbill update is scheduled.
        state.channelPosition = position;

        Channel channel = ChannelManager.getInstance().getChannel(state.groupIndex, state.channelPosition);
        if (channel == null) {
            String message = String.format("get channel null: %s_%s", state.groupIndex, state.channelPosition);
            Logger.warn("channellist", message);
        } else {
            activity.scheduleUpdatePlaybill(state.groupIndex, channel);
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
