/*
 * Extends BarAdapter with text search over bar names. The constructor keeps its own copy of the
 * full bar list, and BarFilter matches the query against that copy and writes the matches into the
 * inherited mItems list that the base adapter shows. reset refills mItems from the copy. setFilter
 * lets a caller swap in another Filter, which getFilter then returns.
 */
package com.norvavio.barking.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;

import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.model.parse.ParseHop;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class SearchBarAdapter extends BarAdapter implements Filterable {

    private List<ParseBar> mOriginalItems;
    private Filter mFilter;

    public SearchBarAdapter(Context context, List<ParseBar> items, List<ParseHop> mHopInList, HashSet<String> favorites, ParseUser mUser, double latitude, double longitude) {
        super(context, items, mHopInList, favorites, mUser, latitude, longitude);
        mFilter = new BarFilter(context.getResources().getConfiguration().locale);
        // The copy is a separate list, so clearing mItems during filtering or reset never loses
        // the full set of bars.
        mOriginalItems = new ArrayList<>(items);
    }

    /**
     * return the unfiltered data
     *
     * @return the unfiltered bars
     */
    public List<ParseBar> getOriginalData() {
        return mOriginalItems;
    }

    public final void setFilter(Filter filter) {
        mFilter = filter;
    }

    public final void reset() {
        // Refills the shown list with every bar; the list view itself is not notified here.
        mItems.clear();
        mItems.addAll(mOriginalItems);
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class BarFilter extends Filter {
        private Locale mLocale;

        public BarFilter(Locale locale) {
            mLocale = locale;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            // An empty or null query yields all bars. Otherwise the match is a case-insensitive
            // substring test under the device locale, so "pub" matches "The Pub".
            if (!TextUtils.isEmpty(constraint)) {
                List<ParseBar> mNewList = new ArrayList<>();
                for (ParseBar bar : mOriginalItems) {
                    if (bar.getName().toLowerCase(mLocale).contains(constraint.toString().toLowerCase(mLocale)))
                        mNewList.add(bar);
                }
                result.count = mNewList.size();
                result.values = mNewList;
            } else {
                result.count = mOriginalItems.size();
                result.values = mOriginalItems;
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread after performFiltering. With zero matches the shown list stays
            // empty and is invalidated; otherwise it is refilled with the matches and refreshed.
            mItems.clear();
            if (results.count == 0) {
                notifyDataSetInvalidated();
            } else {
                List<ParseBar> resultItems = (List<ParseBar>) results.values;
                mItems.addAll(resultItems);
                notifyDataSetChanged();
            }
        }

    }
}
