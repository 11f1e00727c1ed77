// Stand-in for android.support.v7.widget.DefaultItemAnimator (recyclerview-v7): rows change without animation.
package android.support.v7.widget;

public class DefaultItemAnimator extends RecyclerView.ItemAnimator {
}
