/*
 * Stand-in for the support library's LinearLayoutManager, which no registry here serves: the
 * members this app calls, on the stand-in RecyclerView's vertical list of rows.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /**
     * Scrolls at once, unlike the library, which waits for the next layout.
     */
    public void scrollToPosition(int position) {
        if (recyclerView != null && position >= 0 && position < recyclerView.getRowCount())
            recyclerView.scrollTo(0, recyclerView.getRow(position).getTop());
    }

    /** The first row whose whole height lies inside the visible part of the list, or -1. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            int top = recyclerView.getScrollY();
            int bottom = top + recyclerView.getHeight();
            for (int i = 0; i < recyclerView.getRowCount(); i++) {
                View row = recyclerView.getRow(i);
                if (row.getTop() >= top && row.getBottom() <= bottom && row.getHeight() > 0)
                    return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
