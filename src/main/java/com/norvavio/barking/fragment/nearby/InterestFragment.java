/*
 * Lets the user filter nearby bars by who is checked in there. Once a location is found, a panel
 * with gender and relationship toggles and an age slider opens. Its find button copies the choices
 * into the shared static currentInterest and calls findData with the last known location.
 * executeQuery picks the path by whether an interest exists: without one, fetched hops go to
 * MoreHopsOnBarTask for ordering; with one, HopProcessorTask keeps hops whose user matches, counts
 * them per bar and sorts the bars by that count. Each query and task callback returns early once
 * the fragment is detached or being removed.
 */
package com.norvavio.barking.fragment.nearby;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvavio.barking.R;
import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.model.parse.ParseHop;
import com.norvavio.barking.model.user.Interest;
import com.norvavio.barking.tasks.MoreHopsOnBarTask;
import com.norvavio.barking.utils.GeneralUtil;
import com.norvavio.barking.view.CheckableLinearLayout;
import com.norvavio.barking.view.RangeSeekBar;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Nearby tab that ranks bars by how many checked-in users match the chosen interest.
 */
public class InterestFragment extends BaseNearbyQueryFragment {

    private static final int POSITION = 4;

    /**
     * Static, so the last chosen filter is shared by every instance and outlives this fragment;
     * executeQuery switches to the filtering path as soon as it is non-null.
     */
    public static Interest currentInterest;

    private CheckableLinearLayout mGirlInterest, mManInterest, mBothInterest;

    private CheckableLinearLayout mSingleInterest, mNotSingleInterest;

    private TextView tvFindByInterest;

    private RangeSeekBar<Integer> seekBar;

    private LinearLayout mInnerInterest;

    /**
     * Last min and max reported by the slider listener, used to tell which thumb moved; they start
     * at the slider's 0 to 100 range.
     */
    private int min = 0;

    private int max = 100;

    /**
     * Kept so a new search from the find button can cancel a filtering pass that is still running.
     */
    private HopProcessorTask mTask;

    /**
     * Seeds currentInterest on first use and copies it into the panel controls, so reopening the
     * panel shows the previous choice.
     */
    private void openMenuInterest() {
        if (currentInterest == null) {
            // Seeded with the current user's "interestedIn" value and 18, -1 and true; through
            // getFactorByAge, 18 and -1 put the slider thumbs at 0 and 100.
            currentInterest = new Interest(
                    ParseUser.getCurrentUser().getString(
                            "interestedIn"), 18, -1, true);
        }

        mContainerInterest.setVisibility(View.VISIBLE);
        mInterestBackground.setVisibility(View.VISIBLE);
        mSingleInterest.setChecked(currentInterest.isSingle());
        mNotSingleInterest.setChecked(!currentInterest.isSingle());

        seekBar.setSelectedMaxValue(getFactorByAge(currentInterest.getMaxAge()));
        seekBar.setSelectedMinValue(getFactorByAge(currentInterest.getMinAge()));

        // With no gender stored, the three gender toggles are left as they are.
        if (currentInterest.getGender() != null) {
            mGirlInterest.setChecked(currentInterest.getGender().equalsIgnoreCase("female"));
            mManInterest.setChecked(currentInterest.getGender().equalsIgnoreCase("male"));
            mBothInterest.setChecked(currentInterest.getGender().equalsIgnoreCase("both"));
        }
    }

