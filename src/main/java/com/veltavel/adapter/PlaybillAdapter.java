package com.veltavel.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hema.live.R;
import com.cybedor.widget.MScollingTextView;
import com.veltavel.lookback.ProgramItem;
import com.veltavel.util.Logger;

import java.util.ArrayList;

/**
 * Icons appear only on rows up to currentIndex: earlier rows get the lookback icon, and
 * currentIndex gets the living icon. While looking back, the current row switches to icon_live,
 * and the lookback row shows icon_looking_back only if its title equals currentProgram.
 */
public class PlaybillAdapter  extends RecyclerView.Adapter<PlaybillAdapter.PlaybillViewHolder>{


    private Context context;
    /**
     * Stays null until setPlaybills runs, and getItemCount reads it, so setPlaybills must come
     * first.
     */
    private ArrayList<ProgramItem> playbills;
    private String currentProgram = "";

    //当前节目的index
    private int currentIndex = 0;

    //回看节目的index
    private int lookbackIndex = 0;

    private boolean lookingBack = false;

    private PlaybillFocusListener focusListener;
    private PlaybillClickListener itemClickListener;
    private PlaybillKeyListener keyListener;

    public PlaybillAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null list becomes an empty list, and any other list is kept as given.
     */
    public void setPlaybills(ArrayList<ProgramItem> list) {
        if (list != null) {
            playbills = list;
        } else {
            playbills = new ArrayList<ProgramItem>();
        }
    }

    public ArrayList<ProgramItem> getPlaybills() {
        return playbills;
    }

    @Override
    public int getItemCount() {
        return playbills.size();
    }

    /**
     * Does nothing when the index is unchanged. Otherwise both the old and the new row go through
     * notifyItemChanged.
     */
    public void setCurrentIndex(int index) {
        if (currentIndex != index) {
            int old = currentIndex;
            currentIndex = index;
            notifyItemChanged(old);
            notifyItemChanged(currentIndex);
        }

    }

    public void updateLookback(int lookbackIndex, boolean lookingBack, String program) {
        this.lookingBack = lookingBack;
        this.lookbackIndex = lookbackIndex;
        this.currentProgram = program;
        // Only rows 0 through currentIndex can show an icon. For example, with currentIndex 5 this
        // call is notifyItemRangeChanged(0, 6).
        notifyItemRangeChanged(0, currentIndex + 1);
    }

    @Override
    public void onBindViewHolder(PlaybillViewHolder holder, int position) {
        if (position < playbills.size()) {
            holder.title.setText(playbills.get(position).title);
            holder.time.setText(playbills.get(position).displayTime);
            if (position <= currentIndex) {
                holder.typeIcon.setVisibility(View.VISIBLE);
                if (position < currentIndex) {
                    holder.typeIcon.setBackgroundResource(R.drawable.icon_look_back);
                } else {
                    Logger.info("PlaybillRecyclerAdapter", "mCurrentProgram = " + playbills.get(position).title);
                    holder.typeIcon.setBackgroundResource(R.drawable.icon_living);
                }

                // The lookback check runs after the base icon is set, so it overrides it.
                if (lookingBack) {
                    if (position == currentIndex) {
                        holder.typeIcon.setBackgroundResource(R.drawable.icon_live);
                    } else if (position == lookbackIndex
                            && currentProgram.equals(playbills.get(position).title)) {
                        holder.typeIcon.setBackgroundResource(R.drawable.icon_looking_back);
                    }
                }

            } else {
                holder.typeIcon.setVisibility(View.GONE);
            }

            holder.itemView.setOnClickListener(holder);
            holder.itemView.setOnFocusChangeListener(holder);
            holder.itemView.setOnKeyListener(holder);
        }
    }

    @Override
    public PlaybillViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LinearLayout.inflate(context, R.layout.playbill_list_item, null);
        return new PlaybillViewHolder(view);
    }

    public void setItemClickListener(PlaybillClickListener listener) {
        this.itemClickListener = listener;
    }

    public  void setFocusListener(PlaybillFocusListener listener) {
        this.focusListener = listener;
    }

    public void setKeyListener(PlaybillKeyListener listener) {
        this.keyListener = listener;
    }

    class PlaybillViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener {
        private MScollingTextView title;
        private TextView time;
        private ImageView typeIcon;

        public PlaybillViewHolder(View view) {
            super(view);
            title = (MScollingTextView) view.findViewById(R.id.tv_title);
            time = (TextView) view.findViewById(R.id.tv_time);
            typeIcon = (ImageView) view.findViewById(R.id.iv_type);
        }

        @Override
        public void onFocusChange(View v, boolean isFocus) {
            // Title scrolling follows focus only when a focus listener is set.
            if (focusListener != null) {
                focusListener.onItemFocus(v, isFocus, getAdapterPosition());
                if (isFocus) {
                    title.setFocus(true);
                } else {
                    title.setFocus(false);
                }
            }
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemSelect(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Without a key listener the key is left to default handling.
            return keyListener != null ? keyListener.onItemKey(v, keyCode, event, getAdapterPosition()) : false;
        }
    }

    public interface PlaybillClickListener {
        public void onItemSelect(View view, int position);
    }

    public interface PlaybillFocusListener {
        public void onItemFocus(View view, boolean isFocus, int position);
    }

    public interface PlaybillKeyListener {
        boolean onItemKey(View view, int keyCode, KeyEvent event, int position);
    }
}
