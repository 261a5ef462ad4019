// Stand-in for the Android support library's LinearLayoutManager, which no registry here serves:
// positions in the RecyclerView stand-in's ListView.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        // Ignored until attached, whereas the library keeps the position for its next layout.
        if (recyclerView != null) {
            recyclerView.setSelection(position);
        }
    }

    /** The first row that shows whole, or -1 when none does. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View child = recyclerView.getChildAt(i);
                if (child.getTop() >= 0 && child.getBottom() <= recyclerView.getHeight()) {
                    return recyclerView.getFirstVisiblePosition() + i;
                }
            }
        }
        return -1;
    }
}