    @Override
    protected void setupActionBarDecorator() {
        super.setupActionBarDecorator();
        // Pull-to-refresh is turned off on this tab; results come only from the find button.
        if (mPullToRefresh != null) {
            mPullToRefresh.setEnabled(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (mSearch != null) {
            // The hint is wrapped in <small> so it renders in a smaller font.
            mSearch.setQueryHint(Html.fromHtml("<small>" + getString(R.string.search_nearby_ph) + "</small>"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // construct tabs interest layout
        mInnerInterest = (LinearLayout) view.findViewById(R.id.inner_interest_wrapper);

        /* Variables inicialization to search layout */
        mContainerInterest = (RelativeLayout) view.findViewById(R.id.relativeLayout_interest);
        mInterestBackground = view.findViewById(R.id.view_background_interest);
        mGirlInterest = (CheckableLinearLayout) view.findViewById(R.id.linearLayout_grilInterest);
        mManInterest = (CheckableLinearLayout) view.findViewById(R.id.linearLayout_menInterest);
        mBothInterest = (CheckableLinearLayout) view.findViewById(R.id.linearLayout_bothInterest);
        mSingleInterest = (CheckableLinearLayout) view.findViewById(R.id.linearLayout_InterestSingleSelect);
        mNotSingleInterest = (CheckableLinearLayout) view
                .findViewById(R.id.linearLayout_InterestNotSingleSelect);
        // The slider is created in code with range 0 to 100 and is only added to the layout in
        // onActivityCreated.
        seekBar = new RangeSeekBar<Integer>(0, 100, getActivity());
        tvFindByInterest = (TextView) view.findViewById(R.id.textView_findByInterest);

        GeneralUtil.sendTrack(getActivity(), R.string.tr_interest_filter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        seekBar.setOnRangeSeekBarChangeListener(onRangeChange);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels.
        layoutParams.setMargins(64, 10, 64, 64); /*Margins of RangeSeekBar*/

        seekBar.setLayoutParams(layoutParams);

        mInnerInterest.addView(seekBar);

        // The three gender toggles, and below them the two relationship toggles, act as radio
        // groups: each click checks its own view and unchecks the others.
        mGirlInterest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mGirlInterest.setChecked(true);
                mBothInterest.setChecked(false);
                mManInterest.setChecked(false);

            }
        });

        mManInterest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mManInterest.setChecked(true);
                mBothInterest.setChecked(false);
                mGirlInterest.setChecked(false);

            }
        });

        mBothInterest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mBothInterest.setChecked(true);
                mManInterest.setChecked(false);
                mGirlInterest.setChecked(false);

            }
        });

        mSingleInterest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSingleInterest.setChecked(true);
                mNotSingleInterest.setChecked(false);
            }
        });

        mNotSingleInterest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mNotSingleInterest.setChecked(true);
                mSingleInterest.setChecked(false);
            }
        });

        tvFindByInterest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancelling the running filter task stops its onPostExecute, so an older result
                // cannot replace the new search.
                if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
                    mTask.cancel(true);
                }
                mContainerInterest.setVisibility(View.INVISIBLE);
                mInterestBackground.setVisibility(View.GONE);

                if (mManInterest.isChecked()) {
                    currentInterest.setGender("male");
                } else if (mGirlInterest.isChecked()) {
                    currentInterest.setGender("female");
                } else {
                    currentInterest.setGender("both");
                }

                // Only the stops 0, 20, 40, 60 and 80 map to ages; for example a slider at 40..100
                // gives min 26 and max -1, the open upper bound.
                int min = getAgeByFactor(seekBar.getSelectedMinValue());
                int max = getAgeByFactor(seekBar.getSelectedMaxValue());

                currentInterest.setMinAge(min);
                currentInterest.setMaxAge(max);
                currentInterest.setSingle(mSingleInterest.isChecked());

                // Without a known location no query is run and the error state is shown instead.
                if (mUserLastLocation != null) {
                    showLoad();
                    findData(mUserLastLocation);
                } else {
                    error();
                }
            }
        });
    }

    @Override
    public boolean onQueryTextSubmit(String constraint) {
        // An empty submission closes the search; returning true tells the SearchView the submit
        // was handled.
        if (TextUtils.isEmpty(constraint)) {
            dismissSearch();
        } else {
            searchBar(constraint, false);
        }
        return true;
    }

    /** Behavior Interest ***/
    RangeSeekBar.OnRangeSeekBarChangeListener<Integer> onRangeChange = new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
        // Snaps both thumbs to the stops 0, 20, 40, 60, 80 and 100, which getAgeByFactor can
        // convert. Decisions use the values passed in, not the ones just set, and a later call on
        // the same thumb wins.
        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
                Integer minValue, Integer maxValue) {

            // Comparing with the stored previous values tells which thumb the user dragged; the
            // stored values are updated right away for the next event.
            boolean minMoved = (minValue - min) != 0;
            boolean maxMoved = (maxValue - max) != 0;
            min = minValue;
            max = maxValue;
            if (minValue < maxValue) {
                // A min between the lower stops is pushed to 40. For example, dragging min to 30
                // with max at 100 gives min 40, and the max block below keeps max at 100.
                if (minValue > 20 && minValue < 50) {
                    seekBar.setSelectedMinValue(40);
                } else if (minValue > 40) {
                    if (maxValue >= 60) {
                        if (minValue > 60)
                            seekBar.setSelectedMinValue(80);
                        else if (minValue <= 60) {
                            seekBar.setSelectedMinValue(40);
                        }
                    } else if (minMoved && !maxMoved) {
                        seekBar.setSelectedMinValue(80);
                        seekBar.setSelectedMaxValue(100);
                    } else {
                        seekBar.setSelectedMinValue(40);
                    }
                } else {
                    // Any min of 20 or less falls back to 0.
                    seekBar.setSelectedMinValue(0);
                }
            } else {
                // Here the thumbs meet or cross; a min of 0 with max of 0 first pushes max to 40.
                if (minValue == 0 && minValue >= maxValue) {
                    seekBar.setSelectedMaxValue(40);
                } else if (maxValue >= 60) {
                    if (minMoved && maxValue > 75) {
                        seekBar.setSelectedMinValue(80);
                    } else if (minMoved && maxValue < 75) {
                        seekBar.setSelectedMinValue(40);

                    } else if (maxMoved
                            && !(minValue > 80)) {
                        // only the max thumb moved: keep the min value
                    } else if (maxValue > 90) {
                        seekBar.setSelectedMinValue(80);
                    } else {
                        seekBar.setSelectedMinValue(40);
                    }
                } else {
                    seekBar.setSelectedMinValue(80);
                }
            }
            // Second pass snaps the max thumb. For example min 0 with max dragged to 45 gives max
            // 60, while max 30 gives max 20.
            if (maxValue > minValue) {
                if (maxValue < 60) {
                    if (minValue <= 25) {
                        if (maxValue < 50) {
                            if (maxValue >= 35) {
                                seekBar.setSelectedMaxValue(60);
                            } else {
                                seekBar.setSelectedMaxValue(20);
                            }
                        } else if (maxValue > 75) {
                            seekBar.setSelectedMaxValue(60);
                        } else {
                            seekBar.setSelectedMaxValue(20);
                        }
                    } else if (maxMoved && !minMoved) {
                        seekBar.setSelectedMaxValue(60);
                    } else {
                        seekBar.setSelectedMaxValue(60);
                    }
                } else {
                    if (maxValue > 75) {
                        seekBar.setSelectedMaxValue(100);
                    } else if (maxValue < 75) {
                        // A max between 60 and 75 becomes 60, and the min is moved to 40 or 0 with
                        // it.
                        seekBar.setSelectedMaxValue(60);
                        if (minValue > 25) {
                            seekBar.setSelectedMinValue(40);
                        } else {
                            seekBar.setSelectedMinValue(0);
                        }
                    } else {
                        if (maxValue > 60) {
                            seekBar.setSelectedMaxValue(100);
                        } else {
                            seekBar.setSelectedMaxValue(100);
                        }
                    }
                }
            } else {
                // When the thumbs have met around the middle, they are reset to the 40..60 band.
                if (minValue <= 40 && maxValue >= 40) {
                    seekBar.setSelectedMaxValue(60);
                    seekBar.setSelectedMinValue(40);
                }
                if (minValue > 60) {
                    seekBar.setSelectedMaxValue(100);
                }

            }

            // Final overrides: a max of 20 or less with min 0 always ends as 0..20, and meeting at
            // 20 moves min back to 0; for example thumbs both at 0 end as 0..20.
            if (minValue == 0 && maxValue <= 20) {
                seekBar.setSelectedMinValue(0);
                seekBar.setSelectedMaxValue(20);
            }
            if (minValue == 20 && maxValue == 20) {
                seekBar.setSelectedMinValue(0);

            }

        }
    };

    /**
     * Converts an age bound to a slider stop: 18→0, 25→20, 26→40, 35→60, 36→80, and any other age
     * (including the -1 "no upper limit") →100. Switching on an Integer unboxes it, so a null age
     * throws.
     */
    private Integer getFactorByAge(Integer age) {
        // Switching on an Integer unboxes it, so a null age throws.
        switch (age) {
        case 18:
            return 0;
        case 25:
            return 20;
        case 26:
            return 40;
        case 35:
            return 60;
        case 36:
            return 80;

        default:
            return 100;
        }
    }

    /**
     * Inverse of getFactorByAge for the stops 0, 20, 40, 60 and 80 (the lower bound of the oldest
     * group). Every other position, such as 100, yields -1, which the filter treats as "no upper
     * limit" for the max age.
     */
    private Integer getAgeByFactor(Integer factor) {
        // As with getFactorByAge, a null factor throws on unboxing.
        switch (factor) {
        case 0:
            return 18;

        case 20:
            return 25;

        case 40:
            return 26;

        case 60:
            return 35;

        case 80:
            return 36;

        default:
            return -1;
        }
    }

    @Override
    protected void onLocationFound(Location location) {
        // The interest panel opens only after a location is available, so the find button can use
        // mUserLastLocation.
        openMenuInterest();
    }

    @Override
    public int getPosition() {
        // Returns the fixed value POSITION.
        return POSITION;
    }

    /**
     * Used when an interest is set: hands the fetched hops to HopProcessorTask for filtering off
     * the UI thread.
     */
    private class ParseHopFindCallback implements FindCallback<ParseHop> {

        @Override
        public void done(List<ParseHop> listHops, ParseException ex) {
            // isRunning is cleared before the attach check, so it is reset even when the result is
            // dropped.
            isRunning = false;
            if (!isAdded() || isRemoving()) {
                return;
            }

            if (ex == null) {
                hopSuccess(listHops);
            } else {
                error();
            }
        }

    }

    /**
     * AsyncTask that will process the hop list and filter by user preference in
     * a background thread (Avoiding UI lock).
     */
    private class HopProcessorTask extends AsyncTask<Void, Void, List<ParseBar>> {
        private List<ParseHop> mHops;

        public HopProcessorTask(List<ParseHop> hops) {
            mHops = hops;
        }

        @Override
        protected List<ParseBar> doInBackground(Void... params) {
            // Counts matching hops per bar; a bar appears only if at least one of its hops
            // matches.
            Map<ParseBar, Integer> ordenateMap = new HashMap<ParseBar, Integer>();
            ParseUser uHop;
            for (ParseHop hop : mHops) {
                uHop = hop.getUser();
                // Hops without a user cannot be judged and are skipped.
                if (uHop == null) {
                    continue;
                }

                // Acess ParseUser to collect informations
                String gender = uHop.getString("gender");
                Date dateUser = uHop.getDate("birthDate");
                Integer age = GeneralUtil.calcAge(dateUser);
                // A missing status, "single" or an empty status all count as single; any other
                // value counts as not single.
                boolean isSingle = true;

                if (uHop.getString("relationshipStatus") != null) {
                    if (uHop.getString("relationshipStatus").equalsIgnoreCase(
                            "single")
                            || uHop.getString("relationshipStatus").equalsIgnoreCase("")) {
                        isSingle = true;
                    } else {
                        isSingle = false;
                    }
                }
                // Check if this is the preferred gender
                boolean isPreferred = (currentInterest.getGender().equalsIgnoreCase(gender)
                        || currentInterest.getGender().equalsIgnoreCase("both")) &&
                // Check relationship
                        currentInterest.isSingle() == isSingle &&
                        // Check the age range
                        ((currentInterest.getMaxAge() >= age
                        || currentInterest.getMaxAge() == -1) && (currentInterest
                                .getMinAge() <= age || currentInterest.getMinAge() == 18));
                if (isPreferred) {
                    Integer count = ordenateMap.get(hop.getBar());
                    ordenateMap.put(hop.getBar(), count == null ? 1 : count + 1);
                }
            }
            List<Map.Entry<ParseBar, Integer>> representation = new LinkedList<Map.Entry<ParseBar, Integer>>(
                    ordenateMap.entrySet());
            // Bars are ordered by their match count using the same comparator as
            // MoreHopsOnBarTask.
            Collections.sort(representation, new MoreHopsOnBarTask.MapValueComparator());

            List<ParseBar> sorted = new ArrayList<ParseBar>(representation.size());
            for (Map.Entry<ParseBar, Integer> s : representation) {
                sorted.add(s.getKey());
            }

            // Clearing the map drops these entries now that only the ordered bar list is returned.
            ordenateMap.clear();
            return sorted;
        }

        @Override
        protected void onPostExecute(List<ParseBar> result) {
            if (!isAdded() || isRemoving()) {
                return;
            }

            // The full hop list, not just the matches, is passed to success along with the ordered
            // bars.
            if (result.size() > 0) {
                success(result, mHops, null, mUserLastLocation, mSearch != null
                                && !mSearch.getQuery().toString().isEmpty(), false,
                        true);
            } else {
                // With no matching bar, an active search query gets the suggest variant; otherwise
                // the interest-specific empty message is shown.
                if (mSearch != null && !mSearch.getQuery().toString().isEmpty()) {
                    emptyAndSuggest();
                } else {
                    empty(getString(R.string.FILTER_INTEREST_EMPTY_MESSAGE));
                }
            }
        }

    }

    /**
     * Factory method construct.
     * 
     * @return Fragment built.
     */
    public static InterestFragment newInstance() {
        return new InterestFragment();
    }

    /**
     * Receives the bar order from MoreHopsOnBarTask and shows it, or an empty state if the hop
     * list was empty.
     */
    private class OrdenationCallback implements
            MoreHopsOnBarTask.OnProcessCompleteListener {

        private List<ParseHop> mHopsToProcess;

        public OrdenationCallback(List<ParseHop> hops) {
            mHopsToProcess = hops;
        }

        @Override
        public void onProcessComplete(List<ParseBar> result) {
            if (isRemoving() || !isAdded()) {
                return;
            }

            // A null hop list goes to success; only an empty one leads to an empty state.
            if (mHopsToProcess != null && mHopsToProcess.size() == 0) {
                if (mSearch != null && !mSearch.getQuery().toString().isEmpty()) {
                    emptyAndSuggest();
                } else {
                    empty(getString(R.string.FILTER_INTEREST_EMPTY_MESSAGE));
                }
            } else {
                success(result, mHopsToProcess, null,
                        mUserLastLocation, mSearch != null
                        && !mSearch.getQuery().toString().isEmpty(),
                        false, true);
            }
        }

    }

    /**
     * Used when no interest is set yet: lets MoreHopsOnBarTask order the bars by hop count.
     */
    private class HopsFindCallback implements FindCallback<ParseHop> {
        @Override
        public void done(List<ParseHop> listHops, ParseException ex) {
            isRunning = false;

            // If an interest was chosen while this query ran, the unfiltered result is dropped so
            // it cannot overwrite the filtered search.
            if (!isAdded() || isRemoving() || currentInterest != null) {
                return;
            }

            if (ex == null) {
                if (listHops.isEmpty()) {
                    if (mSearch != null && !mSearch.getQuery().toString().isEmpty()) {
                        emptyAndSuggest();
                    } else {
                        empty(getString(R.string.FILTER_INTEREST_EMPTY_MESSAGE));
                    }
                } else {
                    MoreHopsOnBarTask task = new MoreHopsOnBarTask(listHops,
                            new OrdenationCallback(listHops));

                    task.execute();
                }
            } else {
                ex.printStackTrace();
                error();
            }

        }

    }

    @Override
    protected void executeQuery(ParseQuery<ParseHop> mQuery) {
        if (currentInterest == null) {
            mQuery.findInBackground(new HopsFindCallback());
        } else {
            mQuery.findInBackground(new ParseHopFindCallback());
        }
    }

    /**
     * The task is stored in mTask so the find button can cancel it before starting another search.
     */
    private void hopSuccess(List<ParseHop> listHops) {
        mTask = new HopProcessorTask(listHops);
        mTask.execute();
    }
}
