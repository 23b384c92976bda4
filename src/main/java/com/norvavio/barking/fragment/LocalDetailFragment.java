/*
 * Shows one bar's detail screen and keeps it in step with the user's hop, plan, favorite and chat
 * state. Loading is a chain of Parse callbacks: the bar is fetched if only an id was given, then
 * the favorite count, then the bar's live hops. Those hops feed the header, the friends row, the
 * gender, age and relationship percentages, the open plans and the recency-weighted public
 * statistics. The fragment's arguments Bundle is the shared state read by almost every method,
 * under the keys "bar", "barId", "user", "hops" and "isFavorite". Hopping in goes through
 * HopInActivity and comes back via onActivityResult; hopping out is confirmed by a dialog and then
 * saved; Facebook sharing checks permissions before posting.
 */
package com.norvavio.barking.fragment;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norvavio.barking.R;
import com.norvavio.barking.activity.ChatActivity;
import com.norvavio.barking.activity.HopInActivity;
import com.norvavio.barking.activity.InviteFriendsToBarActivity;
import com.norvavio.barking.activity.MeetPeopleActivity;
import com.norvavio.barking.activity.PeopleHereActivity;
import com.norvavio.barking.activity.ProfileActivity;
import com.norvavio.barking.activity.RouteActivity;
import com.norvavio.barking.core.NorvavioApplication;
import com.norvavio.barking.dialog.ChooseFragmentDialog;
import com.norvavio.barking.dialog.FbShareDialog;
import com.norvavio.barking.dialog.LoaderDialog;
import com.norvavio.barking.facebook.FacebookShareBar;
import com.norvavio.barking.model.parse.ParseAction;
import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.model.parse.ParseChat;
import com.norvavio.barking.model.parse.ParseHop;
import com.norvavio.barking.model.parse.ParsePlan;
import com.norvavio.barking.model.parse.ParseStatistics;
import com.norvavio.barking.model.user.User;
import com.norvavio.barking.model.user.UserParcel;
import com.norvavio.barking.tasks.HopOutTask;
import com.norvavio.barking.utils.CacheUtil;
import com.norvavio.barking.utils.CounterUtil;
import com.norvavio.barking.utils.DebugUtil;
import com.norvavio.barking.utils.GeneralUtil;
import com.norvavio.barking.view.CheckableButton;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.share.Sharer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Handles view clicks, the favorite and go-today toggles, pull-to-refresh, the hop-out
 * confirmation choice and the share dialog's OK, so each of these listeners routes into a method
 * of this class.
 */
