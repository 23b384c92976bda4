/*
 * Loads one user's bars from Parse and lists them. It shows either the user's favorite bars with
 * their hops that have no endedAt value, or the bars of the user's hops created in the last month.
 * The load is a chain: findData, an optional user fetch, the favorites relation query, then
 * favoriteSuccess or obtainUserHops, with each step started from the previous query's callback.
 * The arguments "objectId", "userId", "onlyFavorites", "isEditable", "isHeader" and "isProfile"
 * choose the branches, and mUser must be set before the favorites query reads it. The view
 * switches between loading, list and empty/error states, and pull-to-refresh reruns the whole
 * chain.
 */
package com.norvavio.barking.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvavio.barking.R;
import com.norvavio.barking.activity.LocalDetailActivity;
import com.norvavio.barking.activity.MenuActivity;
import com.norvavio.barking.adapter.BarAdapter;
import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.model.parse.ParseHop;
import com.norvavio.barking.model.user.UserParcel;
import com.norvavio.barking.utils.ComparatorUtil;
import com.norvavio.barking.utils.DebugUtil;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Serves as its own list-item click listener and pull-to-refresh listener.
 */
public class HopListFragment extends BaseFragment implements AdapterView.OnItemClickListener, OnRefreshListener {
	
	public static final String TAG = "HopListFragment";

	/**
	 * The user whose lists are shown: set in findData for the signed-in user or in GetUserCallback
	 * after a fetch, then read by obtainFavorites, obtainUserHops and getUser.
	 */
	protected ParseUser mUser;
	/**
	 * Resolved by findData and used by obtainUser; compared with the signed-in user's id to decide
	 * whether a fetch is needed.
	 */
	private String userId;
	
	protected ListView mContent;
	protected ProgressBar mProgress;

	protected LinearLayout mEmptyView;
	protected Button mEmptyViewButton;
	protected TextView mEmptyViewText;
	
