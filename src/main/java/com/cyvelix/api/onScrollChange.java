/*
 * Forwards a list's scroll position: first visible row, visible count, total.
 */
package com.cyvelix.api;

import android.widget.AbsListView;

public interface onScrollChange {
    void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
}
