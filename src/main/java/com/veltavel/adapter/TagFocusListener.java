package com.veltavel.adapter;

import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.cybedor.live.MainViewHolder;

/**
 * Handles the tag column. controller.groupIndex holds the current tag index and is kept equal to
 * the adapter's selectedIndex by selectTag.
 */
public class TagFocusListener implements View.OnFocusChangeListener, View.OnKeyListener, AdapterView.OnItemClickListener {

    private RecyclerView tagList;
    private Handler handler;
    private MainViewHolder controller;
    private TagListAdapter tagAdapter;

    public TagFocusListener(MainViewHolder controller, RecyclerView tagList, Handler handler, TagListAdapter tagAdapter) {
        this.tagList = tagList;
        this.handler = handler;
        this.controller = controller;
        this.tagAdapter = tagAdapter;
    }

    @Override
    public void onFocusChange(View v, boolean isFocus) {
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only ACTION_DOWN is handled. Key-up events and other keys return false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    // On the first tag, UP only shakes the row, as DOWN does on the last one.
                    if (controller.groupIndex == 0) {
                        v.startAnimation(controller.getShakeUpAnimation());
                    } else {
                        selectTag(controller.groupIndex - 1);
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // On the last tag, DOWN only shakes the row instead of moving. The key is
                    // consumed either way.
                    if (controller.groupIndex == tagAdapter.getItemCount() - 1){
                        v.startAnimation(controller.getShakeDownAnimation());
                    } else {
                        selectTag(controller.groupIndex + 1);
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // While the media state is idle, moving right is refused with a shake.
                    if (controller.isChannelListEmpty()) {
                        v.startAnimation(controller.getShakeRightAnimation());
                    } else {
                        openNextPanel();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    v.startAnimation(controller.getShakeLeftAnimation());
                    return true;
            }
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectTag(position);
    }

    private void openNextPanel() {
        controller.focusCurrentChannel();
    }

    /**
     * groupIndex is set before the adapter so both agree. Message 1002 is sent in every case,
     * after the focus or scroll branch. For example, selecting an off-screen tag 3 sends 40 and
     * then 1002, both with arg1 = 3.
     */
    private void selectTag(int position) {
        controller.groupIndex = position;
        tagAdapter.setSelectedIndex(controller.groupIndex);
        View view = tagList.getLayoutManager().findViewByPosition(position);
        if (view != null) {
            view.requestFocus();
        } else {
            // the tag is not laid out yet: scroll to it and let the handler finish the selection
            tagList.scrollToPosition(position);
            Message msg = handler.obtainMessage(40);
            msg.arg1 = position;
            handler.sendMessage(msg);
        }

        Message msg = handler.obtainMessage(1002);
        msg.arg1 = position;
        handler.sendMessage(msg);
    }
}
