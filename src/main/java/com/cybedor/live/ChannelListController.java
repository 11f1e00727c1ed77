package com.cybedor.live;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.veltavel.adapter.PlaybillAdapter;
import com.veltavel.lookback.LookBackManager;
import com.veltavel.lookback.ProgramItem;

import java.util.ArrayList;

/**
 * Holds the state shared by the listeners it creates: selection indices, edit mode, and references
 * to the activity and views.
 */
public class ChannelListController {

    public ChannelListController(MainActivity act, MainViewHolder holder, LookBackManager manager) {
        this.activity = act;
        this.viewHolder = holder;
        this.lookbackManager = manager;
        bindRecyclerView();
    }

    private void bindRecyclerView() {

        this.recyclerView = this.viewHolder.getChannelRecyclerView();
    }

    /**
     * Listeners compare res with 13 for the menu list and 14 for the option list.
     */
    public void setFocusListener(ListView lst, int res) {
        lst.setOnFocusChangeListener(new ListFocusListener(this, res, lst));
    }

    public void setItemSelectedListener(ListView lst, int res) {
        lst.setOnItemSelectedListener(new ItemSelectedListener(this, res));
    }

    public void setItemClickListener(ListView lst, int res) {
        lst.setOnItemClickListener(new ItemClickListener(this, res));
    }

    public void setKeyListener(ListView lst, ListView preListView, int res) {
        lst.setOnKeyListener(new ListKeyListener(this, lst, res, preListView));
    }

    /**
     * The adapter is stored for the click listener to pass on; that listener also keeps this
     * program list and channel code.
     */
    public void bindLookbackCallbacks(PlaybillAdapter adapter, ArrayList<ProgramItem> list, String channelCode) {

        this.adapter = adapter;
        adapter.setKeyListener(new ItemKeyListener(this));
        adapter.setItemClickListener(new LookbackItemClickListener(this, list, channelCode));
        adapter.setFocusListener(new ItemFocusChangeListener(this));
    }

    public void setTouchListener() {
        viewHolder.getVideoHolder().setOnTouchListener(new VideoTouchListener(this));
    }

    public void setClickListeners() {
        viewHolder.getLockIcon().setOnClickListener(new ResetEditClickListener(this));
        viewHolder.getUnlockIcon().setOnClickListener(new EditModeClickListener(this));
    }

    /**
     * Both indices start equal; focus later moves selectedIndex, while currentProgramIndex marks the
     * last program that has started.
     */
    public void setPosition(int index) {
        selectedIndex = index;
        currentProgramIndex = index;
    }

    public int selectedIndex = 0;
    protected boolean editMode = false;
    /**
     * Set by the first touch. Static, so one value is shared by every controller.
     */
    public static boolean touchUsed = false;

    MainActivity activity = null;
    RecyclerView recyclerView = null;
    PlaybillAdapter adapter;
    MainViewHolder viewHolder;
    LookBackManager lookbackManager;

    int currentProgramIndex = 0;

}
