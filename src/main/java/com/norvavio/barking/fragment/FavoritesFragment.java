/*
 * Shows a list of bars, backed by a SearchBarAdapter, that narrows as the user types into a search
 * view in the options menu. The setListAdapter override puts that adapter on the inherited
 * mContent list. onCreateOptionsMenu makes this fragment the search view's query listener, and
 * onQueryTextChange runs the adapter's filter. Filtering does nothing until an adapter is
 * attached. getSearchBarAdapter unwraps the list's adapter when headers or footers have wrapped
 * it.
 */
package com.norvavio.barking.fragment;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;

import com.norvavio.barking.R;
import com.norvavio.barking.adapter.SearchBarAdapter;
import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.model.parse.ParseHop;
import com.norvavio.barking.model.user.UserParcel;
import com.norvavio.barking.utils.GeneralUtil;
import com.parse.ParseUser;

import java.util.HashSet;
import java.util.List;

public class FavoritesFragment extends HopListFragment implements SearchView.OnQueryTextListener {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the search item does not appear.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GeneralUtil.sendTrack(getActivity(), R.string.tr_favorites_list);

        return super.onCreateView(inflater, container, savedInstanceState);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.nearby_search, menu);

        // The search item's action view is the SearchView, so every keystroke in it reaches
        // onQueryTextChange on this fragment.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.item_searchNearby));
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The search item is consumed here because its action view does the work; any other
            // item goes to the parent.
            case R.id.item_searchNearby:
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * With no user object, only idUser is stored under "userId". Otherwise the user is stored as a
     * parcel under "objectId".
     */
    public static FavoritesFragment newInstance(ParseUser user, boolean onlyFavorites, String idUser, boolean isHome) {
        Bundle args = new Bundle();
        if (user == null) {
            args.putString("userId", idUser);
        } else {
            args.putParcelable("objectId", new UserParcel(user));
        }

        args.putBoolean("onlyFavorites", onlyFavorites);
        // isHome is stored under the key isHeader, so code reading these arguments must use that
        // key.
        args.putBoolean("isHeader", isHome);
        FavoritesFragment fragment = new FavoritesFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void setListAdapter(List<ParseHop> hops, List<ParseBar> bars, List<ParseBar> favorites, boolean showHopInfo) {
        SearchBarAdapter barAdapter = new SearchBarAdapter(getActivity(), bars, hops, new HashSet<String>(0), getUser(), 0.0, 0.0);
        // Friends are always shown here, whatever showHopInfo holds.
        barAdapter.setShowFriends(true);
        mContent.setAdapter(barAdapter);
    }

    protected final SearchBarAdapter getSearchBarAdapter() {
        // A list with header or footer views hands back a HeaderViewListAdapter wrapper, so the
        // SearchBarAdapter is taken from inside it; otherwise the list's own adapter is cast
        // directly.
        if (mContent.getAdapter() instanceof HeaderViewListAdapter) {
            return (SearchBarAdapter) ((HeaderViewListAdapter) mContent.getAdapter()).getWrappedAdapter();
        }

        return ((SearchBarAdapter) mContent.getAdapter());
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // happens on every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Text changes that arrive while the fragment is not added or is being removed are
        // ignored, and false tells the SearchView they were not handled.
        if (!isAdded() || isRemoving()) {
            return false;
        }

        // Before the parent holds an adapter there is nothing to filter.
        if (getBarAdapter() == null) {
            return false;
        }

        SearchBarAdapter adapter = getSearchBarAdapter();
        // Filter.filter works asynchronously and publishes its results to the adapter later.
        adapter.getFilter().filter(newText);

        return true;
    }
}
