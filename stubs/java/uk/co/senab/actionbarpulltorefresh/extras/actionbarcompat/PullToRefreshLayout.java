// Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout (actionbarcompat flavour): a
// support-v4 SwipeRefreshLayout; its first child is the view that can be pulled.
package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class PullToRefreshLayout extends SwipeRefreshLayout {

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stops the refresh spinner once the reload has finished.
     */
    public void setRefreshComplete() {
        setRefreshing(false);
    }
}
