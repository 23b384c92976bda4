/*
 * Lets the signed-in user check in at a bar, optionally add a crowd estimate and optionally share
 * the check-in on Facebook, then hands off to a success screen. The hop-in menu item starts
 * onHopInRequest, which may first show a choice dialog. doHopIn then saves a new ParseHop, and
 * each later step runs from the callback of the previous save: adding the hop to the user's hops
 * relation, caching it, saving statistics when the estimate switch is on, then fbShare. The
 * sharing branches, including a permission request answered through onActivityResult, end in
 * allDone, which records an action, sets the activity result and starts the success screen.
 * mCurrentHop is shared by all these steps, and a loader dialog tagged LoaderDialog covers the
 * work.
 */
package com.norvavio.barking.fragment;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norvavio.barking.R;
import com.norvavio.barking.activity.HopInSuccessActivity;
import com.norvavio.barking.dialog.ChooseFragmentDialog;
import com.norvavio.barking.dialog.LoaderDialog;
import com.norvavio.barking.facebook.FacebookShareBar;
import com.norvavio.barking.model.parse.ParseAction;
import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.model.parse.ParseHop;
import com.norvavio.barking.model.parse.ParseStatistics;
import com.norvavio.barking.model.user.UserParcel;
import com.norvavio.barking.tasks.HopOutTask;
import com.norvavio.barking.utils.CacheUtil;
import com.norvavio.barking.utils.CounterUtil;
import com.norvavio.barking.utils.DebugUtil;
import com.norvavio.barking.utils.GeneralUtil;
import com.norvavio.barking.view.SeekBarWithThumb;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.share.Sharer;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class HopInFragment extends BaseFragment implements
        CompoundButton.OnCheckedChangeListener, ChooseFragmentDialog.OnListItemClick {

    private SwitchCompat mFacebookShare;
    private EditText mShareMessage;

    private SwitchCompat mEstimateSwitch;
    private RatingBar mUserEstimate;
    private SeekBarWithThumb mMoreSex;
    private TextView mSeekLabel;

    private LinearLayout mDisableableContainer;

    /**
     * Created in doHopIn and read by each later step of the chain and by allDone; null until a
     * hop-in starts.
     */
    private ParseHop mCurrentHop;

    /**
     * Created anew by each shareOnFacebook call and handed to the share helper.
     */
    private CallbackManager mCallbackManager;

    /**
     * Built from the statistics extra in onCreate and passed to the Facebook share.
     */
    private CounterUtil mCounter;

    /**
     * Cancel, error and success each end in allDone, so the screen is left whether or not the post
     * went out; the toasts show only while an activity is attached.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            allDone();
        }

        @Override
        public void onError(FacebookException e) {
            DebugUtil.log("Facebook Error: " + e.getMessage());
            if (getActivity() != null && !getActivity().isFinishing())
                Toast.makeText(getActivity(),
                        R.string.facebook_history_error, Toast.LENGTH_SHORT)
                        .show();
            allDone();
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            if (getActivity() != null)
                Toast.makeText(getActivity(),
                        R.string.share_ok, Toast.LENGTH_SHORT)
                        .show();
            allDone();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);


        // The percentages come from the host activity's intent, not from the fragment arguments.
        int[] percentages = getActivity().getIntent().getIntArrayExtra("statistics");
        mCounter = new CounterUtil(percentages);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.fragment_hop_in, container, false);

        if (content != null) {

            mShareMessage = (EditText) content.findViewById(R.id.editText_whoIsNow);
            mFacebookShare = (SwitchCompat) content.findViewById(R.id.switch_facebookShare);

            mDisableableContainer = (LinearLayout) content.findViewById(R.id.linearLayout_disableContainer);
            mEstimateSwitch = (SwitchCompat) content.findViewById(R.id.switch_estimateEnable);
            mUserEstimate = (RatingBar) content.findViewById(R.id.ratingBar_userEstimateIndicator);
            mMoreSex = (SeekBarWithThumb) content.findViewById(R.id.seekBar_moreSex);
            mSeekLabel = (TextView) content.findViewById(R.id.seekBar_label);

            GeneralUtil.sendTrack(getActivity(), R.string.tr_hopin);

        }

        return content;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has found the views that prepareViews wires up.
        prepareViews();
    }

    private void prepareViews() {
        // Disabling a ViewGroup does not disable its children, so the seek bar and the rating bar
        // are also blocked by a touch listener that consumes their events until the estimate
        // switch is turned on.
        mDisableableContainer.setEnabled(false);
        mEstimateSwitch.setOnCheckedChangeListener(this);
        mMoreSex.setOnSeekBarChangeListener(onSeekChange);

        mMoreSex.setOnTouchListener(mViewDisabledListener);
        mUserEstimate.setOnTouchListener(mViewDisabledListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
        // the callback manager only exists once sharing has started
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }

        // For this request code, sharing runs only when the result is OK, and its callback ends
        // in allDone. Any other result ends in allDone at once.
        if (requestCode == 64206) {
            if (resultCode == Activity.RESULT_OK) {

                shareOnFacebook();
            } else {

                allDone();
            }
        } else {

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returning true consumes every touch, so the view gets no input while this listener is set.
     */
    private View.OnTouchListener mViewDisabledListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    /**
     * Returning false lets touches reach the view's normal handling.
     */
    private View.OnTouchListener mViewEnabledListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }
    };


    private SeekBar.OnSeekBarChangeListener onSeekChange = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            // Keeps the label over the thumb, with current text, whether the bar moves by the user
            // or by code.
            updateLabelPositionAndColor();
        }
    };

    private void updateLabelPositionAndColor() {
        int prog = mMoreSex.getProgress();

        // The label's x follows the left edge of the thumb drawable's bounds.
        mSeekLabel.setX(mMoreSex.getSeekBarThumb().getBounds().left);

        // The label shows the larger share. Progress is the women's percentage, so 70 shows 70% in
        // the women's colour, 30 shows |30 - 100| = 70% in the men's colour, and 50 shows 50% in
        // gray.
        mSeekLabel.setText(((prog >= 50) ? prog : Math.abs(prog - 100)) + "%");
        if (prog > 50) {
            mSeekLabel.setTextColor(getResources().getColor(R.color.woman_text_color));
        } else if (prog < 50) {
            mSeekLabel.setTextColor(getResources().getColor(R.color.man_text_color));
        } else {
            mSeekLabel.setTextColor(getResources().getColor(R.color.dry_gray));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.hop_in_menu, menu);
    }

    private void error() {
        // Expects the loader that showLoad added under this tag to still be attached.
        LoaderDialog d = (LoaderDialog) getFragmentManager().findFragmentByTag("LoaderDialog");
        d.dismiss();
    }

    /**
     * Always the current Parse session user; the user passed in the arguments is used only by
     * saveAction.
     */
    private ParseUser getUser() {
        return ParseUser.getCurrentUser();
    }

    private void showLoad() {
        // Not cancelable, so the user cannot dismiss it while the background saves run; error()
        // dismisses it, and allDone finishes the activity.
        LoaderDialog dialog = new LoaderDialog.Builder()
                .setCancelable(false)
                .setStyle(R.style.AppThemeModalStyle).build();
        dialog.show(getFragmentManager(), "LoaderDialog");
    }


    private void doHopIn() {
        // Option 2 of the dialog shows the loader before saving the user and then calls here, so a
        // loader is added only when none is visible.
        LoaderDialog d = (LoaderDialog) getFragmentManager().findFragmentByTag("LoaderDialog");
        if (d == null || !d.isVisible())
            showLoad();

        ParseUser user = getUser();

        ParseBar bar = getArguments().getParcelable("bar");
        // A fresh hop on each call, with availableToChat starting false.
        mCurrentHop = new ParseHop();
        mCurrentHop.put("bar", bar);
        mCurrentHop.put("user", user);
        mCurrentHop.put("availableToChat", false);

        // Continues in HopSaveCallback once the save completes.
        mCurrentHop.saveInBackground(new HopSaveCallback());
    }

    private void performHopOutSilently() {
        HopOutTask engine = new HopOutTask();
        // Passes the newly saved hop together with the user; this runs before the hop is linked to
        // the user.
        engine.silentlyHopOut(getActivity(), getUser(), mCurrentHop);
    }

    public void onHopInRequest() {
        // With the estimate switch on, the hop-in goes ahead at once. Otherwise a dialog asks
        // first, unless notShowEstimateAlert is set on the user, which option 2 of that dialog
        // sets.
        if (mEstimateSwitch.isChecked()) {
            doHopIn();
        } else {
            if (!getUser().getBoolean("notShowEstimateAlert")) {
                ChooseFragmentDialog d = ChooseFragmentDialog.newInstance(R.array.alert_hop_options, R.string.message_alert_hop);
                d.setOnOptionClick(this);
                d.show(getFragmentManager(), "ChooseFragmentDialog");
            } else {
                doHopIn();
            }
        }
    }

    private void onHopSuccess() {
        ParseUser user = getUser();

        // The relation change stays local until the user save below completes.
        ParseRelation<ParseHop> relation = user.getRelation("hops");
        relation.add(mCurrentHop);

        user.saveInBackground(new HopRelationSaveCallback());
    }

    private void onHopRelationSaveSuccess() {
        // The hop is cached before statistics or sharing run, so it is stored even if those steps
        // fail.
        CacheUtil.getInstance(getActivity()).setActualHop(mCurrentHop);
        if (mEstimateSwitch.isChecked()) {
            saveStatistics();
        } else {
            fbShare();
        }
    }

    private void allDone() {
        // The action record is saved in the background and is not waited for.
        saveAction();
        Intent result = new Intent();
        result.putExtra("hopId", mCurrentHop.getObjectId());
        result.putExtra("detailRedirect", getArguments().getBoolean("detailRedirect"));
        // The caller receives the new hop's id and the detailRedirect flag from the arguments.
        getActivity().setResult(Activity.RESULT_OK, result);
        ParseBar bar = getArguments().getParcelable("bar");
        // Without a bar argument only the result is set, and this activity stays open.
        if (bar != null) {
            Intent i = new Intent(getActivity(), HopInSuccessActivity.class);
            i.putExtra("barName", bar.getName());
            // The bar's coordinates are copied into a Location with the passive provider name and
            // cached as the current hop location before the success screen starts.
            Location l = new Location("passive");
            l.setLatitude(bar.getLocation().getLatitude());
            l.setLongitude(bar.getLocation().getLongitude());
            CacheUtil.getInstance(getActivity()).setCurrentHopLocation(l);
            startActivity(i);
            getActivity().finish();
            // Called after finish to replace the closing animation with a fade.
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        }


    }

    private void saveAction() {
        ParseAction action = new ParseAction();
        UserParcel p = getArguments().getParcelable("user");
        // An action is recorded only when the user argument is present; its type is hop.
        if (p != null) {
            action.put("user", p.getUser());
            action.put("bar", getArguments().getParcelable("bar"));
            action.put("type", "hop");
            action.saveInBackground();
        }

    }

    private void fbShare() {
        // Sharing needs a Facebook access token and the share switch on; without either, the flow
        // finishes at once.
        if (AccessToken.getCurrentAccessToken() != null) {
            if (mFacebookShare.isChecked()) {
                // Asks Facebook for the granted permissions. If publish_actions is missing, a
                // publish permission request starts and its result returns through
                // onActivityResult; otherwise the post goes out directly.
                new GraphRequest(
                        AccessToken.getCurrentAccessToken(),
                        "/me/permissions",
                        null,
                        HttpMethod.GET,
                        new GraphRequest.Callback() {
                            public void onCompleted(GraphResponse response) {
                                if (response.getError() == null) {

                                    try {
                                        if (!GeneralUtil.hasPermission(response.getJSONObject(),
                                                "publish_actions")) {
                                            GeneralUtil.requestPublishPermissions(HopInFragment.this);
                                        } else {
                                            shareOnFacebook();
                                        }
                                    } catch (Exception e) {
                                        // A failure while reading the permissions, like an error
                                        // response below, shows a toast and still finishes the
                                        // hop-in.
                                        e.printStackTrace();
                                        Toast.makeText(getActivity(),
                                                R.string.facebook_permission_error, Toast.LENGTH_SHORT)
                                                .show();
                                        allDone();
                                    }
                                } else {
                                    Toast.makeText(getActivity(),
                                            R.string.facebook_permission_error, Toast.LENGTH_SHORT)
                                            .show();
                                    allDone();
                                }

                            }
                        }
                ).executeAsync();

            } else {
                DebugUtil.log("Error");
                allDone();
            }
        } else {
            allDone();
        }
    }

    private void shareOnFacebook() {

        // An empty message is used when the text field has none.
        FacebookShareBar shareBar = new FacebookShareBar(mCurrentHop.getBar(), mShareMessage.getText() != null ? mShareMessage.getText().toString() : "", mCounter, "hop_in_at", this);
        // A new manager for each share, stored so onActivityResult can forward activity results to
        // it; the share outcome itself arrives through shareCallback.
        mCallbackManager = CallbackManager.Factory.create();
        shareBar.setShareCallBack(shareCallback);
        shareBar.setCallBackManager(mCallbackManager);
        shareBar.postHistory();
    }

    private void saveStatistics() {
        ParseStatistics s = new ParseStatistics();
        s.put("hop", mCurrentHop);
        s.put("womenPercentage", mMoreSex.getProgress());
        // The rating becomes a 0 to 1 share of the stars, so 3 of 5 stars gives 0.6, while the
        // seek progress goes in unchanged as the women's percentage.
        s.put("emptyFullRatio", mUserEstimate.getRating() / mUserEstimate.getNumStars());

        // SaveStatisticsCallback moves on to sharing even if this save fails.
        s.saveInBackground(new SaveStatisticsCallback());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_item_hop_in:
                onHopInRequest();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * The keys user, bar and detailRedirect are read by saveAction, doHopIn and allDone.
     */
    public static HopInFragment newInstance(ParseUser user, ParseBar bar, boolean detailRedirect) {
        Bundle result = new Bundle();
        result.putParcelable("user", new UserParcel(user));
        result.putParcelable("bar", bar);
        result.putBoolean("detailRedirect", detailRedirect);

        HopInFragment fragment = new HopInFragment();
        fragment.setArguments(result);
        return fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Swaps the touch listeners, so the estimate controls take input only while the switch is
        // on.
        mDisableableContainer.setEnabled(isChecked);
        mMoreSex.setOnTouchListener(isChecked ? mViewEnabledListener : mViewDisabledListener);
        mUserEstimate.setOnTouchListener(isChecked ? mViewEnabledListener : mViewDisabledListener);


        // INVISIBLE keeps the label's space in the layout; when the label is shown it is refreshed
        // here, since otherwise it updates only on progress changes.
        mSeekLabel.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);

        if (isChecked) {
            updateLabelPositionAndColor();
        }
    }

    @Override
    public void onOptionClick(ChooseFragmentDialog caller, int option) {
        // Option 1 hops in now, option 2 saves the opt-out flag and hops in from SaveUserCallback,
        // and any other option only closes the dialog.
        caller.dismiss();
        switch (option) {
            case 1:
                doHopIn();
                break;
            case 2:
                showLoad();
                ParseUser user = getUser();
                user.put("notShowEstimateAlert", true);
                user.saveInBackground(new SaveUserCallback(user));

            default:
                break;
        }
    }

    private class HopSaveCallback implements SaveCallback {
        @Override
        public void done(ParseException e) {
            // A callback that arrives while the fragment is being removed is dropped, so no later
            // step runs.
            if (!isRemoving()) {
                if (e == null) {
                    // Runs before the hop is linked to the user in onHopSuccess.
                    performHopOutSilently();
                    onHopSuccess();
                } else {
                    e.printStackTrace();
                    // Only the loader is dismissed, and the user stays on this screen.
                    error();
                }
            }
        }
    }

    private class HopRelationSaveCallback implements SaveCallback {
        @Override
        public void done(ParseException e) {
            if (!isRemoving()) {
                if (e == null) {
                    onHopRelationSaveSuccess();
                } else {
                    e.printStackTrace();
                    // The saved hop is queued for deletion because it could not be linked to the
                    // user.
                    mCurrentHop.deleteEventually();
                    error();
                }
            }
        }
    }

    private class SaveUserCallback implements SaveCallback {
        private ParseUser mUser;

        public SaveUserCallback(ParseUser user) {
            mUser = user;
        }

        @Override
        public void done(ParseException e) {
            // A failed save of the opt-out flag is queued for later, and the hop-in goes ahead
            // either way.
            if (e != null) {
                DebugUtil.log(e);
                mUser.saveEventually();
            }

            doHopIn();
        }
    }

    private class SaveStatisticsCallback implements SaveCallback {
        @Override
        public void done(ParseException e) {
            // The statistics result does not block sharing: a failed save is only printed.
            if (isAdded() && !isRemoving()) {
                if (e != null) {
                    e.printStackTrace();
                }

                fbShare();
            }
        }
    }
}
