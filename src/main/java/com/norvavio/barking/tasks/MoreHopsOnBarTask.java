package com.norvavio.barking.tasks;

import android.os.AsyncTask;

import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.model.parse.ParseHop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Given a list of hops, calculates (in background) a sorted list of bars (from most popular to least
 * popular one)
 */
public class MoreHopsOnBarTask extends AsyncTask<Void, Void, List<ParseBar>> {

    private List<ParseHop> mHopsToProcess;
    private OnProcessCompleteListener mListener;

    public MoreHopsOnBarTask(List<ParseHop> hops, OnProcessCompleteListener listener) {
        this.mHopsToProcess = hops;
        this.mListener = listener;
    }

    /**
     * Example: hops at bars A, A, B give A=2, B=1 and the result [A, B]; an empty hop list gives
     * an empty list.
     */
    @Override
    protected List<ParseBar> doInBackground(Void... args) {

        // First step, we extract only one instance of each bar
        HashSet<ParseBar> extractedBars = new HashSet<>();
        for (ParseHop hop : mHopsToProcess) {
            extractedBars.add(hop.getBar());
        }

        // Now we count how many hops each bar has
        Map<ParseBar, Integer> hopProcessor = new HashMap<>();
        // Counting is bars times hops comparisons, which is fine for short hop lists.
        for (ParseBar bar : extractedBars) {
            int barCount = 0;
            for (ParseHop hop : mHopsToProcess) {
                if (bar.hasSameId(hop.getBar())) {
                    barCount++;
                }
            }
            hopProcessor.put(bar, barCount);
        }

        // Now we sort the bars from the most popular to the least
        List<Map.Entry<ParseBar, Integer>> representation = new LinkedList<Map.Entry<ParseBar, Integer>>(hopProcessor.entrySet());
        // Collections.sort is stable, so bars with equal counts keep the set's iteration order,
        // which is not defined.
        Collections.sort(representation, new MapValueComparator());
        List<ParseBar> sorted = new ArrayList<ParseBar>(representation.size());
        for (Map.Entry<ParseBar, Integer> s : representation) {
            sorted.add(s.getKey());
        }

        hopProcessor.clear();

        return sorted;
    }

    @Override
    protected void onPostExecute(List<ParseBar> result) {
        if (mListener != null) {
            mListener.onProcessComplete(result);
        }
    }

    /**
     * Orders entries by count in descending order; swapping lhs and rhs gives ascending order.
     */
    public static class MapValueComparator implements Comparator<Map.Entry<ParseBar, Integer>> {

        @Override
        public int compare(Map.Entry<ParseBar, Integer> lhs, Map.Entry<ParseBar, Integer> rhs) {
            return rhs.getValue().compareTo(lhs.getValue());
        }
    }

    public interface OnProcessCompleteListener {
        void onProcessComplete(List<ParseBar> sortedBars);
    }
}
