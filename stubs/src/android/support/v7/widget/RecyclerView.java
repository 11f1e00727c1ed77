// Stand-in for android.support.v7.widget.RecyclerView (recyclerview-v7), under the obfuscated member
// names the app calls. It keeps one row per adapter item in a vertical LinearLayout inside a
// ScrollView, so rows are really created, bound, laid out and shown, and keys move focus through them.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

public class RecyclerView extends ScrollView {
    final LinearLayout rows;
    private final ArrayList<ViewHolder> holders = new ArrayList<ViewHolder>();
    private Adapter adapter;
    private LayoutManager layoutManager;
    private int scrollTarget = -1;
    private boolean stale;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        super.addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null)
            this.adapter.owner = null;
        removeAllViews();
        this.adapter = adapter;
        if (adapter != null)
            adapter.owner = this;
        stale = adapter != null;
        requestLayout();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        layoutManager.owner = this;
        rows.setOrientation(layoutManager.orientation);
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setItemAnimator(ItemAnimator animator) {
    }

    public void setHasFixedSize(boolean fixed) {
    }

    /** Drops every row; the next notify creates them again. */
    @Override
    public void removeAllViews() {
        rows.removeAllViews();
        holders.clear();
    }

    /** scrollToPosition: scrolls the row at position into view at the next layout. */
    public void a(int position) {
        scrollTarget = position;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (stale)
            sync();
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        View row = row(scrollTarget);
        scrollTarget = -1;
        if (row != null) {
            int y = Math.min(getScrollY(), row.getTop());
            scrollTo(0, Math.max(y, row.getBottom() - getHeight()));
        }
    }

    /** Up and down move focus to the neighbouring row, as the focus search of a vertical list does. */
    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        if (event.getAction() != KeyEvent.ACTION_DOWN
                || (code != KeyEvent.KEYCODE_DPAD_UP && code != KeyEvent.KEYCODE_DPAD_DOWN))
            return super.executeKeyEvent(event);
        View focused = findFocus();
        int next = 0;
        for (int i = 0; i < holders.size(); i++) {
            if (holders.get(i).itemView == focused)
                next = code == KeyEvent.KEYCODE_DPAD_UP ? i - 1 : i + 1;
        }
        View row = row(next);
        return row != null && row.requestFocus();
    }

    View row(int position) {
        return position >= 0 && position < holders.size() ? holders.get(position).itemView : null;
    }

    void sync() {
        stale = false;
        int count = adapter.getItemCount();
        while (holders.size() > count) {
            holders.remove(holders.size() - 1);
            rows.removeViewAt(rows.getChildCount() - 1);
        }
        while (holders.size() < count) {
            ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            holders.add(holder);
            rows.addView(holder.itemView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        bind(0, count);
    }

    void bind(int start, int count) {
        for (int i = Math.max(start, 0); i < start + count && i < holders.size(); i++) {
            holders.get(i).position = i;
            adapter.onBindViewHolder(holders.get(i), i);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView owner;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (owner != null)
                owner.sync();
        }

        /** notifyItemChanged */
        public final void c(int position) {
            a(position, 1);
        }

        /** notifyItemRangeChanged */
        public final void a(int start, int count) {
            if (owner != null)
                owner.bind(start, count);
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** getAdapterPosition */
        public final int b() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView owner;
        int orientation = LinearLayout.VERTICAL;

        /** findViewByPosition */
        public View b(int position) {
            return owner == null ? null : owner.row(position);
        }
    }

    public abstract static class ItemAnimator {
    }
}