	private PullToRefreshLayout mRefreshLayout;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_hop_list, container, false);

		if (view != null) {

			mProgress = (ProgressBar) view.findViewById(R.id.progressBar_loader);
			mContent = (ListView) view.findViewById(R.id.listView_listContent);
			mRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.pulltoRefreshLayout_favorites);

			mContent.setOnItemClickListener(this);
			
			// An absent "isHeader", as from the three-argument newInstance, reads as false. When a
			// header is added, ListView wraps the adapter in a HeaderViewListAdapter, which
			// getBarAdapter and onActivityResult unwrap.
			if (getArguments().getBoolean("isHeader")) {
				View mHeaderView = View.inflate(getActivity(), R.layout.header_menu, null);
				mContent.addHeaderView(mHeaderView);
			}
			
			mEmptyView = (LinearLayout) view.findViewById(R.id.linearLayout_emptyView);
			mEmptyViewText = (TextView) view.findViewById(R.id.textView_emptyState);
			mEmptyViewButton = (Button) view.findViewById(R.id.button_emptyState);
		}
		prepareRefreshableView();
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Pull-to-refresh is enabled only alongside the header. findData touches mProgress,
		// mContent and mEmptyView, which onCreateView has bound by now.
		mRefreshLayout.setEnabled(getArguments().getBoolean("isHeader"));
		findData();
	}
	
	private void prepareRefreshableView() {
		// Any child of mRefreshLayout can start the pull, and onRefreshStarted receives it.
		ActionBarPullToRefresh.from(getActivity()).allChildrenArePullable().listener(this).setup(mRefreshLayout);
	}

	private void findData() {
		startLoad();
		// Arguments must carry either a UserParcel under "objectId" or a string under "userId";
		// the parcel wins when both exist, and newInstance always stores the parcel.
		userId = getArguments().getParcelable("objectId") == null ? 
					getArguments().getString("userId") : getUser().getObjectId();
		
		// For the signed-in user the network fetch is skipped and the current ParseUser is used
		// directly.
		if (userId.equals(ParseUser.getCurrentUser().getObjectId())) {
			mUser = ParseUser.getCurrentUser();
			obtainFavorites();
		} else {
			obtainUser();
		}
	}

	private void obtainUser() {
		ParseQuery<ParseUser> query = ParseQuery.getQuery(ParseUser.class);
		// NETWORK_ELSE_CACHE asks the server first and falls back to the query cache if the
		// network call fails.
		query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
		query.getInBackground(userId, new GetUserCallback());
	}
	
	/**
	 * Obtain ParseUser object from UserParcel or returns the loaded ParseUser
	 */
	protected ParseUser getUser() {
		UserParcel parcel = getArguments().getParcelable("objectId");
		
		// With no parcel, this is null until GetUserCallback runs, so emptyView checks for null.
		return parcel == null ? mUser : parcel.getUser();
	}
	
	/**
	 * Stores the user as a UserParcel under "objectId"; "isHeader" and "isProfile" are not put
	 * here, so they read as false later.
	 */
	public static HopListFragment newInstance(ParseUser user, boolean onlyFavorites, boolean isEditable) {
		Bundle args = new Bundle();
		
		args.putParcelable("objectId", new UserParcel(user));
		args.putBoolean("onlyFavorites", onlyFavorites);
		args.putBoolean("isEditable", isEditable);
		
		HopListFragment fr = new HopListFragment();
		fr.setArguments(args);
		
		return fr;
	}
	
	/**
	 * Adds "isProfile" and "isHeader" to the Bundle the three-argument factory already passed to
	 * setArguments, so getArguments returns that same Bundle.
	 */
	public static HopListFragment newInstance(ParseUser user, boolean onlyFavorites, boolean isEditable, 
			boolean header, boolean isProfile) {
		HopListFragment fr = HopListFragment.newInstance(user, onlyFavorites, isEditable);
		fr.getArguments().putBoolean("isProfile", isProfile);
		fr.getArguments().putBoolean("isHeader", header);
		return fr;
	}
	
	/**
	 * Shows only the spinner; called at the start of each findData, including refreshes.
	 */
	private void startLoad() {
		mProgress.setVisibility(View.VISIBLE);
		mContent.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.GONE);
	}
	
	private void errorView() {
		mProgress.setVisibility(View.GONE);
		mContent.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.VISIBLE);
		
		// The button does not rerun the query: ReloadClickListener swaps the content container to
		// a NearbyFragment.
		mEmptyViewText.setText(R.string.hop_favorite_error);
		
		mEmptyViewButton.setText(R.string.hop_favorite_error_button);
		mEmptyViewButton.setOnClickListener(new ReloadClickListener());
	}

	private class ReloadClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Fills the host's frameLayout_fragmentContent with a new NearbyFragment tagged "B".
			getActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.frameLayout_fragmentContent, new NearbyFragment(), "B").commit();
		}
	}
	
	private void emptyView() {
		// Can run from asynchronous query callbacks, so it stops when the fragment is detached or
		// being removed.
		if(!isAdded() || isRemoving()) return;
		mProgress.setVisibility(View.GONE);
		mContent.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.VISIBLE);
		
		boolean onlyFavorites = getArguments().getBoolean("onlyFavorites");
		boolean isEditable = getArguments().getBoolean("isEditable");
		
		// Editable lists prompt the owner to act; other lists only explain the empty state, with a
		// friend-specific message for other users.
		if (isEditable) {

			mEmptyViewButton.setText(onlyFavorites ? R.string.no_favorite_favorite : R.string.no_hop_doit);
			mEmptyViewText.setText(onlyFavorites ? R.string.no_favorites_no_user : R.string.no_hops_no_user);
			if (!onlyFavorites) {
				mEmptyViewButton.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(R.drawable.hop_in_empty_drawable), null, null, null);
			} else {
				mEmptyViewButton.setCompoundDrawables(null, null, null, null);
			}
			
			// NoDataClickListener casts the activity to MenuActivity, so outside one the button is
			// hidden instead.
			if (getActivity() instanceof MenuActivity) {
				mEmptyViewButton.setOnClickListener(new NoDataClickListener());
			} else {
				mEmptyViewButton.setVisibility(View.GONE);
			}
		} else {
			mEmptyViewButton.setVisibility(View.GONE);
			ParseUser user = getUser();
			
			// With no parcel and no fetched user, the message keeps its layout text.
			if(user == null) return;

			mEmptyViewText.setText(getNotHasFavorites(onlyFavorites, user));
			// Only the signed-in user's own hop list gets the button back, leading to the nearby
			// screen.
			if(!onlyFavorites && user.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())){
				mEmptyViewButton.setVisibility(View.VISIBLE);
				mEmptyViewButton.setText(getString(R.string.no_hop_doit));
				mEmptyViewButton.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(R.drawable.hop_in_empty_drawable), null, null, null);
				mEmptyViewButton.setOnClickListener(replaceFragmentNearby);
			}
			
			
		}
	}

	private View.OnClickListener replaceFragmentNearby = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Replaces frameLayout_fragmentContent, the same container ReloadClickListener uses.
			getActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.frameLayout_fragmentContent, new NearbyFragment()).commit();
		}
	};
	
	/**
	 * Picks one of four strings: own or other user (compared by object id) crossed with favorites
	 * or hops.
	 */
	private String getNotHasFavorites(boolean onlyFavorites, ParseUser user) {
		String result; 
		if (user.hasSameId(ParseUser.getCurrentUser())) {
			result = getString(onlyFavorites ? R.string.no_favorites_no_user : R.string.no_hops_no_user);
		} else {
			result = getString(onlyFavorites ? R.string.no_favorites_friend : R.string.no_hops_friend);
		}
		return result;
	}
	
	private void endLoad() {
		mProgress.setVisibility(View.GONE);
		mContent.setVisibility(View.VISIBLE);
	}
	
	private void obtainFavorites() {
		// Runs in both modes: in hop mode the favorites only mark bars, while in favorites mode
		// they are the list. include("user") fetches each bar's pointed-to user in the same query.
		ParseRelation<ParseBar> relation = mUser.getRelation("favorites");
		ParseQuery<ParseBar> query = relation.getQuery();
		
		query.include("user");
		query.findInBackground(new FavoriteFindCallback());
    }
	
	private class FavoriteFindCallback implements FindCallback<ParseBar> {
		
		@Override
		public void done(List<ParseBar> favorites, ParseException error) {
			if(!isAdded() || isRemoving()) return;
			// In hop mode, a failed or empty favorites query does not stop the load. Hops are
			// still fetched with an empty favorites list, and ending the refresh is left to
			// LastHopFindCallback.
			if(!getArguments().getBoolean("onlyFavorites")) {
				obtainUserHops(error != null || favorites.isEmpty() ? new ArrayList<ParseBar>() : favorites);
			} else {
				mRefreshLayout.setRefreshComplete();
				if (error == null) {
					if (favorites.isEmpty()) {
						emptyView();
					} else {						
						favoriteSuccess(favorites);					
					}
				} else {
					DebugUtil.log(error);
					errorView();
				}
			}
		} 
		
	}
	
	private class GetUserCallback implements GetCallback<ParseUser> {
		
		@Override
		public void done(ParseUser user, ParseException error) {
			if(!isAdded() || isRemoving()) return;
			if (error == null) {
				// mUser must be set before obtainFavorites, which reads its "favorites" relation.
				mUser = user;
				obtainFavorites();
			} else {
				mRefreshLayout.setRefreshComplete();
				errorView();
			}
		} 
		
	}
	
	private void obtainUserHops(List<ParseBar> favorites) {

		ParseRelation<ParseHop> relation = mUser.getRelation("hops");

		// Get only 1 month hops
		Calendar calendar = Calendar.getInstance();
		// Calendar.add clamps the day of month, so a day past the end of the previous month
		// becomes that month's last day.
		calendar.add(Calendar.MONTH, -1);
		
		ParseQuery<ParseHop> query = relation.getQuery();
		// Keeps hops strictly after the cutoff, newest first; the bar and user come with each hop
		// so lastHopsSuccess can call getBar without another query.
		query.whereGreaterThan("createdAt", calendar.getTime());
		query.orderByDescending("createdAt");
		query.include("bar");
		query.include("user");

		// The favorites list travels with the callback so setListAdapter can mark favorite bars.
		query.findInBackground(new LastHopFindCallback(favorites));
	}
	
	private class LastHopFindCallback implements FindCallback<ParseHop> {
		
		private List<ParseBar> mFavorites;

		public LastHopFindCallback (List<ParseBar> favorites) {
			mFavorites = favorites;
		}
		
		@Override
		public void done(List<ParseHop> hops, ParseException error) {
			if(!isAdded() || isRemoving()) return;
			// Ends the refresh indicator for the hop-mode path before either outcome is handled.
			mRefreshLayout.setRefreshComplete();
			if (error == null) {
				// Exceptions thrown while building the list are printed and not rethrown.
				try {
					if (hops.isEmpty()) {
						emptyView();
					} else {						
						lastHopsSuccess(hops, mFavorites);					
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					error.printStackTrace();
					errorView();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
		} 
		
	}
	
	private void favoriteSuccess(List<ParseBar> favorites) {
				
		ParseQuery<ParseHop> query = ParseQuery.getQuery(ParseHop.class);

		query.include("user");
		query.include("bar");
		// Keeps hops with no endedAt value at any of the favorite bars; whereContainedIn matches
		// the "bar" pointer against the given objects.
		query.whereDoesNotExist("endedAt");
		query.whereContainedIn("bar", favorites);
	    
		query.findInBackground(new HopFindCallback(favorites));
	}
	
	private class HopFindCallback implements FindCallback<ParseHop> {

		private List<ParseBar> mFavorites;

		public HopFindCallback (List<ParseBar> favorites) {
			mFavorites = favorites;
		}
		
		@Override
		public void done(List<ParseHop> hops, ParseException error) {
			// No refresh-complete call is made here, because FavoriteFindCallback made it before
			// this query began.
			if(!isAdded() || isRemoving()) return;
			if (error == null) {
				try {
					hopSuccess(hops, mFavorites);					
					
				} catch (Exception e) {
					DebugUtil.log(e);
				}
			} else {
				try {
					DebugUtil.log(error);
					errorView();
				} catch (Exception e) {
					DebugUtil.log(e);
				}
			}	
		} 	
	}
	private void hopSuccess(List<ParseHop> hops, List<ParseBar> favorites) {

		// Sorts the favorites in place with ComparatorUtil on "name", which sets the order the
		// adapter shows.
		Collections.sort(favorites, new ComparatorUtil(getActivity(), "name"));
		
		// A null favorites argument makes setListAdapter take favorite ids from the bars
		// themselves, and false selects the friends display.
		setListAdapter(hops, favorites, null, false);
		
		endLoad();
	}

	protected void setListAdapter(List<ParseHop> hops, List<ParseBar> bars, List<ParseBar> favorites, boolean showHopInfo) {
		HashSet<String> favoritesHash = new HashSet<String>();

		// Favorite ids are collected only for editable lists or hop mode. Example:
		// onlyFavorites=true and isEditable=false give an empty set; onlyFavorites=false uses the
		// favorites argument, or the bars when it is null.
		if(getArguments().getBoolean("isEditable") || !getArguments().getBoolean("onlyFavorites")) {
			for (ParseBar bar : favorites == null ? bars : favorites) {
				favoritesHash.add(bar.getObjectId());
			}
		}
		
		BarAdapter adapter = new BarAdapter(getActivity(), bars, hops, favoritesHash, 
				getUser(), 0.0, 0.0);

		// Editable takes priority over the display mode; showHopInfo is true only when called from
		// lastHopsSuccess.
		if (getArguments().getBoolean("isEditable")) {
			adapter.setEditable(true);
		} else {
			if (showHopInfo) {
				adapter.setShowLastHopInTime();
			} else {
				adapter.setShowFriends(true);
			}
		}

		mContent.setAdapter(adapter);
	}
	
	protected BarAdapter getBarAdapter() {
		// Returns null before an adapter is set. After addHeaderView, getAdapter returns a
		// HeaderViewListAdapter, so the BarAdapter is unwrapped.
		if(mContent == null || mContent.getAdapter() == null) return null;
        if (mContent.getAdapter() instanceof HeaderViewListAdapter) {
        	return (BarAdapter) ((HeaderViewListAdapter) mContent.getAdapter()).getWrappedAdapter();
        } else {
        	return (BarAdapter) mContent.getAdapter();
        }
	}
	
	private void lastHopsSuccess(List<ParseHop> hops, List<ParseBar> favorites) {
		// A bar appears once for each hop that names it, in the query's newest-first order, and
		// hops with no bar are skipped.
		List<ParseBar> bars = new ArrayList<ParseBar>(hops.size());
		
		for (ParseHop hop : hops) {
			ParseBar bar = hop.getBar();
			
			if (bar != null) {
				// Attaches the hop to the bar object in memory under "hop"; put alone does not
				// save it to the server.
				bar.put("hop", hop);
				bars.add(bar);
			}
		}
		setListAdapter(hops, bars, favorites, true);
		endLoad();
	}
	
	@Override
	public void onRefreshStarted(View view) {
		// Reruns the full chain, including the user fetch when the list belongs to another user.
		findData();
	}

	private void replaceOnParent(Fragment fragment, int checkedItemId) {
		// Requires the host to be a MenuActivity; emptyView installs NoDataClickListener only in
		// that case.
		MenuActivity activity = (MenuActivity) getActivity();
		activity.replace(fragment, checkedItemId);
	}
	
	private class NoDataClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			replaceOnParent(NearbyFragment.newInstance(), R.id.nearby_fragment);	
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
		BarAdapter barAdapter = getBarAdapter();

		if (barAdapter != null) {
			// Header rows take list positions, so position 1 becomes adapter item 0. Only one
			// header is ever added; a tap on it is not a bar.
			if(mContent.getHeaderViewsCount() > 0) position--;
			if(position < 0) return;
			
			ParseBar bar = barAdapter.getItem(position);
			
			// Only an editable profile list toggles the favorite flag in place. The change stays
			// in the adapter and is read back through getFavorites.
			if (getArguments().getBoolean("isProfile", false) &&
					getArguments().getBoolean("isEditable", false)) {
				barAdapter.setFavorite(bar.getObjectId(), !barAdapter.getItemIsFavorite(position));
				barAdapter.notifyDataSetChanged();
			} else {
				Intent intent = new Intent(getActivity(), LocalDetailActivity.class);
				
				intent.putExtra("bar", bar);
				// Passes the bar, the adapter's hops at that bar and the list's user; request code
				// 0 routes the outcome to onActivityResult.
				intent.putParcelableArrayListExtra("hops", barAdapter.getHopsOnBar(bar));
				intent.putExtra("user", new UserParcel(barAdapter.getUser()));
				
				if (getArguments().getBoolean("onlyFavorites")) {
					intent.putExtra("isFavorite", true);
				}
				
				startActivityForResult(intent, 0);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code is accepted; only an OK result with extras can change the list.
		if (resultCode == Activity.RESULT_OK) {
			if (data != null && data.getExtras() != null) {
				BarAdapter adapter;
				
				// Same unwrapping as getBarAdapter but without its null check, so an adapter must
				// already be set.
				if (mContent.getAdapter() instanceof HeaderViewListAdapter) {
		        	adapter = (BarAdapter) ((HeaderViewListAdapter) mContent.getAdapter()).getWrappedAdapter();
		        } else {
		        	adapter = (BarAdapter) mContent.getAdapter();
		        }
				
				// A missing "isFavorite" extra reads as false, so the bar with "barId" is removed.
				if (!data.getExtras().getBoolean("isFavorite")) {
					adapter.remove(data.getExtras().getString("barId"));
				}
			}
		}
	}
	
	public boolean isEmpty() {
		// getChildCount counts views currently laid out, header included, rather than adapter
		// items, so it is zero before the first layout pass.
		return mContent.getAdapter() == null || mContent.getChildCount() == 0;
	}
	
	public Map<String, Boolean> getFavorites() {
		// getBarAdapter returns null until a load has set an adapter, so this must be called after
		// one.
		BarAdapter adapter = getBarAdapter();
        return adapter.getFavoriteState();
	}
}
