// Stand-in for ActionBar-PullToRefresh's OnRefreshListener: told when the user pulls a
// PullToRefreshLayout to refresh it.
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {

    /**
     * Called on the main thread with the layout that was pulled.
     */
    void onRefreshStarted(View view);
}