public class LocalDetailFragment extends BaseFragment implements
        View.OnClickListener, CheckableButton.OnCheckedChangeListener,
        OnRefreshListener, ChooseFragmentDialog.OnListItemClick, FbShareDialog.OnOkListener {

    public static final String
            TAG = LocalDetailFragment.class.getSimpleName();
    /**
     * Request code for HopInActivity; onActivityResult matches it to switch the screen into hop-in
     * mode.
     */
    private final static int HOP_IN_REQUEST_CODE = 88;
    /**
     * Results arriving with this request code are passed to mCallbackManager, which
     * shareOnFacebook creates for the current post.
     */
    private static final int COMMENT_SHARE_REQUEST_CODE = 64207;

    private LinearLayout mHopIn, mHopOut;
    private LinearLayout mFriendsHere;
    private ImageView mImageCover;
    private TextView mSexPercent,
            mSexPercentName, mHumanNumber,
            mAgePercent, mAgeEstimate,
            mSinglePercent, mSingleIndicator,
            mWannaGoTodayCount, mMorePublic, mMorePublicIndicator;
    private RatingBar mUserEstimateIndicator;
    private PullToRefreshLayout mRefreshLayout;
    private CheckableButton mFavoriteItem, mGoToday;
    private View mFavoritePlaceHolder, mGoTodayPlaceHolder;
    private LinearLayout mAgeEstimateContainer, mSinglePercentContainer;
    private HorizontalScrollView mFriendsHereScroll;
    private TextView mFriendsHereLabel;
    private LinearLayout mEmptyView;
    private ProgressBar mLoader;
    private Button mSeeIn;
    private Button mInviteFriends;
    private Button mKnowAnyone;
    private Button mTryAgainButton;
    private LinearLayout mPublicContainer;
    private LinearLayout mOptionsContainer, mOptionSite, mOptionPhone;

    /**
     * The user's open plan to go to this bar today. It starts as an unsaved ParsePlan; planSuccess
     * replaces it with the stored plan when one exists, and a successful delete resets it to a
     * fresh object so the next check creates a new plan.
     */
    private ParsePlan mGoPlan = new ParsePlan();
    /**
     * Age bucket shown in the age block, one of the three group constants; set to the largest
     * bucket on load and cycled by tapping the block.
     */
    private short mAgeGroup = FIRST_GROUP;
    /**
     * Relationship view shown: FIRST_GROUP counts singles, SECOND_GROUP counts the rest; cycled by
     * tapping the block.
     */
    private short mRelationshipGroup = FIRST_GROUP;
    /**
     * Menu inflated by onCreateOptionsMenu; setViewInHopInMode switches it to the hopped-in menu
     * and invalidates the options menu so the change shows.
     */
    private int mMenuResource = R.menu.local_detail_menu;
    /**
     * Mirrors the checked icon of the options menu item; onResume resets it because invalidating
     * the menu brings back the unchecked icon.
     */
    private boolean mOpenOverflow = false;
    /**
     * Gender percentages from GeneralUtil.counterPercentages, set once the friend list arrives;
     * startHopInActivity and onOk do nothing while it is still null.
     */
    private CounterUtil mCounter;
    /**
     * Set only by setViewInHopInMode; performHopOut and onStartChat read it.
     */
    private ParseHop mActualHop; // The hop that the user is in
    /**
     * Text waiting to be posted, kept so it outlives the publish-permission request;
     * shareOnFacebook sets it to an empty string after posting.
     */
    private CharSequence mTextToShare;
    /**
     * Statistics kept after removing duplicate users, or null when none were found; onPublicClick
     * uses it to recompute the public block for the other gender.
     */
    private List<ParseStatistics> mStats;

    /**
     * Created on the first share and reused afterwards, with this fragment as its OK listener.
     */
    private FbShareDialog mShareDialog;

    /**
     * Created anew by each shareOnFacebook call; onActivityResult forwards share results to it.
     */
    private CallbackManager mCallbackManager;


    /**
     * The three group constants index matchsUsers and are the values that mAgeGroup and
     * mRelationshipGroup take.
     */
    private static final int FIRST_GROUP = 0;
    private static final int SECOND_GROUP = 1;
    private static final int THIRD_GROUP = 2;

    /**
     * Number of live hops in each age bucket, keyed by group constant; getPercentageAgeGroup reads
     * it when the age block is redrawn or cycled.
     */
    private SparseIntArray matchsUsers = new SparseIntArray();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);

        // Seeds every bucket with 0, so the age block can be cycled before any hops are counted.
        matchsUsers.put(FIRST_GROUP, 0); matchsUsers.put(SECOND_GROUP, 0); matchsUsers.put(THIRD_GROUP, 0);
    }


    /**
     * Binds the views. The location, site and phone rows check getBar first because, when the
     * fragment was built with only a bar id, the bar is not in the arguments until BarGetCallback
     * stores it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        /*
         * If you used not the layout below, doesn't forget
         * change the resources ids
         */

        View view = inflater.inflate(
                R.layout.fragment_local_detail, container, false);

        // Could happen that the layout resource is null
        if (view != null) {

            mRefreshLayout = (PullToRefreshLayout) view.findViewById(
                    R.id.pullToRefreshLayout_mainContent);
            mImageCover = (ImageView) view.findViewById(
                    R.id.imageView_coverImage);
            mSexPercent = (TextView) view.findViewById(
                    R.id.textView_percentHuman);
            mSexPercentName = (TextView) view
                    .findViewById(R.id.textView_moreSex);
            mHumanNumber = (TextView) view.findViewById(
                    R.id.textView_humanNumber);
            mHopIn = (LinearLayout) view.findViewById(
                    R.id.linearLayout_hopIn);
            mFavoriteItem = (CheckableButton) view.findViewById(
                    R.id.button_favoriteBar);
            mGoToday = (CheckableButton) view.findViewById(R.id.button_goToday);
            mFriendsHere = (LinearLayout) view
                    .findViewById(R.id.linearLayout_friendsHereTarget);
            mAgePercent = (TextView) view.findViewById(
                    R.id.textView_age);
            mAgeEstimate = (TextView) view.findViewById(
                    R.id.textView_ageEstimate);
            mSinglePercent = (TextView) view
                    .findViewById(R.id.textView_singlePercent);
            mSingleIndicator = (TextView) view
                    .findViewById(R.id.textView_singleIndicator);
            mWannaGoTodayCount = (TextView) view.findViewById(
                    R.id.textView_wannaGoToday);
            mUserEstimateIndicator = (RatingBar) view.findViewById(
                    R.id.ratingBar_userEstimateIndicator);

            mMorePublic = (TextView) view.findViewById(R.id.textView_morePublic);
            mMorePublicIndicator = (TextView) view.findViewById(
                    R.id.textView_morePublicIndicator);

            mGoTodayPlaceHolder = view.findViewById(
                    R.id.view_goTodayPlaceHolder);

            mFavoritePlaceHolder = view.findViewById(
                    R.id.view_favoriteBarPlaceHolder);

            mAgeEstimateContainer = (LinearLayout) view.findViewById(
                    R.id.linearLayout_ageEstimate);

            mSinglePercentContainer = (LinearLayout) view
                    .findViewById(R.id.linearLayout_singlePercentContainer);

            mFriendsHereScroll = (HorizontalScrollView) view
                    .findViewById(R.id.horizontalScrollView_friendsScroll);

            mFriendsHereLabel = (TextView) view
                    .findViewById(R.id.textView_friendsHereLabel);

            mKnowAnyone = (Button) view.findViewById(R.id.button_knowAnyone);

            mInviteFriends = (Button) view
                    .findViewById(R.id.button_inviteFriends);

            mSeeIn = (Button) view.findViewById(R.id.button_seeHumansIn);

            mLoader = (ProgressBar) view
                    .findViewById(R.id.progressBar_loader);

            mEmptyView = (LinearLayout) view
                    .findViewById(R.id.linearLayout_emptyView);

            mTryAgainButton = (Button) view
                    .findViewById(R.id.button_tryAgain);

            mHopOut = (LinearLayout) view
                    .findViewById(R.id.linearLayout_hopOut);

            mPublicContainer = (LinearLayout) view
                    .findViewById(R.id.linearLayout_buttonPublic);

            mOptionsContainer = (LinearLayout) view
                    .findViewById(R.id.linearLayout_options);

            mOptionSite = (LinearLayout) view
                    .findViewById(R.id.linearLayout_placeSite);

            mOptionPhone = (LinearLayout) view
                    .findViewById(R.id.linearLayout_placePhone);

            // Only the click listener below needs this row, so it is kept in a local variable
            // rather than a field.
            LinearLayout mOptionLocation = (LinearLayout) view
                    .findViewById(R.id.linearLayout_placeLocation);

            mOptionLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap before the bar has loaded does nothing, because onLocation reads the
                    // bar's name and location.
                    if(getBar() != null) {
                        onLocation();
                    }
                }
            });

            mOptionSite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getBar() != null) {
                        onSite();
                    }
                }
            });

            mOptionPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getBar() != null) {
                        onCall();
                    }
                }
            });
            // Sends the track event for the bar-details screen each time the view is inflated.
            GeneralUtil.sendTrack(getActivity(), R.string.tr_bar_details);
        }

        return view;
    }

    /**
     * Picks the icon of the know-anyone button. The plain icon shows when there is no cached chat
     * and the user either has no current hop or that hop has availableToChat false; the pressed
     * icon shows otherwise. Called on view creation, on resume, after the hop-in result and after
     * chat notifications are turned off.
     */
    private void setStatusChat() {
        CacheUtil cache = CacheUtil.getInstance(getActivity());
        ParseHop hop = cache.getActualHop();

        /*
         * The user do not if is here or if not have a chat then
         * let's disable the know any one button
         */
        if (cache.getChat() == null &&
                (hop == null ||
                        !hop.getBoolean("availableToChat"))) {

            mKnowAnyone.setCompoundDrawablesWithIntrinsicBounds(
                    getActivity()
                            .getResources()
                            .getDrawable(R.drawable.know_anyone),
                    null, null, null);

        } else { // Set the icon available
            mKnowAnyone.setCompoundDrawablesWithIntrinsicBounds(
                    getActivity()
                            .getResources()
                            .getDrawable(R.drawable.know_anyone_pressed),
                    null, null, null);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // showLoad hides the content until ParseHopFindCallback calls showContent. Pull-to-refresh
        // is set up before populate, so the refresh layout is ready when the first load finishes
        // and calls setRefreshComplete.
        super.onViewCreated(view, savedInstanceState);

        // Hide some stuff
        showLoad();

        // Bind the listeners
        mHopIn.setOnClickListener(this);
        mHopOut.setOnClickListener(this);
        mPublicContainer.setOnClickListener(this);
        mFavoriteItem.setOnCheckedChangeListener(this);
        mGoToday.setOnCheckedChangeListener(this);
        mSeeIn.setOnClickListener(this);
        mAgeEstimateContainer.setOnClickListener(this);
        mSinglePercentContainer.setOnClickListener(this);
        mTryAgainButton.setOnClickListener(this);
        mKnowAnyone.setOnClickListener(this);
        mInviteFriends.setOnClickListener(this);

        this.prepareRefreshableView(); // Prepare pull to refresh
        this.populate(); // Fetch the information
        this.setStatusChat(); // See if there is any button to show
        
        // The phone and site rows are hidden only when the bar is already known here. When the bar
        // is fetched by id the rows stay visible, which is why onSite and onCall check for an
        // empty value again.
        if(this.getBar() != null) {
            if(this.getBar().getPhoneNumber() == null
                    || TextUtils.isEmpty(
                            this.getBar().getPhoneNumber().trim())) {
                mOptionPhone.setVisibility(View.GONE);
            }

            if(this.getBar().getWebsite() == null
                    || TextUtils.isEmpty(
                            this.getBar().getWebsite().trim())) {
                mOptionSite.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only ever shows the friends row; nothing in this class hides it again after a reload.
     */
    private void showFriendsHereContainer() {
        mFriendsHereLabel.setVisibility(View.VISIBLE);
        mFriendsHereScroll.setVisibility(View.VISIBLE);
    }

    /**
     * While the favorite change is saving, a placeholder takes the toggle's place so it cannot be
     * tapped again; endFavoriteLoad swaps them back.
     */
    private void showFavoriteLoad() {
        mFavoritePlaceHolder.setVisibility(View.VISIBLE);
        mFavoriteItem.setVisibility(View.INVISIBLE);
    }

    private void endFavoriteLoad() {
        mFavoritePlaceHolder.setVisibility(View.INVISIBLE);
        mFavoriteItem.setVisibility(View.VISIBLE);
    }

    /**
     * Every child can start the pull; onRefreshStarted then reloads from the favorite-count step.
     */
    private void prepareRefreshableView() {
        ActionBarPullToRefresh.from(getActivity())
                .allChildrenArePullable()
                .listener(this)
                .setup(mRefreshLayout);
    }

    /**
     * Picks the first step of the loading chain. A "barId" argument means the bar must be fetched
     * first; otherwise the "bar" argument given by Builder.setBar is used directly. Any exception
     * is only printed, so the loader stays on screen.
     */
    private void populate() {
        try {
            if (getArguments().containsKey("barId")) {
                this.loadBarFromNetwork();
            } else {
                this.loadDataFromNetwork();
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        // Refreshes the chat icon in case a chat started or ended elsewhere, and rebuilds the menu
        // so the options icon matches mOpenOverflow, which is reset to false.
        this.setStatusChat();
        getActivity().supportInvalidateOptionsMenu();
        mOpenOverflow = false;
        super.onResume();
    }

    /**
     * Fetches the bar by the "barId" argument; BarGetCallback stores it under "bar" and carries on
     * with loadDataFromNetwork.
     */
    private void loadBarFromNetwork() {
        ParseQuery<ParseBar> query = ParseQuery.getQuery(ParseBar.class);

        // If we do not found something from 'NETWORK' fetch from local cache
        query.setCachePolicy(
                ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);

        query.getInBackground(getArguments().getString("barId"),
                new BarGetCallback());
    }

    /**
     * Finds the hops at this bar that have not ended. Including "user" brings each hop's user
     * fields (birth date, relationship status) along, which the age and relationship counts read
     * without further fetches.
     */
    private void findHops(ParseBar bar) {
        ParseQuery<ParseHop> query = ParseQuery.getQuery(ParseHop.class);
        query.whereEqualTo("bar", bar);
        query.whereDoesNotExist("endedAt"); // Get the hops that's is live
        query.include("user");
        query.findInBackground(new ParseHopFindCallback());
    }

    /**
     * Returns the current user that loadDataFromNetwork stored under "user", or null before that
     * step has run.
     */
    private ParseUser getUser() {
        UserParcel user = getArguments()
                .getParcelable("user");
        return user != null ? user.getUser() : null;
    }

    private void setTitle(String title) {
        ActionBarActivity activity = (ActionBarActivity) getActivity();
        // Callbacks can arrive after the fragment has left its activity, so a missing activity
        // skips the title.
        if (activity != null) {
            activity.getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Fills the screen from a finished hop query. The plan query and the friend lookup run in the
     * background; the favorite toggle, the age block, the relationship block and the
     * public-statistics query are set up at once. When the friends arrive, the friends row is
     * filled, hop-in mode is turned on if the cached hop is at this bar, and the gender percentage
     * is computed. For 3 hops the header shows the human_plural quantity string for 3, in upper
     * case.
     */
    private void populate(final ParseUser user, final ParseBar bar,
                          final List<ParseHop> hops) {

        // We want the plans to be almost complete fetch for the cache please
        this.findPlan(bar);
        this.setTitle(bar.getName());

        if (!TextUtils.isEmpty(bar.getProfilePictureURL())) {
            ImageLoader.getInstance().displayImage(
                    bar.getProfilePictureURL(),
                    mImageCover
            );
        }

        String quantityText = this.getResources()
                .getQuantityString(R.plurals.human_plural, hops.size(),
                        hops.size());

        mHumanNumber.setText(quantityText.toUpperCase());
        mFavoriteItem
                .setChecked(getArguments().getBoolean("isFavorite"));

        // The callback checks the activity is still alive before touching views, because the
        // lookup can finish after the user has left.
        CacheUtil.getFriends(user, new FindCallback<ParseUser>() {
            @Override
            public void done(final List<ParseUser> friends, ParseException e) {
                if (e == null) {
                    if (getActivity() != null && ! getActivity().isFinishing()) {
                        setFriendsHere(hops, friends);

                        // If the user is in hop
                        ParseHop hop = CacheUtil.getInstance(getActivity())
                                .getActualHop();
                        // Compares the cached hop's bar with this bar by id, so opening a
                        // different bar does not show hop-in mode.
                        if (hop != null && bar.hasSameId(hop.getBar())) {
                            setViewInHopInMode(hop);
                        }

                        percentPopulator(user, bar, hops, friends);
                    }
                } else {
                    e.printStackTrace();
                }
            }
        });


        this.endFavoriteLoad();
        this.calculateGroups(hops);
    }

    /**
     * Redraws the age block at its largest bucket and the relationship block reset to singles,
     * then starts the public-statistics query. getHops reads the list that addHops has just
     * stored, so it holds the same hops as the argument.
     */
    private void calculateGroups(List<ParseHop> hops) {
        this.getGroupWithMorePercentage(hops);
        
        // TODO Refactor this, do the hack of hops manually
        mRelationshipGroup = FIRST_GROUP;
        this.getRelationshipPercent(this.getHops(), FIRST_GROUP);
        this.obtainPublicStatics();
    }

    /**
     * Shows the given percentage labelled and coloured as women; setManPercent does the same for
     * men.
     */
    private void setWomanPercent(int percent) {
        mSexPercent.setText(percent + "%");
        mSexPercentName.setText(R.string.woman_label);

        mSexPercentName
                .setTextColor(
                        this.getResources().getColor(R.color.woman_text_color));
    }
    
    private void setManPercent(int percent) {
        mSexPercent.setText(percent + "%");
        mSexPercentName.setText(R.string.man_label);

        mSexPercentName
                .setTextColor(
                        this.getResources().getColor(R.color.man_text_color));
    }

    /**
     * Chooses which gender the crowd percentage shows. Interest "female" shows women, "male" shows
     * men, and "both" shows the larger share, with a tie going to men: women 50 and men 50 show
     * 50% men. With no known interest the other gender is shown, so a female user sees men, and
     * any other gender value, null included, sees women.
     */
    private void percentPopulator(ParseUser user, ParseBar bar,
                List<ParseHop> hop, List<ParseUser> friends) {

        mCounter = GeneralUtil.counterPercentages(bar, hop, friends);

        String userInterest = user.getString("interestedIn");

        if ("female".equals(userInterest)) {
            this.setWomanPercent(mCounter.womanPercent);
        } else if ("both".equals(userInterest)) {
            if (mCounter.womanPercent > mCounter.manPercent) {
                this.setWomanPercent(mCounter.womanPercent);
            } else {
                this.setManPercent(mCounter.manPercent);
            }
        } else if ("male".equals(userInterest)) {
            this.setManPercent(mCounter.manPercent);
        } else {
            String gender = user.getString("gender");

            if ("female".equals(gender)) {
                this.setManPercent(mCounter.manPercent);
            } else {
                this.setWomanPercent(mCounter.womanPercent);
            }
        }
    }

    /**
     * Counts the hops in each age bucket and picks the one with the most. Only a strict winner is
     * chosen, so counts of 2, 2 and 1 keep FIRST_GROUP. An empty hop list leaves the stored counts
     * as they were, but the total of 0 makes the block read 0%.
     */
    private void getGroupWithMorePercentage(List<ParseHop> hops) {
        mAgeGroup = FIRST_GROUP;
        
        if(!hops.isEmpty()) {
            // Buckets run from start up to, but not including, end: 18 to 24, 25 to 34, and 35 or
            // more; ages under 18 fall in no bucket.
            int group1 = matchUsers(hops, 18, 25);
            int group2 = matchUsers(hops, 25, 35);
            int group3 = matchUsers(hops, 35, -1);


            matchsUsers.put(FIRST_GROUP, group1); matchsUsers.put(SECOND_GROUP, group2); matchsUsers.put(THIRD_GROUP, group3);

            // Verify what is more
            if (group1 > group2 && group1 > group3) {
                mAgeGroup = FIRST_GROUP;
            } else if (group2 > group1 && group2 > group3) {
                mAgeGroup = SECOND_GROUP;
            } else if(group3 > group1 && group3 > group2) {
                mAgeGroup = THIRD_GROUP;
            }
        }

        this.getPercentageAgeGroup(mAgeGroup, hops.size());
    }

    /**
     * Asks for statistics created in the last five hours whose hop is at this bar and also started
     * in the last five hours, newest first. The newest-first order matters because
     * StatisticsFindCallback keeps the first statistic for each user.
     */
    private void obtainPublicStatics() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, -5);

        ParseQuery<ParseHop> hopQuery = ParseQuery.getQuery(ParseHop.class);

        hopQuery.whereEqualTo("bar", this.getBar());

        hopQuery.whereGreaterThan("createdAt", calendar.getTime());

        ParseQuery<ParseStatistics> statics =
                ParseQuery.getQuery(ParseStatistics.class);

        statics.whereGreaterThan("createdAt", calendar.getTime());
        statics.whereMatchesQuery("hop", hopQuery);
        statics.include("hop");
        statics.orderByDescending("createdAt");

        statics.findInBackground(
                new StatisticsFindCallback());
    }

    /**
     * Averages the statistics, each weighted by its age: up to 1 hour counts 1, up to 2 hours 0.9,
     * up to 3 hours 0.7, up to 4 hours 0.5, up to 5 hours 0.2, older 0. Example with five stars:
     * ratios 0.8 at 30 minutes and 0.4 at 2.5 hours give (0.8 + 0.28) / 1.7 = 0.635, times 5 is
     * 3.18, so 3 stars; women 60 and 30 give (60 + 21) / 1.7 = 47.6, shown as 48% women and 52%
     * men.
     */
    private void statisticsSuccess(List<ParseStatistics> statistics,
                                   Group currentGroup) {
        Double ratio = 0d;
        Double wTotal = 0d;
        Double coefficientSun = 0d;

        for (ParseStatistics s : statistics) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(s.getCreatedAt());

            Long timeAgo = Calendar.getInstance().getTime().getTime() -
                    calendar.getTime().getTime();

            int oneHour = 3600000;
            Double coefficient = 0d;

            if(timeAgo <= oneHour) {
                coefficient = 1d;
            } else if (timeAgo <= (oneHour * 2)) {
                coefficient = 0.9d;
            } else if (timeAgo <= (oneHour * 3)) {
                coefficient = 0.7d;
            } else if (timeAgo <= (oneHour * 4)) {
                coefficient = 0.5d;
            } else if (timeAgo <= (oneHour * 5)){
                coefficient = 0.2d;
            }

            ratio += s.getEmptyFullRatio() * coefficient;
            wTotal += s.getWomanPercentage() * coefficient;
            coefficientSun += coefficient;
        }

        // If every weight is 0 the divisions give NaN, not an exception; Math.round turns NaN into
        // 0, so the rating is 0 and the split reads 0% women, 100% men.
        try {
            double finalRatio =
                    (ratio / coefficientSun)
                            * mUserEstimateIndicator.getNumStars();

            mUserEstimateIndicator.setRating(Math.round(finalRatio));

            wTotal = Long.valueOf(Math.round(wTotal / coefficientSun))
                    .doubleValue();

            // The men's share is what the women's share leaves of 100.
            Double mTotal = Math.abs(wTotal - 100);

            int womenPercentage = wTotal.intValue();
            int menPercentage = mTotal.intValue();

            // MAN and WOMAN come from tapping the public block; USER_INTEREST is the first display
            // after a load and follows the user's interest, or, when none is set, the gender
            // opposite to the user's own, with an unknown gender falling back to men.
            switch (currentGroup) {

                case MAN:
                    mMorePublic.setText(menPercentage + "%");
                    mMorePublicIndicator.setText(R.string.man_label);
                    break;

                case WOMAN:
                    mMorePublic.setText(womenPercentage + "%");
                    mMorePublicIndicator.setText(R.string.woman_label);
                    break;

                case USER_INTEREST:
                    ParseUser user = getUser();

                    String userInterest = user.getString("interestedIn");

                    if ("male".equals(userInterest)) {
                        mMorePublic.setText(menPercentage + "%");
                        mMorePublicIndicator.setText(R.string.man_label);
                    } else if ("female".equals(userInterest)) {
                        mMorePublic.setText(womenPercentage + "%");
                        mMorePublicIndicator.setText(R.string.woman_label);
                    } else if ("both".equals(userInterest)) {
                        // FIXME What shall i do with it?
                        mMorePublic.setText(menPercentage + "%");
                        mMorePublicIndicator.setText(R.string.man_label);
                    } else {
                        String gender = user.getString("gender");

                        if ("male".equals(gender)) {
                            mMorePublic.setText(womenPercentage + "%");
                            mMorePublicIndicator.setText(R.string.woman_label);
                        } else if ("female".equals(gender)) {
                            mMorePublic.setText(menPercentage + "%");
                            mMorePublicIndicator.setText(R.string.man_label);
                        } else {
                            mMorePublic.setText(menPercentage + "%");
                            mMorePublicIndicator.setText(R.string.man_label);
                        }
                    }

                    break;

                default:
                    break;
            }
        } catch (java.lang.ArithmeticException e) {
            e.printStackTrace();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Counts hops whose user has a null, empty or "Single" relationship status. getNotSingleStatus
     * counts exactly the rest, so the two always add up to the number of hops.
     */
    private static int getSingleStatus(List<ParseHop> hops) {

        int result = 0;

        for (ParseHop hop : hops) {
            String relationShipStatus = hop.getUser()
                    .getString("relationshipStatus");

            if (relationShipStatus == null
                    || "Single".equals(relationShipStatus)
                    || "".equals(relationShipStatus)) {
                result++;
            }
        }

        return result;
    }

    private static int getNotSingleStatus(List<ParseHop> hops) {
        int result = 0;
        // A null list counts as no hops here.
        if(hops != null){
            for (ParseHop hop : hops) {
                String relationShipStatus = hop.getUser()
                        .getString("relationshipStatus");

                if (relationShipStatus != null
                        && !"Single".equals(relationShipStatus)
                        && !"".equals(relationShipStatus)) {
                    result++;
                }
            }
        }

        return result;
    }

    /**
     * Shows the share of singles (FIRST_GROUP) or of everyone else (SECOND_GROUP); any other group
     * throws. The format "%3.0f" pads to three characters: 3 singles out of 4 hops give " 75%", 4
     * out of 4 give "100%", and an empty list gives "  0%".
     */
    private void getRelationshipPercent(List<ParseHop> hops, int group) {

        Integer result;

        switch (group) {

            case FIRST_GROUP:
                result = getSingleStatus(hops);
                mSingleIndicator.setText(R.string.relationship_single_label);
                break;

            case SECOND_GROUP:
                result = getNotSingleStatus(hops);
                mSingleIndicator
                        .setText(R.string.relationship_not_single_label);
                break;

            default:
                throw new IllegalArgumentException("WTF");
        }

        try {
            Double totalResult = 0d;
            if(hops.size() > 0){
                totalResult = Double.parseDouble(result.toString())
                        / Double.parseDouble(hops.size() + "") * 100;
            }
            mSinglePercent.setText(
                    String.format("%3.0f", totalResult) + "%");
        } catch (java.lang.ArithmeticException e) {
            e.printStackTrace();
            mSinglePercent.setText("0%");
        } catch (Exception e) {
            e.printStackTrace();
            mSinglePercent.setText("0%");
        }
    }

    /**
     * Counts hops whose user's age falls in [start, end); an end of -1 means there is no upper
     * limit.
     */
    private int matchUsers(List<ParseHop> hops, int start, int end) {
        int matchUsers = 0;

        for (ParseHop hop : hops) {

            Date birthDate = hop.getUser().getDate("birthDate");

            int age = GeneralUtil.calcAge(birthDate);

            if (end == -1 && age >= start) {
                matchUsers++;
            } else if (age >= start && age < end) {
                matchUsers++;
            }
        }

        return matchUsers;
    }

    /**
     * Labels the age block for the group, then shows that bucket's count over the total. With 10
     * hops and 4 in the second bucket it shows "25 - 35" and " 40%". A group outside 0 to 2
     * throws, and a total of 0 gives 0%.
     */
    private void getPercentageAgeGroup(int group, double total) {
        switch (group) {
            case FIRST_GROUP:
                mAgeEstimate.setText("18 - 25");
                break;

            case SECOND_GROUP:
                mAgeEstimate.setText("25 - 35");
                break;

            case THIRD_GROUP:
                mAgeEstimate.setText("35+");
                break;

            default:
                throw new IllegalArgumentException("Group not found use 0, 1 or 2");
        }

        try {
            Double result = 0d;
            if(total > 0){
                result = matchsUsers.get(group) / total * 100;
            }
            mAgePercent.setText(String.format("%3.0f", result) + "%");
        } catch (Exception e) {
            mAgePercent.setText("0%");
            e.printStackTrace();
        }
    }

    /**
     * Adds one friend thumbnail to the friends row. The user is stored as the view's tag, so the
     * click listener can read that user's id to open their profile.
     */
    private void addViewToScroll(ParseUser user) {
        View view = View.inflate(getActivity(),
                R.layout.model_friend_horizontalscroll, null);

        ImageView image = (ImageView) view.findViewById(
                R.id.imageView_friendPicture);

        // Get the user image url
        ImageLoader.getInstance().displayImage(
                User.getUserImage(user),
                image,
                GeneralUtil.userImageLoaderConfiguration);

        view.setTag(user);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        ProfileActivity.class);
                intent.putExtra("userId",
                        ((ParseUser) v.getTag()).getObjectId());
                startActivity(intent);
            }
        });

        mFriendsHere.addView(view);
    }

    /**
     * Adds one thumbnail for each pair of a live hop and a friend with the same id, so a user
     * listed twice among the friends appears twice. The row is cleared first so a refresh does not
     * stack thumbnails.
     */
    private void setFriendsHere(List<ParseHop> hops, List<ParseUser> friends) {

        // Clear out the scroll view
        mFriendsHere.removeAllViews();

        // Build the fhere container
        for (ParseHop hop : hops) {
            for (ParseUser user : friends) {

                if (user.hasSameId(hop.getUser())) {
                    this.addViewToScroll(hop.getUser());
                }
            }
        }

        if (mFriendsHere.getChildCount() > 0) {
            this.showFriendsHereContainer();
        }
    }

    /**
     * Finds the plans for this bar that are still open, meaning no hop is attached and no end is
     * set. planSuccess shows the size of this list as the going-today count, so it covers every
     * user, not only this one.
     */
    private void findPlan(ParseBar bar) {
        ParseQuery<ParsePlan> query = ParseQuery.getQuery(ParsePlan.class);
        query.whereEqualTo("bar", bar);
        query.whereDoesNotExist("hop"); // Find the no done plans
        query.whereDoesNotExist("endedAt");
        query.findInBackground(new ParsePlanFindCallback());
    }

    private ParseBar getBar() {
        return getArguments().getParcelable("bar");
    }

    /**
     * Appends one hop to the stored hop list and writes it back under "hops". It does nothing
     * until a hop query has stored a list.
     */
    private void addHops(ParseHop hop) {
        ArrayList<Parcelable> parcels = getArguments()
                .getParcelableArrayList("hops");
        if(parcels != null){
            parcels.add(hop);
            getArguments().putParcelableArrayList("hops", parcels);
        }
    }

    /**
     * Replaces the stored hop list with a new list of the latest query's hops.
     */
    private void addHops(List<ParseHop> hops) {
        getArguments().putParcelableArrayList("hops",
                new ArrayList<Parcelable>(hops));
    }

    /**
     * Returns null until the first hop query has stored its list.
     */
    private List<ParseHop> getHops() {
        ArrayList<ParseHop> hops = getArguments()
                .getParcelableArrayList("hops");
        return (hops == null) ? null : hops;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(mMenuResource, menu);
    }

    /**
     * Shows the share dialog; the text entered there comes back through onOk.
     */
    private void onShare() {
        if(mShareDialog == null){
            mShareDialog = FbShareDialog.newInstance();
            mShareDialog.setOkListener(this);
        }
        mShareDialog.show(getFragmentManager(), "FbShareDialog");
    }

    /**
     * The options item flips its icon and mOpenOverflow on every tap, even before the bar has
     * loaded, while onOptions only runs once it has. Sharing also waits for the bar.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.menu_item_hop_share:
                if(getBar() != null){
                	this.onShare();
                }
                break;

            case R.id.menu_item_options:
                if(mOpenOverflow){
                    item.setIcon(getResources().getDrawable(R.drawable.options));
                    mOpenOverflow = false;
                }else{
                    item.setIcon(getResources().getDrawable(R.drawable.options_checked));
                    mOpenOverflow = true;
                }
                if(getBar() != null){
                    this.onOptions();
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Toggles the row of location, site and phone options; each option hides the row again when
     * tapped.
     */
    private void onOptions() {
        if(mOptionsContainer.getVisibility() == View.GONE){
            mOptionsContainer.setVisibility(View.VISIBLE);
        }else{
            mOptionsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the website again because the row may still be visible when the bar was fetched by
     * id; opens it through a chooser.
     */
    private void onSite() {
        mOptionsContainer.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(getBar().getWebsite())) {
            GeneralUtil.sendTrack(getActivity(), R.string.tr_website);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getBar().getWebsite()));
            startActivity(
                    Intent.createChooser(intent,
                            this.getText(R.string.complete_action)));
        }
    }

    /**
     * ACTION_DIAL only fills in the number in the dialer; it does not place the call.
     */
    private void onCall() {
        mOptionsContainer.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(getBar().getPhoneNumber())) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + getBar().getPhoneNumber()));
            startActivity(intent);

            mOptionsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Hands the bar's name and coordinates to RouteActivity.
     */
    private void onLocation() {
        mOptionsContainer.setVisibility(View.GONE);

        Intent intent = new Intent(getActivity(), RouteActivity.class);
        intent.putExtra("name", getBar().getName());
        intent.putExtra("lat", getBar().getLocation().getLatitude());
        intent.putExtra("lng", getBar().getLocation().getLongitude());
        startActivity(intent);
    }

    /**
     * Checks the go-today toggle only if this user already has an open plan here; otherwise keeps
     * a new unsaved plan and leaves it unchecked. The count is every open plan at the bar.
     */
    private void planSuccess(List<ParsePlan> plans) {
        mGoPlan = this.findMyPlan(plans);
        mGoToday.setChecked(true);

        if (mGoPlan == null) {
            mGoPlan = new ParsePlan();
            mGoToday.setChecked(false);
        }

        mWannaGoTodayCount.setText(Integer.toString(plans.size()));

        this.goTodayEndLoad();
    }

    private void goTodayEndLoad() {
        mGoTodayPlaceHolder.setVisibility(View.INVISIBLE);
        mGoToday.setVisibility(View.VISIBLE);
    }

    private void goTodayLoad() {
        mGoToday.setVisibility(View.INVISIBLE);
        mGoTodayPlaceHolder.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the first plan whose bar and user ids both match this bar and the current user, or
     * null.
     */
    private ParsePlan findMyPlan(List<ParsePlan> plans) {
        ParseBar bar = this.getBar();
        ParseUser user = this.getUser();

        for (ParsePlan plan : plans) {
            if (plan.getBar().getObjectId().equals(bar.getObjectId())
                    && plan.getUser().getObjectId().equals(user.getObjectId())) {
                return plan;
            }
        }

        return null;
    }

    /**
     * Ends the user's hop at some other bar, with a blocking loader shown meanwhile; on success
     * HopOutSaveCallback clears the cached hop and calls onHopIn again.
     */
    private void supremeHopOut() {
        showLoadDialogIfRequired();

        HopOutTask engine = new HopOutTask();
        engine.setSaveCallback(new HopOutSaveCallback());
        engine.silentlyHopOut(getActivity(), this.getUser(),
                null);
    }

    /**
     * If the cache already holds a bar the user is in, asks whether to hop out of it first, and
     * option 0 starts that hop-out. Otherwise, when a last location is known, hop-in is refused
     * with a message once the user is more than NorvavioApplication.MAX_DISTANCE_TO_HOPIN metres
     * from the bar; with no location, hop-in is allowed.
     */
    private void onHopIn() {

        ParseBar possibleHop = CacheUtil.getInstance(getActivity())
                .getActualBar();

        if (possibleHop == null) {
            boolean blockByDistance = false;
            if(mUserLastLocation != null){
                Location barLocation = new Location(LocationManager.PASSIVE_PROVIDER);
                barLocation.setLatitude(getBar().getLocation().getLatitude());
                barLocation.setLongitude(getBar().getLocation().getLongitude());
                blockByDistance = (mUserLastLocation.distanceTo(barLocation) > NorvavioApplication.MAX_DISTANCE_TO_HOPIN ? true
                        : false);
            }

            if (!blockByDistance) {
                startHopInActivity();
            } else {
                ChooseFragmentDialog blockedByDistance = ChooseFragmentDialog
                    .newInstance(
                        R.array.ok_option,
                        getString(R.string.hop_in_distance,
                            getBar().getName()));

                blockedByDistance.setOnOptionClick(new ChooseFragmentDialog.OnListItemClick() {
                    @Override
                    public void onOptionClick(ChooseFragmentDialog caller,
                            int option) {
                        caller.dismiss();
                    }
                });

                blockedByDistance.show(getFragmentManager(),
                    "ChooseFragmentDialog");
            }
        } else {
            ChooseFragmentDialog d = ChooseFragmentDialog.newInstance(
                    R.array.hopout_options,
                    getString(R.string.hop_in_have_hop, possibleHop.getName()));

            d.setOnOptionClick(new ChooseFragmentDialog.OnListItemClick() {
                @Override
                public void onOptionClick(ChooseFragmentDialog caller,
                        int option) {
                    caller.dismiss();

                    if (option == 0) {
                        // Large hop out
                        supremeHopOut();
                    }
                }
            });

            d.show(getFragmentManager(), "ChooseFragmentDialog");
        }
    }

    /**
     * Starts HopInActivity only once mCounter exists, that is after the friend lookup of a load
     * has finished. It passes the user parcel, the counters as an int array and the bar, and the
     * result comes back as HOP_IN_REQUEST_CODE.
     */
    private void startHopInActivity() {
        if (mCounter != null) {
            ParseBar bar = getBar();

            Intent intent = new Intent(getActivity(),
                    HopInActivity.class);
            intent.putExtra("user",
                    (Parcelable) getArguments()
                            .getParcelable("user"));
            intent.putExtra("statistics", mCounter.toIntArray());
            intent.putExtra("bar", bar);

            startActivityForResult(intent, HOP_IN_REQUEST_CODE);
        }
    }
    
    /**
     * Adds the bar to the user's "favorites" relation or removes it, then saves the user. Only
     * adding records a "favorite" action. FavoriteSaveCallback reports the new state to the
     * activity whether or not the save succeeded.
     */
    private void onFavorite(boolean isFavorite) {
        this.showFavoriteLoad();

        ParseUser user = this.getUser();
        ParseRelation<ParseBar> relation = user.getRelation("favorites");

        if (isFavorite) {
            relation.add(this.getBar());
            this.saveAction("favorite");
        } else {
            relation.remove(this.getBar());
        }

        user.saveInBackground(new FavoriteSaveCallback());
    }
    
    /**
     * Saves or deletes the current plan after filling in its user and bar. The callbacks adjust
     * the going-today count or undo the toggle on failure.
     */
    private void onGoToday(boolean wannaGo) {
        this.goTodayLoad();

        if (mGoPlan != null) {
            mGoPlan.put("user", this.getUser());
            mGoPlan.put("bar", this.getBar());

            if (wannaGo) {
                mGoPlan.saveInBackground(new GoTodaySaveCallback());
                this.saveAction("plan");
            } else {
                mGoPlan.deleteInBackground(new GoTodayDeleteCallback());
            }
        }
    }

    /**
     * Records a user action at this bar, saved in the background with no callback.
     */
    private void saveAction(String actionType) {
        ParseAction action = new ParseAction();
        action.put("user", this.getUser());
        action.put("bar", this.getBar());
        action.put("type", actionType);
        action.saveInBackground();
    }

    /**
     * Runs after HopInActivity returns OK. The new hop is known only by its id, so its user and
     * bar are set here. If the user had planned to go today, the plan gets the hop and the count
     * drops by one, since the plan no longer counts as open: "3" becomes "2". The hop is added to
     * the stored list and the age and relationship blocks are recomputed with it.
     */
    private void setHopInModeEnabled(Bundle extras) {
        this.setRedirectToStart();

        // One ParseHop only have the object id, nothing more than that
        final ParseHop justHoppedIn = new ParseHop();
        justHoppedIn.setObjectId(extras.getString("hopId"));

        // Remove the plan if following, it means: isChecked
        if (mGoToday.isChecked()) {
            mGoPlan.put("hop", justHoppedIn);
            mGoPlan.saveInBackground(new GoTodayHopSaveCallback(mGoPlan));

            if (mWannaGoTodayCount.getText() != null) {
                int wannaGoCount = Integer.parseInt(mWannaGoTodayCount
                        .getText().toString());
                mWannaGoTodayCount.setText(Integer.toString(wannaGoCount - 1));
            }
        }

        justHoppedIn.put("user", this.getUser());
        justHoppedIn.put("bar", this.getBar());

        this.addHops(justHoppedIn);

        CacheUtil.getFriends(this.getUser(), new FindCallback<ParseUser>() {
            @Override
            public void done(final List<ParseUser> users, ParseException e) {
                if (e == null) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        setViewInHopInMode(justHoppedIn);

                        percentPopulator(getUser(), getBar(), getHops(), users);
                    }
                } else {
                    e.printStackTrace();
                }
            }
        });
        this.calculateGroups(getHops());
    }

    /**
     * Caches the hop as the current one, swaps hop-in for hop-out, shows the invite, know-anyone
     * and see-who's-in buttons, hides go-today, recounts the hops and switches the menu.
     */
    private void setViewInHopInMode(ParseHop hop) {
        // Cache that the user is in a hop
        CacheUtil.getInstance(getActivity()).setActualHop(hop);
        mActualHop = hop;

        mInviteFriends.setVisibility(View.VISIBLE);
        mKnowAnyone.setVisibility(View.VISIBLE);

        mHopIn.setVisibility(View.GONE);
        mHopOut.setVisibility(View.VISIBLE);
        mGoToday.setVisibility(View.INVISIBLE);
        mSeeIn.setVisibility(View.VISIBLE);

        List<ParseHop> hops = getHops();

        mHumanNumber.setText(
                getResources()
                        .getQuantityString(
                                R.plurals.human_plural,
                                hops.size(), hops.size()));

        mMenuResource = R.menu.hop_in_hoped_menu;
        getActivity().supportInvalidateOptionsMenu();
    }

    private void onInviteFriends() {
        Intent intent = new Intent(getActivity(),
                InviteFriendsToBarActivity.class);
        intent.putExtra("barId", getBar().getObjectId());
        intent.putExtra("bar", getBar());
        startActivity(intent);
    }

    /**
     * A chat counts as valid only when it is cached, has neither "cancelled" nor "endedAt" and is
     * accepted. With no valid chat, a user open to chat is offered the option to turn
     * notifications off, and any other user is sent to MeetPeopleActivity. With a valid chat and a
     * cached bar and match, the chat opens. mActualHop is read here, and it is set only by
     * setViewInHopInMode.
     */
    private void onStartChat() {
        ParseChat chat = CacheUtil.getInstance(getActivity()).getChat();
        boolean chatIsValid = chat != null &&
                !chat.containsKey("cancelled") &&
                !chat.containsKey("endedAt") &&
                chat.getBoolean("accepted");

        if (!chatIsValid) {
            // Does the user want to get hops in
            if (mActualHop.getBoolean("availableToChat")) {
                // Want disable the hop
                this.disableNotifications();

            } else { // Is no available to chat in
                // Start meet people activity to start a chat
                Intent meetIntent = new Intent(getActivity(),
                        MeetPeopleActivity.class);
                meetIntent.putExtra("bar", getBar());
                startActivity(meetIntent);
            }

        } else { // Start chat
            ParseBar barHoped = CacheUtil.getInstance(getActivity())
                    .getActualBar();
            ParseUser matchUser = CacheUtil.getInstance(getActivity())
                    .getUserMatch();

            // Start chat activity
            if (barHoped != null && matchUser != null) {

                // Fetch the user match again, off the main thread. The chat opens even if this
                // fetch fails, using whatever data matchUser already holds, unless the user has
                // left the screen meanwhile.
                matchUser.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                    @Override
                    public void done(ParseUser user, ParseException e) {
                        if (e != null) {
                            e.printStackTrace();
                        }
                        // Skips opening the chat if the fragment has left its activity while the
                        // fetch ran.
                        if (!isAdded()) return;
                        Intent chatActivity = new Intent(getActivity(),
                                ChatActivity.class);
                        chatActivity.putExtra("bar", barHoped);
                        chatActivity.putExtra("userMatch", new UserParcel(
                                matchUser));
                        startActivity(chatActivity);
                    }
                });
            }
        }
    }

    /**
     * Option 0 of the dialog turns chat off for the current hop and then redraws the know-anyone
     * icon.
     */
    private void disableNotifications() {
        ChooseFragmentDialog dialog = ChooseFragmentDialog.newInstance(
                R.array.disable_notifications_options,
                getString(R.string.disable_notifications));
        dialog.setOnOptionClick(new ChooseFragmentDialog.OnListItemClick() {
            @Override
            public void onOptionClick(ChooseFragmentDialog caller, int option) {
                caller.dismiss();

                if (option == 0) {
                    // Not receive chat notifications
                    setNotAvailableToChat();

                    // Show correct chat button
                    setStatusChat();
                }
            }
        });

        dialog.show(getFragmentManager(), "ChooseFragmentDialog");
    }

    /**
     * Writes availableToChat false on the cached hop and saves it in the background without
     * waiting; setStatusChat reads the same cached object, so the icon changes at once.
     */
    private void setNotAvailableToChat() {
        // Set the not able chat in the ParseHop
        // Change to false
        ParseHop hop = CacheUtil.getInstance(getActivity()).getActualHop();

        hop.put("availableToChat", false);
        hop.saveInBackground();
    }

    /**
     * Asks for confirmation only when the stored hops include an unended hop by the current user;
     * the break keeps it to one dialog.
     */
    private void onHopOut() {
        List<ParseHop> hops = this.getHops();

        // Find to get the WillHop object id, should be fix this
        for (ParseHop hop : hops) {

            if (hop.getUser().hasSameId(this.getUser())
                    && hop.getEnd() == null) {

                this.showHopOutDialogConfirmation();
                break;
            }
        }
    }
    
    private void showHopOutDialogConfirmation() {
        ChooseFragmentDialog d = ChooseFragmentDialog.newInstance(
                    R.array.hopout_options,
                    getString(R.string.hopout_question, getBar().getName()));

        // The choice is handled by this fragment's onOptionClick, where option 0 hops out.
        d.setOnOptionClick(this);
        d.show(getFragmentManager(), "ChooseFragmentDialog");
    }

    private void hopEndError() {
        this.dismissLoaderDialogIfRequired();
        Toast.makeText(this.getActivity(),
                R.string.error_to_hopout, Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the loader up by the same tag that showLoadDialogIfRequired uses, and dismisses it
     * only if it is showing.
     */
    private void dismissLoaderDialogIfRequired() {
        LoaderDialog d = (LoaderDialog) getFragmentManager()
                .findFragmentByTag("LoaderDialog");
        if (d != null && d.isVisible()) {
            d.dismiss();
        }
    }

    @Override
    protected void hopEndSuccess(boolean notify) {
        // The hop-out save can finish after the fragment is gone or being removed; then the loader
        // and the base class's handling are skipped.
        if (isAdded() && !isRemoving()) {
            this.dismissLoaderDialogIfRequired();
            super.hopEndSuccess(notify);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_tryAgain:
                // Try again restarts the chain at the same step that populate chose.
                if (getArguments().containsKey("barId")) {
                    this.loadBarFromNetwork();
                } else {
                    this.loadDataFromNetwork();
                }
                break;

            case R.id.linearLayout_hopIn:
                this.onHopIn();
                break;

            case R.id.linearLayout_hopOut:
                this.onHopOut();
                break;

            case R.id.button_inviteFriends:
                this.onInviteFriends();
                break;

            case R.id.button_seeHumansIn:
                this.onSeeHumansIn();
                break;

            case R.id.button_knowAnyone:
                this.onStartChat();
                break;

            case R.id.linearLayout_ageEstimate:
                // Cycles the age buckets 0, 1, 2, 0 and redraws that bucket's share of the stored
                // hops.
                mAgeGroup++;
                if (mAgeGroup > THIRD_GROUP) {
                    mAgeGroup = FIRST_GROUP;
                }
                this.getPercentageAgeGroup(mAgeGroup, getHops().size());
                break;

            case R.id.linearLayout_singlePercentContainer:
                // Cycles between singles and not singles, 0, 1, 0.
                mRelationshipGroup++;
                if (mRelationshipGroup > SECOND_GROUP) {
                    mRelationshipGroup = FIRST_GROUP;
                }
                this.getRelationshipPercent(getHops(), mRelationshipGroup);
                break;

            case R.id.linearLayout_buttonPublic:
                this.onPublicClick();
                break;

            default:
                // Does nothing
                break;
        }
    }

    private void onSeeHumansIn() {
        // Start the peopleHere activity
        Intent intent = new Intent(getActivity(),
                PeopleHereActivity.class);
        intent.putExtra("bar", getBar());
        startActivity(intent);
    }

    /**
     * Switches the public block to the other gender. With no statistics it shows 0% and flips the
     * label. With statistics it recomputes them for the gender not shown now: a label of women
     * leads to Group.MAN and the men's weighted share.
     */
    private void onPublicClick() {
        if (mStats == null) {
            if (mMorePublicIndicator.getText() != null) {
                mMorePublic.setText("0%");

                boolean isWoman = mMorePublicIndicator.getText().equals(
                        getText(R.string.woman_label));

                mMorePublicIndicator.setText(isWoman ? R.string.man_label
                        : R.string.woman_label);
            }
        } else {
            if (mMorePublicIndicator.getText() != null) {

                boolean isWoman = mMorePublicIndicator.getText().equals(
                        getText(R.string.woman_label));

                this.statisticsSuccess(mStats, (isWoman ? Group.MAN
                        : Group.WOMAN));
            }
        }
    }

    /**
     * Loader, empty view and content are mutually exclusive; each of the three methods shows one
     * and hides the other two.
     */
    private void showLoad() {
        mEmptyView.setVisibility(View.GONE);
        mRefreshLayout.setVisibility(View.GONE);
        mLoader.setVisibility(View.VISIBLE);
    }

    private void showEmptyView() {
        mLoader.setVisibility(View.GONE);
        mRefreshLayout.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
    }

    private void showContent() {
        mLoader.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        mRefreshLayout.setVisibility(View.VISIBLE);
    }

    // Private Inner Classes

    private class BarGetCallback implements GetCallback<ParseBar> {
        /**
         * On success the fetched bar is stored under "bar", so getBar works from here on, and
         * loading continues; on failure the empty view with try again is shown.
         */
        @Override
        public void done(ParseBar bar, ParseException error) {
            if (error == null) {
                getArguments().putParcelable("bar", bar);
                loadDataFromNetwork();
            } else {
                showEmptyView();
            }
        }
    }

    /**
     * Stores the current user under "user", which getUser and the later steps read, then counts
     * the user's favorites that match this bar's id. Refresh and try again restart here, because
     * the bar is already in the arguments.
     */
    private void loadDataFromNetwork() {
        this.showLoad();

        // Because i will use this to create one hop
        getArguments().putParcelable("user",
                new UserParcel(ParseUser.getCurrentUser()));

        ParseRelation<ParseBar> favoriteRelation = ParseUser.getCurrentUser()
                .getRelation("favorites");
        ParseQuery<ParseBar> favorites = favoriteRelation.getQuery();
        favorites.whereEqualTo("objectId", getBar().getObjectId());
        favorites.countInBackground(new ParseFavoriteCountCallback());
    }

    private class ParseFavoriteCountCallback implements CountCallback {
        /**
         * A count above 0 marks the bar as favorite, replacing any value given by the Builder, and
         * the chain goes on to the hop query.
         */
        @Override
        public void done(int count, ParseException error) {
            if (error == null) {
                // Add the user favorite info to the fragment
                getArguments().putBoolean("isFavorite", count > 0);
                findHops(getBar());
            } else {
                showEmptyView();
            }
        }
    }

    private class ParseHopFindCallback implements FindCallback<ParseHop> {
        /**
         * Stores the hops before populate, because populate and the methods it calls read them
         * back through getHops. Exceptions are logged, not shown.
         */
        @Override
        public void done(List<ParseHop> hops, ParseException error) {
            try {
                if (error == null) {
                    addHops(hops);

                    showContent();
                    mRefreshLayout.setRefreshComplete();

                    populate(getUser(), getBar(), hops);
                } else {
                    showEmptyView();
                }
            } catch (Exception e) {
                DebugUtil.log(e);
            }
        }
    }

    @Override
    public void onCheckedChange(CheckableButton checkedView, boolean isChecked) {
        switch (checkedView.getId()) {
            case R.id.button_favoriteBar:
                this.onFavorite(isChecked);
                break;

            case R.id.button_goToday:
                this.onGoToday(isChecked);
                break;

            default:
                // Empty statement
                break;
        }
    }

    private class ParsePlanFindCallback implements FindCallback<ParsePlan> {
        /**
         * On error the toggle is shown again unchanged; on success planSuccess sets its state and
         * the count.
         */
        @Override
        public void done(List<ParsePlan> items, ParseException error) {
            if (error == null) {
                try {
                    planSuccess(items);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                error.printStackTrace();
                goTodayEndLoad();
            }
        }
    }

    private class FavoriteSaveCallback implements SaveCallback {

        /**
         * Puts the checked state and bar id into the activity's result even when the save failed,
         * so the caller sees what the toggle shows.
         */
        @Override
        public void done(ParseException error) {
            try {
                Intent intent = new Intent();
                intent.putExtra("isFavorite", mFavoriteItem.isChecked());
                intent.putExtra("barId", getBar().getObjectId());
                getActivity().setResult(Activity.RESULT_OK, intent);
                endFavoriteLoad();
            } catch (Exception e) {
                DebugUtil.log(e);
            }
        }

    }

    private class GoTodaySaveCallback implements SaveCallback {

        /**
         * A successful save adds one to the count, "2" becoming "3"; a failed save flips the
         * toggle back to undo the user's tap.
         */
        @Override
        public void done(ParseException error) {
            try {
                if (error == null) {
                    if (mWannaGoTodayCount.getText() != null) {
                        int number = Integer.parseInt(mWannaGoTodayCount
                                .getText().toString());
                        mWannaGoTodayCount.setText(Integer.toString(number + 1));
                    }
                } else {
                    mGoToday.setChecked(!mGoToday.isChecked());
                }

                goTodayEndLoad();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Attaches the hop to the plan. A failed save is retried with saveEventually, which Parse
     * keeps and sends later.
     */
    private class GoTodayHopSaveCallback implements SaveCallback {

        private ParsePlan mPlan;

        public GoTodayHopSaveCallback(ParsePlan plan) {
            mPlan = plan;
        }

        @Override
        public void done(ParseException error) {
            if (error != null) {
                // Retry later when the save fails
                mPlan.saveEventually();
            }
        }

    }

    private class GoTodayDeleteCallback implements DeleteCallback {

        /**
         * A successful delete resets mGoPlan, so checking again creates a new plan, and lowers the
         * count by one; a failure flips the toggle back.
         */
        @Override
        public void done(ParseException error) {
            if (error == null) {
                mGoPlan = new ParsePlan();
                if (mWannaGoTodayCount.getText() != null) {
                    int number = Integer.parseInt(mWannaGoTodayCount
                            .getText().toString());
                    mWannaGoTodayCount.setText(Integer.toString(number - 1));
                }
            } else {
                DebugUtil.log(error);
                mGoToday.setChecked(!mGoToday.isChecked());
            }

            goTodayEndLoad();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The hop-in result is applied only with RESULT_OK and extras, while the chat icon is
        // refreshed after any result from HopInActivity.
        if (requestCode == HOP_IN_REQUEST_CODE) {
            // This part will handle with the match maker if exist someone
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    if (data.getExtras() != null) {
                        // == Facebook ==
                        ParseFacebookUtils.onActivityResult(requestCode,
                                resultCode, data);

                        // The extras carry the new hop's id under "hopId".
                        setHopInModeEnabled(data.getExtras());
                    }
                }
            }

            setStatusChat();
        } else if (requestCode == 64206) {
            // Publish permission request result
            if (resultCode == Activity.RESULT_OK) {
                // Permission was granted, so the share waiting in mTextToShare is tried again.
                if (mTextToShare != null) {
                    this.fbShare(mTextToShare);
                }
            }
        } else if(requestCode == COMMENT_SHARE_REQUEST_CODE){
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        this.loadDataFromNetwork();
    }

    /**
     * Handles the public-statistics query and keeps one statistic for each user before averaging.
     */
    private class StatisticsFindCallback implements
            FindCallback<ParseStatistics> {

        /**
         * Without statistics the public block reads 0%, also when tapped. The label is man only
         * when the user is interested in men, and woman otherwise, including when interestedIn
         * is null.
         */
        private void setZeroStatistics() {

            // Statistics kept from an earlier load no longer hold.
            mStats = null;
            ParseUser user = getUser();
            mMorePublic.setText("0%");
            if ("male".equals(user.getString("interestedIn"))) {
                mMorePublicIndicator.setText(R.string.man_label);
            } else {
                mMorePublicIndicator.setText(R.string.woman_label);
            }
        }

        /**
         * An error or an empty list shows the zero state. Otherwise the first statistic for each
         * user is kept, which is the newest because the query sorts newest first: statistics at
         * 10:00 and 9:00 from one user keep the 10:00 one. The result is kept in mStats and shown
         * for the user's interest.
         */
        @Override
        public void done(List<ParseStatistics> statistics, ParseException error) {
            if (error == null) {

                if (statistics.isEmpty()) {
                    setZeroStatistics();
                } else {
                    // Remove duplicated statistics
                    HashSet<String> unique = new HashSet<String>();

                    List<ParseStatistics> filtered = new ArrayList<ParseStatistics>();

                    for (ParseStatistics statistic : statistics) {
                        if (!unique.contains(statistic.getHop().getUser()
                                .getObjectId())) {
                            filtered.add(statistic);
                            unique.add(statistic.getHop().getUser()
                                    .getObjectId());
                        }
                    }

                    mStats = filtered;

                    statisticsSuccess(filtered, Group.USER_INTEREST);
                }
            } else {
                setZeroStatistics();
            }
        }
    }

    /**
     * Option 0 of the hop-out dialog confirms; any other option only dismisses it.
     */
    @Override
    public void onOptionClick(ChooseFragmentDialog caller, int option) {
        caller.dismiss();

        switch (option) {
            case 0:
                this.performHopOut();
                break;

            default:
                break;
        }
    }

    /**
     * Creates a non-cancellable loader only when none is already attached under the tag, so
     * repeated calls do not stack loaders.
     */
    private void showLoadDialogIfRequired() {
        LoaderDialog d = (LoaderDialog) getFragmentManager()
                .findFragmentByTag("LoaderDialog");
        if (d == null) {
            LoaderDialog.Builder builder = new LoaderDialog.Builder();
            builder.setCancelable(false);

            d = builder.build();
            d.show(getFragmentManager(), "LoaderDialog");
        }
    }

    /**
     * Marks the current hop as ended now and saves it; EndHopCallback finishes the hop-out or
     * reports the error.
     */
    private void performHopOut() {
        this.showLoadDialogIfRequired();

        // Finish the hop
        mActualHop.put("endedAt", new Date());
        mActualHop.saveInBackground(new LocalDetailFragment.EndHopCallback());
    }

    /**
     * After the end date is saved, HopOutTask finishes the hop-out for this hop without a
     * callback, and hopEndSuccess runs without notifying; a failed save dismisses the loader and
     * shows an error.
     */
    private class EndHopCallback implements SaveCallback {
        @Override
        public void done(ParseException error) {
            if(error == null){
                // Hop out
                HopOutTask engine = new HopOutTask();
                engine.silentlyHopOut(getActivity(), getUser(), mActualHop);
                LocalDetailFragment.this.hopEndSuccess(false);
            }else{
                // Communicate
                LocalDetailFragment.this.hopEndError();
            }
        }
    }

    /**
     * Which gender the public block shows: a fixed gender after a tap, or USER_INTEREST on the
     * first display after a load.
     */
    private enum Group {
        MAN, WOMAN, USER_INTEREST;
    }

    private class HopOutSaveCallback implements SaveCallback {
        /**
         * On success the cached hop is cleared and onHopIn runs again for this bar; on failure the
         * loader closes and an error toast shows.
         */
        @Override
        public void done(ParseException error) {
            if (error == null) {
                CacheUtil.getInstance(getActivity()).setActualHop(null);

                dismissLoaderDialogIfRequired();
                LocalDetailFragment.this.onHopIn();

            } else {
                dismissLoaderDialogIfRequired();

                Toast.makeText(LocalDetailFragment.this.getActivity(),
                        R.string.error_to_hopout, Toast.LENGTH_SHORT).show();

                DebugUtil.log(error);
            }
        }
    }

    @Override
    public void onOk(FbShareDialog dialog, CharSequence text) {
        // Sharing goes ahead only after the counters exist, because shareOnFacebook posts them
        // with the text.
        dialog.dismiss();
        Toast.makeText(getActivity(), R.string.fb_post_progress,
                Toast.LENGTH_SHORT).show();
        if (mCounter != null) {
            this.fbShare(text);
        }
    }

    /**
     * Does nothing without a Facebook access token. Otherwise it reads the user's permissions: if
     * publish_actions is missing it asks for it, and a granted request comes back through
     * onActivityResult, which calls this again with mTextToShare; if the permission is there it
     * posts at once. Errors show a permission toast.
     */
    private void fbShare(CharSequence text) {
        mTextToShare = text;

        if (AccessToken.getCurrentAccessToken() != null) {
            new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/permissions",
                    null,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {
                            if (response.getError() == null) {
                                try {
                                    // Check for publish permission
                                    if(!GeneralUtil
                                            .hasPermission(response.getJSONObject(),
                                                "publish_actions")) {
                                        GeneralUtil.requestPublishPermissions(
                                                LocalDetailFragment.this);
                                    } else {
                                        LocalDetailFragment.this.shareOnFacebook(mTextToShare);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(),
                                            R.string.facebook_permission_error, Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                Toast.makeText(getActivity(),
                                        R.string.facebook_permission_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
            ).executeAsync();
        }
    }

    /**
     * Reports the share outcome with a toast only while the activity is alive; a cancel does
     * nothing.
     */
    private FacebookCallback<Sharer.Result> shareCallback =
            new FacebookCallback<Sharer.Result>() {

        @Override
        public void onCancel() {
            // NOOP
        }

        @Override
        public void onError(FacebookException error) {
            DebugUtil.log("Facebook Error: " + error.getMessage());

            if(getActivity() != null && !getActivity().isFinishing()){
                Toast.makeText(getActivity(),
                    R.string.facebook_history_error, Toast.LENGTH_SHORT)
                    .show();
            }
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            if(getActivity() != null && !getActivity().isFinishing()){
                Toast.makeText(getActivity(), R.string.share_ok,
                    Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Posts the bar, the text and the counters as a "comment" story, with a new callback manager
     * that onActivityResult forwards results to, then clears the text it was waiting to share.
     */
    private void shareOnFacebook(CharSequence text) {
        FacebookShareBar shareBar =
                new FacebookShareBar(
                    this.getBar(), text.toString(),
                    mCounter, "comment", this
                );

        mCallbackManager = CallbackManager.Factory.create();
        shareBar.setCallBackManager(mCallbackManager);
        shareBar.setShareCallBack(shareCallback);
        shareBar.postHistory();

        mTextToShare = "";
    }

    /**
     * Builder for LocalDetailFragment instances
     */
    public static class Builder {
        /**
         * Builds the arguments the fragment reads. Give either a bar, which is used directly, or a
         * bar id, which is fetched first; "isFavorite" is replaced once the favorite count comes
         * back.
         */
        private final Bundle mArgs;

        public Builder() {
            mArgs = new Bundle();
        }

        public Builder setBar(ParseBar bar) {
            mArgs.putParcelable("bar", bar);
            return this;
        }

        public Builder setIsFavorite(boolean isFavorite) {
            mArgs.putBoolean("isFavorite", isFavorite);
            return this;
        }

        public Builder setBarId(String barId) {
            mArgs.putString("barId", barId);
            return this;
        }

        public LocalDetailFragment build() {
            LocalDetailFragment fr = new LocalDetailFragment();
            fr.setArguments(mArgs);
            return fr;
        }
    }

}
