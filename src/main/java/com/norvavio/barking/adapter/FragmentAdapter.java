package com.norvavio.barking.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pages over the given list of fragments. The list is read live, so a fragment added to it later
 * shows after notifyDataSetChanged().
 */
public class FragmentAdapter extends FragmentStatePagerAdapter {

    private final List<? extends Fragment> mFragments;

    public FragmentAdapter(FragmentManager fm, List<? extends Fragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

}
