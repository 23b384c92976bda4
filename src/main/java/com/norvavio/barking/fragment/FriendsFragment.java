/*
 * Hosts a three-page ViewPager of friend actions, the friends list and friend requests, with a
 * SlidingTabLayout strip above it. The nested AppSectionsPagerAdapter builds the pages on demand
 * through the child fragment manager. Whenever the pager re-checks item positions, the adapter
 * asks each page to refresh through the Updatable interface. A fragment made by newInstance(true)
 * opens on the requests page: onCreate reads the MOVE_TO argument into moveTo, and onCreateView
 * consumes it once.
 */
package com.norvavio.barking.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvavio.barking.R;
import com.norvavio.barking.fragment.friends.FriendsActionsFragment;
import com.norvavio.barking.fragment.friends.FriendsListFragment;
import com.norvavio.barking.fragment.friends.FriendsRequestsFragment;
import com.norvavio.barking.utils.GeneralUtil;
import com.norvavio.barking.view.SlidingTabLayout;

public class FriendsFragment extends BaseFragment {

    public static final int ID = R.id.friends_fragment;
    /**
     * Argument key for the flag that makes the first view open on the requests page.
     */
    public static final String MOVE_TO = "MOVE_TO";

    private ViewPager mViewPager;
    private AppSectionsPagerAdapter mAppSectionsPagerAdapter;
    /**
     * Cleared after the jump in onCreateView, so only the first view this instance creates opens
     * on the requests page.
     */
    private boolean moveTo = false;
    /**
     * Every tab gets the same indicator colour, and a divider colour of 0 is fully transparent, so
     * no dividers show.
     */
    private SlidingTabLayout.TabColorize customTabColor = new SlidingTabLayout.TabColorize() {
        @Override
        public int getIndicatorColor(final int position) {
            return getResources().getColor(R.color.brown_tab_selected);
        }

        @Override
        public int getDividerColor(final int position) {
            return 0;
        }
    };

    public static FriendsFragment newInstance(final boolean moveTo) {
        FriendsFragment friendsFragment = new FriendsFragment();
        Bundle args = new Bundle();
        args.putBoolean(MOVE_TO, moveTo);
        friendsFragment.setArguments(args);
        return friendsFragment;
    }

    /**
     * Without arguments, the null check in onCreate leaves moveTo false, and the pager opens on
     * the first page.
     */
    public static FriendsFragment newInstance() {
        return new FriendsFragment();
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.moveTo = getArguments() != null && getArguments().getBoolean(FriendsFragment.MOVE_TO);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mContent = inflater.inflate(R.layout.fragment_friends, container, false);

        if (mContent != null) {
            // The child fragment manager makes the page fragments children of this fragment, so
            // their state is saved and restored along with it.
            mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getChildFragmentManager(), getActivity());

            mViewPager = (ViewPager) mContent.findViewById(R.id.pager_friends);
            if (mViewPager != null) {
                mViewPager.setAdapter(mAppSectionsPagerAdapter);
                SlidingTabLayout pager = (SlidingTabLayout) mContent.findViewById(R.id.pager_indicator);
                // Must match the adapter's getCount of 3, or the tab strip and the pages fall out
                // of step.
                pager.setCount(3);
                pager.setViewPager(mViewPager);
                pager.setCustomTabColorize(customTabColor);
                if (moveTo) {
                    // Index 2 is FriendsRequestsFragment in getItem.
                    mViewPager.setCurrentItem(2);
                    moveTo = false;
                }
            }

            GeneralUtil.sendTrack(getActivity(), R.string.tr_friends_activity);

        }

        return mContent;

    }

    /**
     * Pages are created lazily by getItem, and FragmentStatePagerAdapter saves their state when
     * the pager drops them.
     */
    public static class AppSectionsPagerAdapter extends FragmentStatePagerAdapter {
        private Context mContext;

        public AppSectionsPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            mContext = context;
        }

        @Override
        public Fragment getItem(int i) {
            BaseFragment result;
            // This order fixes the page indexes used by getPageTitle and by the MOVE_TO jump; an
            // index outside 0 to 2 gives null.
            switch (i) {
                case 0:
                    result = FriendsActionsFragment.newInstance();
                    break;
                case 1:
                    result = FriendsListFragment.newInstance();
                    break;
                case 2:
                    result = FriendsRequestsFragment.newInstance();
                    break;
                default:
                    result = null;
                    break;
            }

            return result;
        }

        @Override
        public int getItemPosition(final Object object) {
            // The pager calls this for each live page after notifyDataSetChanged, so every page
            // fragment must implement Updatable for this cast.
            Updatable f = (Updatable) object;
            if (f != null) {
                f.update();
            }
            //don't return POSITION_NONE, avoid fragment recreation.
            return super.getItemPosition(object);
        }

        @Override
        public int getCount() {
            // Kept in step with the three cases in getItem and getPageTitle and with setCount in
            // onCreateView.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are read only from a context that is present and not restricted; otherwise,
            // and for unknown positions, the tab gets an empty title.
            if (mContext != null && !mContext.isRestricted()) {
                switch (position) {
                    case 0:
                        return mContext.getString(R.string.friends_tab_actions);
                    case 1:
                        return mContext.getString(R.string.friends_tab_friends);
                    case 2:
                        return mContext.getString(R.string.friends_tab_requests);
                    default:
                }
            }
            return "";
        }
    }

    /**
     * Implemented by the page fragments so the pager adapter can tell them to update in place
     * instead of recreating them.
     */
    public interface Updatable {
        public abstract void update();
    }
}
