// Stand-in for android.support.v7.widget.LinearLayoutManager (recyclerview-v7): the list's orientation.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    /** setOrientation */
    public void a(int orientation) {
        this.orientation = orientation;
        if (owner != null)
            owner.rows.setOrientation(orientation);
    }
}
