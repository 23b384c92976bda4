// Stand-in for ActionBar-PullToRefresh's ActionBarPullToRefresh: the builder that wires an
// OnRefreshListener to a PullToRefreshLayout (a SwipeRefreshLayout in this stand-in).
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public final class ActionBarPullToRefresh {

    private ActionBarPullToRefresh() {
    }

    public static Builder from(Activity activity) {
        return new Builder();
    }

    public static final class Builder {

        private OnRefreshListener mListener;

        private Builder() {
        }

        /**
         * A SwipeRefreshLayout always lets its content be pulled, so there is nothing to choose.
         */
        public Builder allChildrenArePullable() {
            return this;
        }

        public Builder listener(OnRefreshListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * A pull starts the spinner and tells the listener; the owner calls setRefreshComplete()
         * when it is done.
         */
        public void setup(final PullToRefreshLayout layout) {
            final OnRefreshListener listener = mListener;
            layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (listener != null) {
                        listener.onRefreshStarted(layout);
                    }
                }
            });
        }
    }
}
