/*
 * Asks for more data when an AbsListView is scrolled near its end. onScroll records the current
 * window and calls OnScrollMore.onMore once the last visible item is within threshold items of the
 * end of the list.
 */
package com.norvavio.barking.view.listener;

import android.widget.AbsListView;

public class MoreScrollListener implements AbsListView.OnScrollListener {

    private OnScrollMore more;

    private int threshold;
    private int currentFirstVisibleItem;
    private int currentVisibleItemCount;
    private int totalCount;

    public interface OnScrollMore {
        void onMore();
    }

    /**
     * A parent that does not implement OnScrollMore fails here, at construction. A null parent
     * passes the cast and leaves more null, so onMore is never called.
     */
    public MoreScrollListener(Object parent, int threshold) {
        this.threshold = threshold;

        try {
            more = (OnScrollMore) parent;
        } catch (ClassCastException e) {
            throw new ClassCastException("parent must implement OnScrollMore");
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.currentFirstVisibleItem = firstVisibleItem;
        this.currentVisibleItemCount = visibleItemCount;
        this.totalCount = totalItemCount;

        // Example: with 50 items, 10 visible and a threshold of 5, it fires once firstVisible
        // reaches 35, since 40 <= 35+5. It fires on every onScroll call that meets this, so
        // repeats are possible. Zero visible items never fire.
        if (totalCount - currentVisibleItemCount <= currentFirstVisibleItem + threshold &&
                currentVisibleItemCount > 0 &&
                more != null) {
            more.onMore();
        }
    }
}
