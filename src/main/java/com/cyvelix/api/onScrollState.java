/*
 * Forwards a list's scroll-state changes, using AbsListView's scroll-state constants.
 */
package com.cyvelix.api;

import android.widget.AbsListView;

public interface onScrollState {
    void onScrollStateChanged(AbsListView view, int scrollState);
}
