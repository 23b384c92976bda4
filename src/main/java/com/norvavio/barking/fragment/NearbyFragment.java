/*
 * Builds the Nearby screen as a tab strip over a pager of five child fragments, created by a
 * nested adapter that maps each page index to one list and its title. On the first visit it waits
 * for the strip to be laid out, measures where its bottom edge sits, and opens
 * NearbyTutorialActivity with that offset. A SharedPreferences flag, set right after the tutorial
 * starts, keeps it from showing again.
 */
package com.norvavio.barking.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.norvavio.barking.R;
import com.norvavio.barking.activity.tutorial.NearbyTutorialActivity;
import com.norvavio.barking.fragment.nearby.BestOfDayFragment;
import com.norvavio.barking.fragment.nearby.FriendsHopsFragment;
import com.norvavio.barking.fragment.nearby.HopsFragment;
import com.norvavio.barking.fragment.nearby.InterestFragment;
import com.norvavio.barking.fragment.nearby.NearbyListFragment;
import com.norvavio.barking.view.SlidingTabLayout;

/**
 * The drawer's Nearby screen: five tabs of bars (proximity, hops, friends' hops, best of the day,
 * interest), each a child fragment at its getPosition(). The first visit shows the tabs'
 * tutorial once.
 */
public class NearbyFragment extends BaseFragment {

	/**
	 * Shared by the tab strip and the adapter; getItem and getPageTitle have exactly this many
	 * cases, 0 to 4.
	 */
	private static final int TAB_COUNT = 5;
	private static final String PREFERENCES = "NearbyFragment";
	/**
	 * Read by hasVisited and written once the tutorial has been started.
	 */
	private static final String VISITED_KEY = "visitedNearby";

	private SlidingTabLayout.TabColorize customTabColor = new SlidingTabLayout.TabColorize() {
		@Override
		public int getIndicatorColor(int position) {
			// Every tab uses the same indicator color, whatever its position.
			return getResources().getColor(R.color.brown_tab_selected);
		}

		@Override
		public int getDividerColor(int position) {
			// A color of 0 is fully transparent, so no dividers show between tabs.
			return 0;
		}
	};

	public static NearbyFragment newInstance() {
		return new NearbyFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Same tab strip and pager as the friends screen.
		View content = inflater.inflate(R.layout.fragment_friends, container, false);

		ViewPager pager = (ViewPager) content.findViewById(R.id.pager_friends);
		// The child fragment manager is used because the pages live inside this fragment, not
		// directly in the activity.
		pager.setAdapter(new NearbyPagerAdapter(getChildFragmentManager(), getActivity()));

		SlidingTabLayout tabs = (SlidingTabLayout) content.findViewById(R.id.pager_indicator);
		tabs.setCount(TAB_COUNT);
		tabs.setViewPager(pager);
		tabs.setCustomTabColorize(customTabColor);

		// Checked on every view creation; once the flag is set, no layout listener is added.
		if (!hasVisited()) {
			showTutorialWhenLaidOut(tabs);
		}

		return content;
	}

	private SharedPreferences getPreferences() {
		return getActivity().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private boolean hasVisited() {
		return getPreferences().getBoolean(VISITED_KEY, false);
	}

	/**
	 * The tutorial draws its pages below the tabs and points at them, so it gets the strip's
	 * bottom edge measured from the top of the activity's content, in pixels, once the strip
	 * has been laid out.
	 */
	private void showTutorialWhenLaidOut(final View tabs) {
		tabs.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// Layout passes may run before the strip has a size; the listener stays until a
				// pass gives it a height.
				if (tabs.getHeight() <= 0) return;
				// Removed before the remaining checks, so the tutorial can start at most once per
				// listener.
				tabs.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// The fragment may have been detached meanwhile, or an earlier pass already showed
				// the tutorial.
				if (!isAdded() || isRemoving() || hasVisited()) return;

				int[] tabsInWindow = new int[2];
				int[] contentInWindow = new int[2];
				tabs.getLocationInWindow(tabsInWindow);
				getActivity().findViewById(android.R.id.content).getLocationInWindow(contentInWindow);
				// Converts the strip's window position to the content's frame, for example top 210
				// minus content top 80 plus height 48 gives 178 px.
				int tabBottom = tabsInWindow[1] - contentInWindow[1] + tabs.getHeight();

				Intent intent = new Intent(getActivity(), NearbyTutorialActivity.class);
				intent.putExtra(NearbyTutorialActivity.TAB_HEIGHT, tabBottom);
				startActivity(intent);

				// Written after the activity starts, so a later view creation skips the tutorial.
				getPreferences().edit().putBoolean(VISITED_KEY, true).apply();
			}
		});
	}

	/**
	 * Page i is the tab whose getPosition() is i.
	 */
	private static class NearbyPagerAdapter extends FragmentStatePagerAdapter {
		private final Context mContext;

		NearbyPagerAdapter(FragmentManager fm, Context context) {
			super(fm);
			mContext = context;
		}

		@Override
		public Fragment getItem(int position) {
			// Each call builds a new page; positions past 4 return null, which getCount keeps from
			// being requested.
			switch (position) {
				case 0:
					return NearbyListFragment.newInstance();
				case 1:
					return HopsFragment.newInstance();
				case 2:
					return FriendsHopsFragment.newInstance();
				case 3:
					return BestOfDayFragment.newInstance();
				case 4:
					return InterestFragment.newInstance();
				default:
					return null;
			}
		}

		@Override
		public int getCount() {
			return TAB_COUNT;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles follow the same index order as getItem, so each tab's label matches its page.
			switch (position) {
				case 0:
					return mContext.getString(R.string.proximity_filter);
				case 1:
					return mContext.getString(R.string.hops_filter);
				case 2:
					return mContext.getString(R.string.hops_friends_filter);
				case 3:
					return mContext.getString(R.string.best_of_day_filter);
				case 4:
					return mContext.getString(R.string.interest_filter);
				default:
					return "";
			}
		}
	}
}
