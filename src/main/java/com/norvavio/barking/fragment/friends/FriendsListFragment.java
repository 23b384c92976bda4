/*
 * Lists the current user's friends, fetched through CacheUtil.getFriends and sorted by their
 * "name" field, with pull-to-refresh and a search box that filters the list. update and the error
 * button start findFriends, whose callback passes the users to success or shows the error view; a
 * pull first calls CacheUtil.clearFriends. The isRunning flag, checked inside findFriends, keeps
 * one load in flight at a time. Each success replaces the list's adapter with a new
 * FriendsAdapter.
 */
package com.norvavio.barking.fragment.friends;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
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
import com.norvavio.barking.activity.ProfileActivity;
import com.norvavio.barking.adapter.FriendsAdapter;
import com.norvavio.barking.fragment.BaseFragment;
import com.norvavio.barking.fragment.FriendsFragment;
import com.norvavio.barking.utils.CacheUtil;
import com.norvavio.barking.utils.GeneralUtil;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class FriendsListFragment extends BaseFragment
        implements View.OnClickListener,
        SearchView.OnQueryTextListener,
        AdapterView.OnItemClickListener,
        OnRefreshListener, FriendsFragment.Updatable {
	
    private ProgressBar mLoader;
    private LinearLayout mErrorView;
    private ListView mContentView;
    
    private Button mErrorButton;
    
    /**
     * Set by findFriends and cleared when its callback returns; while it is set, further
     * findFriends calls return at once.
     */
    private boolean isRunning = false;
    
    private SearchView mSearch;
    private MenuItem mItem;
    
    private PullToRefreshLayout mRefresh;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setHasOptionsMenu(true);
    }
    
	@SuppressLint("InflateParams")
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_friends_list, container, false);
		if (view != null) {
		    mLoader        = (ProgressBar)   view.findViewById(R.id.progressBar_loader);
		    mErrorView     = (LinearLayout) view.findViewById(R.id.linearLayout_errorView);
		    mContentView   = (ListView) view.findViewById(R.id.listView_listContent);
		    mErrorButton   = (Button) view.findViewById(R.id.button_errorButton);
		    mRefresh       = (PullToRefreshLayout) view.findViewById(R.id.pullToRefresh_friends);
		    
		    // Sends a tracking event each time the view is created.
		    GeneralUtil.sendTrack(getActivity(), R.string.tr_friends_list);
		}
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
	    
	    mErrorButton.setOnClickListener(this);
	    mContentView.setOnItemClickListener(this);
	    
	    prepareRefreshableView();
	    // Starts the first load once the listeners are wired; update also collapses any open
	    // search.
	    update();
	}
	
	@Override
    public void update() {
	    dismissSearch();
	    
	    if (!isRunning) {
            showLoad();
            findFriends();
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
	 * showLoad, errorView and success each leave exactly one of loader, error view and refresh
	 * layout visible; the list lives inside the refresh layout.
	 */
	private void showLoad() {
	    mLoader.setVisibility(View.VISIBLE);
	    mErrorView.setVisibility(View.GONE);
	    mRefresh.setVisibility(View.GONE);
	}
	
	private void errorView() {
        mLoader.setVisibility(View.GONE);
        mErrorView.setVisibility(View.VISIBLE);
        mRefresh.setVisibility(View.GONE);
        
        mRefresh.setRefreshComplete();
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.friends_list_menu, menu);
        
        // The query listener is wired only when the inflated menu holds the search item.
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
         
        case R.id.item_inviteFriends:
            onFriendsInviteClick();
            break;

        default:
            return super.onOptionsItemSelected(item);
        }
        
        return true;
    }
	
	private void onFriendsInviteClick() {
        Intent intent = new Intent(getActivity(), InviteFriendsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Retries the load; findFriends returns at once if a load is still running.
        case R.id.button_errorButton:
            showLoad();
            findFriends();
            break;
            
        case R.id.linearLayout_inviteFriends:
            onFriendsInviteClick();
            break;

        default:
            break;
        }
    }

    public static FriendsListFragment newInstance() {
        return new FriendsListFragment();
    }
    
    private void findFriends() {
        if (isRunning) {
            return;
        }
        
        isRunning = true;
        
        CacheUtil.getFriends(ParseUser.getCurrentUser(), new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> users, ParseException e) {
                // Results are dropped if the activity is gone or finishing; success also checks
                // that the fragment is still attached.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (e == null) {
                        success(users);
                    } else {
                        e.printStackTrace();
                        errorView();
                    }
                }
                
                // Cleared whatever the outcome, including when results are dropped, so later loads
                // are not blocked.
                isRunning = false;
            }
        });
    }
	
	private void success(List<ParseUser> users) {
	    if (!(isAdded()) || isRemoving()) {
            return;
        }
	    
	    // Sorts the list in place with String.compareTo on "name", which compares character codes,
	    // so uppercase sorts first: "Zoe" comes before "adam".
	    Collections.sort(users, new Comparator<ParseUser>() {
            @Override
            public int compare(ParseUser u1, ParseUser u2) {
                String u1Name = u1.getString("name");
                String u2Name = u2.getString("name");
                
                return u1Name.compareTo(u2Name);
            }
        });
	    
	    // A new adapter on each load replaces the rows shown; a filter applied to the old adapter
	    // does not carry over.
	    mContentView.setAdapter(new FriendsAdapter(getActivity(), users));
	    
	    mLoader.setVisibility(View.GONE);
        mErrorView.setVisibility(View.GONE);
        mRefresh.setVisibility(View.VISIBLE);
        
        // Stops the pull indicator when this load came from a pull.
        mRefresh.setRefreshComplete();
	}
	
	protected void dismissSearch() {
        if (mSearch != null && mSearch.isShown()) {
            MenuItemCompat.collapseActionView(mItem);
        }
	}

    @Override
    public boolean onQueryTextChange(String newText) {
        boolean handled = false;
        // The cast requires FriendsAdapter to implement Filterable; the adapter is null until the
        // first successful load, and then the text is left unhandled.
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
        // Returning false lets the SearchView also run its default submit handling.
        return false;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // No header or footer is added to this list, so position maps straight to the adapter's
        // users.
        Adapter adapter = parent.getAdapter();
        
        ParseUser friend = (ParseUser) adapter.getItem(position);
        if (friend == null) return;
        
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        intent.putExtra("userId", friend.getObjectId());
        startActivity(intent);
    }
    
    @Override
    public void onRefreshStarted(View view) {
        // If a load is already running, findFriends returns at once and that load's callback ends
        // the loading state shown by showLoad.
        CacheUtil.clearFriends();
        
        showLoad();
        findFriends();
    } 
}
