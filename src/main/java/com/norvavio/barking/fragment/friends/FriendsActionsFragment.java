/*
 * Shows a feed of what the current user's friends, the users in its "friendsBarking" Parse
 * relation, did in the last seven days, newest first, loaded twenty at a time into a list with
 * pull-to-refresh and endless scrolling. findActions starts one background query, and
 * ActionFindCallback sends the result to emptyView, success or errorView, which decide which of
 * the loader, empty, error or list views is visible. The fields isRunning, skip, hasMore and
 * mActions are shared by update, onRefreshStarted and onMore. reset must run before a fresh first
 * page, or the results are appended to the old list. Once results exist, the menu swaps to one
 * with a search box that filters the adapter.
 */
package com.norvavio.barking.fragment.friends;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.norvavio.barking.R;
import com.norvavio.barking.activity.InviteFriendsActivity;
import com.norvavio.barking.activity.LocalDetailActivity;
import com.norvavio.barking.activity.MenuActivity;
import com.norvavio.barking.activity.ProfileActivity;
import com.norvavio.barking.adapter.ActionAdapter;
import com.norvavio.barking.fragment.BaseFragment;
import com.norvavio.barking.fragment.FriendsFragment;
import com.norvavio.barking.fragment.NearbyFragment;
import com.norvavio.barking.model.parse.ParseAction;
import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.view.listener.MoreScrollListener;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class FriendsActionsFragment extends BaseFragment
        implements View.OnClickListener, 
        SearchView.OnQueryTextListener, 
        AdapterView.OnItemClickListener, 
        ActionAdapter.OnBarClickListener, 
        OnRefreshListener,
        MoreScrollListener.OnScrollMore,
        FriendsFragment.Updatable {
	
    private LinearLayout mEmptyView;
    private LinearLayout mErrorView;
    private ProgressBar mLoader;
    private ListView mContentView;
    
    /**
     * Every page loaded since the last reset, in load order; the adapter is given this same list.
     */
    private List<ParseAction> mActions;
    private Button mErrorButton;
    
    private ActionAdapter adapter;
    
    /**
     * Set from findActions until its callback returns; while it is set, update, onRefreshStarted
     * and onMore start no query.
     */
    private boolean isRunning = false;
    /**
     * Set true after any non-empty page and false after an empty one, so paging stops only when a
     * request returns nothing. With 25 recent actions, page one gives 20, page two gives 5 and
     * still sets it, and page three gives none and clears it.
     */
    private boolean hasMore = false;
    
    /**
     * Page size for action queries, and the step by which skip moves.
     */
    private static final int FRIENDS_PER_QUERY = 20;

    /**
     * Offset of the page being requested: 0 for the first page, then steps of FRIENDS_PER_QUERY.
     */
    private int skip = 0;

    private LinearLayout mInviteFriends;
    
    private SearchView mSearch;
    private MenuItem mItem;
    
    private PullToRefreshLayout mRefresh;
    /**
     * Loading row shown under the list while a further page loads; onMore adds it and the callback
     * removes it.
     */
    private View footerLoader;
	
	/**
	 * Menu resource that onCreateOptionsMenu inflates; success sets the search menu, emptyView and
	 * errorView set this default back, and each then invalidates the menu.
	 */
	private int mMenu = R.menu.friends_menu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setHasOptionsMenu(true);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_friends_actions, container, false);
		if (view != null) {
		    mEmptyView     = (LinearLayout) view.findViewById(R.id.linearLayout_emptyView);
		    
		    mInviteFriends = (LinearLayout) view.findViewById(R.id.linearLayout_inviteFriends);
		    
		    mLoader        = (ProgressBar)   view.findViewById(R.id.progressBar_loader);
		    mErrorView     = (LinearLayout) view.findViewById(R.id.linearLayout_errorView);
		    mContentView   = (ListView) view.findViewById(R.id.listView_listContent);
		    
		    mErrorButton   = (Button) view.findViewById(R.id.button_errorButton);
		    
		    mRefresh       = (PullToRefreshLayout) view.findViewById(R.id.pullToRefresh_friends);
		    
		    // The header takes list position 0, so positions seen in onItemClick are offset by
		    // one.
		    View mHeaderView = View.inflate(getActivity(), R.layout.header_menu_collapsed, null);
		    mContentView.addHeaderView(mHeaderView);
		    
		    footerLoader = View.inflate(getActivity(), R.layout.model_footer_load_more, null);
		}
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	    mInviteFriends.setOnClickListener(this);
	    mErrorButton.setOnClickListener(this);
	    // Calls onMore as the list scrolls toward its end.
	    mContentView.setOnScrollListener(new MoreScrollListener(this, 5));
	    
	    prepareRefreshableView();
	    
	    // findActions appends into mActions, which reset() creates; update() resets as well.
	    reset();
	    
	    update();
	}
	
	/**
	 * Dropping the adapter makes the next success build a new ActionAdapter and set it on the
	 * list, replacing the old feed's rows.
	 */
	private void reset() {
	    adapter = null;
	    skip = 0;
        hasMore = false;
        
        mActions = new ArrayList<ParseAction>();
	}
	
	@Override
    public void update() {
	    dismissSearch();
	    
        // Only one query at a time. A call made while loading just collapses the search. Each
        // update loads the feed anew from the first page.
        if (!isRunning) {
            reset();
            showLoad();
            findActions();
        }
    }
	
	private void prepareRefreshableView() {
        ActionBarPullToRefresh
                .from(getActivity())
                .allChildrenArePullable()
                .listener(this)
                .setup(mRefresh);
    }
	    
	/**
	 * These view-state helpers each leave exactly one of loader, empty view, error view and
	 * refresh layout visible; the list lives inside the refresh layout.
	 */
	private void showLoad() {
	    mEmptyView.setVisibility(View.GONE);
	    mLoader.setVisibility(View.VISIBLE);
	    mErrorView.setVisibility(View.GONE);
	    mRefresh.setVisibility(View.GONE);
	}
	
	private void endLoad() {
	    mEmptyView.setVisibility(View.GONE);
	    mLoader.setVisibility(View.GONE);
	    mErrorView.setVisibility(View.GONE);
	    mRefresh.setVisibility(View.VISIBLE);
	    
	    mRefresh.setRefreshComplete();
	}
	
	private void emptyView() {
	    mMenu = R.menu.friends_menu;
	    // Invalidating makes the activity call onCreateOptionsMenu again, which inflates the new
	    // mMenu.
	    getActivity().supportInvalidateOptionsMenu();
	    
	    mEmptyView.setVisibility(View.VISIBLE);
	    mErrorView.setVisibility(View.GONE);
	    mLoader.setVisibility(View.GONE);
	    mRefresh.setVisibility(View.GONE);
	    
	    mRefresh.setRefreshComplete();
	}
	
	private void errorView() {
	    mMenu = R.menu.friends_menu;
        getActivity().supportInvalidateOptionsMenu();
	    
	    mEmptyView.setVisibility(View.GONE);
        mLoader.setVisibility(View.GONE);
        mErrorView.setVisibility(View.VISIBLE);
        mRefresh.setVisibility(View.GONE);
        
        mRefresh.setRefreshComplete();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(mMenu, menu);
	    
	    // The query listener is wired only when the inflated menu holds the search item; otherwise
	    // mSearch keeps whatever it held before.
	    mItem = menu.findItem(R.id.item_searchFriends);
	    if (mItem != null) {
	        mSearch = (SearchView) MenuItemCompat.getActionView(mItem);
            mSearch.setOnQueryTextListener(this);
	    }	    
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.item_searchFriends:
            break;
         
        case R.id.menu_item_crown:
            onCrownClick();
            break;
            
        default:
            return super.onOptionsItemSelected(item);
        }
        
        return true;
    }
	
	private void replaceOnParent(Fragment fragment, int checkedItemId) {
		// The cast requires the host activity to be a MenuActivity.
		MenuActivity parent = (MenuActivity) getActivity();
		parent.replace(fragment, checkedItemId);
	}
	
	private void onCrownClick() {
	    replaceOnParent(NearbyFragment.newInstance(), R.id.nearby_fragment);
    }
	
	private void onFriendsInviteClick() {
        Intent intent = new Intent(getActivity(), InviteFriendsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // The error view only appears when no actions are loaded, which happens only after a
        // reset, so this retries the first page with skip 0.
        case R.id.button_errorButton:
            showLoad();
            findActions();
            break;
            
        case R.id.linearLayout_inviteFriends:
            onFriendsInviteClick();
            break;

        default:
            break;
        }
    }

    public static FriendsActionsFragment newInstance() {
		return new FriendsActionsFragment();
	}
	
	private void findActions() {
	    isRunning = true;
	    
        // A logged-in user is required here; the action query below keeps only actions whose user
        // matches this friends subquery.
        ParseRelation<ParseUser> friendsBarkingRelation = ParseUser.getCurrentUser().getRelation("friendsBarking");
        ParseQuery<ParseUser> friendsBarKingQuery = friendsBarkingRelation.getQuery();
        
	    ParseQuery<ParseAction> actionQuery = ParseQuery.getQuery(ParseAction.class);
	    actionQuery.whereMatchesQuery("user", friendsBarKingQuery);
	    // NETWORK_ELSE_CACHE asks the network first and uses cached results only if that fails.
	    actionQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
	    // Fetches the user and bar pointers with each action, so rows and clicks can read them
	    // without further queries.
	    actionQuery.include("user,bar");
	    
	    // Only actions from the last seven days
	    Calendar calendar = Calendar.getInstance();
	    calendar.add(Calendar.HOUR, -168);
	    
        actionQuery.whereGreaterThan("createdAt", calendar.getTime());
        actionQuery.orderByDescending("createdAt");
        actionQuery.setLimit(FRIENDS_PER_QUERY);
        
        // With skip 0 no skip is sent and the twenty newest actions come back; with skip 40, rows
        // 41 to 60 do.
        if (skip > 0) {
            actionQuery.setSkip(skip);
        }
        
        actionQuery.findInBackground(new ActionFindCallback());
	}
	
	private void success(List<ParseAction> actions) {
	    // The callback can arrive after the fragment has left its activity, when getActivity would
	    // be null.
	    if (!(isAdded()) || isRemoving()) {
	        return;
	    }
	    
	    // An empty page here means earlier pages exist, because the callback sends an empty result
	    // with nothing loaded to emptyView, so the rows stay and only paging stops.
	    if (!actions.isEmpty()) {
	        mMenu = R.menu.friends_search_menu;
	        getActivity().supportInvalidateOptionsMenu();
	        
	        mActions.addAll(actions);
	        
	        if (adapter == null) {
                adapter = new ActionAdapter(getActivity(), mActions, this);
                
                mContentView.setAdapter(adapter);
                mContentView.setOnItemClickListener(this);
            } else {
                // The existing adapter is given the grown list instead of being rebuilt and set
                // again.
                adapter.updateDataAndFilter(mActions);
            }
	        
	        hasMore = true;
	    } else {
	        hasMore = false;
	    }
	    
	    endLoad();
	}
	
	protected void dismissSearch() {
        if (mSearch != null && mSearch.isShown()) {
            MenuItemCompat.collapseActionView(mItem);
        }
	}

    @Override
    public boolean onQueryTextChange(String newText) {
        boolean handled = false;
        // With a header added, getAdapter returns the list's wrapping adapter, which is Filterable
        // and passes the filter to the wrapped ActionAdapter; it is null until the first page sets
        // an adapter.
        Filterable filterable = (Filterable) mContentView.getAdapter();
        
        if (filterable != null) {
            handled = true;
            Filter filter = filterable.getFilter();
            filter.filter(newText);
        }
        
        return handled;
    }
    
    @Override
    public boolean onQueryTextSubmit(String query) {
        dismissSearch();
        // Returning false lets the SearchView also run its default submit handling after the
        // collapse.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This is the header-wrapping adapter, so position already counts the header row; the
        // header and footer give a null item, which the check below ignores.
        Adapter adapter = parent.getAdapter();
        
        ParseAction action = (ParseAction) adapter.getItem(position);
        if(action == null || action.getUser() == null) return;
        
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        intent.putExtra("userId", action.getUser().getObjectId());
        startActivity(intent);
    }

    @Override
    public void onBarClick(ParseBar bar) {
        Intent intent = new Intent(getActivity(), LocalDetailActivity.class);
        intent.putExtra("userId", ParseUser.getCurrentUser().getObjectId());
        intent.putExtra("bar", bar);
        startActivity(intent);
    }
    
    @Override
    public void onMore() {
        // Caps paging: 80 still passes and steps to 100, so skips 0 to 100 load, at most six pages
        // or 120 actions.
        if (skip > 80) return;
        
        if (!isRunning && hasMore && (mSearch == null || !mSearch.isShown())) {
            skip += FRIENDS_PER_QUERY;
            
            // Added as not selectable and with no data, so taps on it do nothing.
            mContentView.addFooterView(footerLoader, null, false);
            findActions();
        }
    }
    
    @Override
    public void onRefreshStarted(View view) {
        // Only one query at a time: a pull while a page loads only ends the pull.
        if (isRunning) {
            mRefresh.setRefreshComplete();
            return;
        }
        // A pull rebuilds the feed from the first page.
        reset();
        showLoad();
        findActions();
    }
	
	private class ActionFindCallback implements FindCallback<ParseAction> {
        @Override
        public void done(List<ParseAction> actions, ParseException e) {
            if (!isRemoving() && isAdded()) {
                // footerLoader is the only footer ever added, so any footer present is that
                // loading row.
                if (mContentView.getFooterViewsCount() > 0) {
                    mContentView.removeFooterView(footerLoader);
                }
                
                try {
                    if (e != null) {
                        throw e;
                    }
                    
                    // Nothing in this page and nothing earlier means the friends have no actions
                    // in the seven-day window.
                    if (actions.isEmpty() && mActions.isEmpty()) {
                        emptyView();
                    } else {
                        success(actions);
                    }
                } catch (Exception er) {
                    er.printStackTrace();
                    // With rows already listed no error is shown, and hasMore keeps its value, so
                    // the next scroll calls onMore again.
                    if (mActions.isEmpty()) {
                        errorView();
                    } else {
                        // The failed page is asked for again on the next scroll.
                        skip -= FRIENDS_PER_QUERY;
                    }
                }
            }
            
            // Cleared even when the fragment is gone, so a later update or pull is not blocked.
            isRunning = false;
        }
    }
}
