/*
 * Signs the user in with Facebook through Parse and then opens the menu screen. If a current,
 * unexpired Facebook token already exists when the view is created, it goes straight to
 * MenuActivity. Otherwise the login button is wired up and shown after a one-second delay. A tap
 * starts a chain of asynchronous callbacks: Parse Facebook login, a Graph "me" request, saving the
 * user, saving the installation, setting defaults for a new user, and finally finishUser. Any
 * failure goes to error. The shared mLoader field lets showLoad and dismissLoad manage a single
 * loader dialog across the chain.
 */
package com.norvavio.barking.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvavio.barking.R;
import com.norvavio.barking.activity.MenuActivity;
import com.norvavio.barking.core.NorvavioApplication;
import com.norvavio.barking.dialog.LoaderDialog;
import com.norvavio.barking.model.parse.ParseAction;
import com.norvavio.barking.model.user.User;
import com.norvavio.barking.utils.AnimationSet;
import com.norvavio.barking.utils.GeneralUtil;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class LoginFragment extends Fragment {

    private LoaderDialog mLoader;
    /**
     * Read permissions requested in the Parse Facebook login, before the Graph request asks for
     * profile fields.
     */
    private static final List<String> FACEBOOK_PERMISSIONS
            = Arrays.asList("user_birthday", "user_relationships", "user_friends", "email", "user_relationship_details", "user_location");
    private LinearLayout mLogin;
    private TextView mLoginDetail;
    /**
     * Milliseconds, used both as the delay before the login controls appear and as the length of
     * their animation.
     */
    private static final int DURATION = 1000;
    private RelativeLayout mLoginContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        if(view != null) {
            mLogin = (LinearLayout) view.findViewById(R.id.linearLayout_login);
            mLoginDetail = (TextView) view.findViewById(R.id.login_detail_text);

            mLoginContainer = (RelativeLayout) view.findViewById(R.id.relativeLayout_loginContainer);
            // The screen view is tracked only when inflation returned a view.
            GeneralUtil.sendTrack(getActivity(), R.string.tr_login);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A valid token means the user is already signed in, so the login UI is skipped and this
        // activity is finished rather than left under the menu.
        if(AccessToken.getCurrentAccessToken()!= null && !AccessToken.getCurrentAccessToken().isExpired()) {
            Intent it = new Intent(getActivity(), MenuActivity.class);
            startActivity(it);
            getActivity().finish();
        } else {
            mLogin.setOnClickListener(onLoginClick);
            Handler mHandler = new Handler();
            // Runs once after DURATION. From Honeycomb up it animates the controls in, and below
            // that it just makes the button and detail text visible.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        AnimationSet.getInstance().loginAnimation(DURATION,
                                mLogin, mLoginDetail, mLoginContainer);
                    } else {
                        mLogin.setVisibility(View.VISIBLE);
                        mLoginDetail.setVisibility(View.VISIBLE);
                    }
                }
            }, DURATION);
        }
    }

    private View.OnClickListener onLoginClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showLoad();
            // Removing the listener ignores further taps while a login is running; error restores
            // it so the user can try again.
            mLogin.setOnClickListener(null);
            ParseFacebookUtils.logInWithReadPermissionsInBackground(
                    getActivity(), FACEBOOK_PERMISSIONS,
                    new LoginCallbackHandler());
        }
    };

    private void saveInstallation() {
        final ParseUser user = ParseUser.getCurrentUser();
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // Links this device's installation record to the user who just signed in.
        installation.put("user", user);

        installation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // Only a new user gets default profile fields. If interestedIn is empty, it
                    // becomes the opposite of gender: "male" gives "female", "female" gives
                    // "male", and a missing gender gives "male".
                    if(user.isNew()) {
                        String interestedIn = user.getString("interestedIn");
                        if(interestedIn == null || interestedIn.isEmpty()) {
                            String gender = user.getString("gender");
                            interestedIn = "male";
                            if(gender != null && !gender.isEmpty()) {
                                interestedIn = (gender.equals("male")) ? "female" : "male" ;
                            }
                        }
                        user.put("interestedIn", interestedIn);
                        user.put("statusMessage", "");
                        user.put("favoriteDrink", "");
                        user.put("privacyOn", false);
                        // The result of this save is ignored, so finishUser runs even if saving
                        // the defaults fails.
                        user.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                finishUser();
                            }
                        });
                    } else {
                        finishUser();
                    }
                } else {
                    error();
                }
            }
        });
    }

    private void showLoad() {
        // The null check matters because onClick and LoginCallbackHandler both call this, and it
        // stops a second dialog stacking on the first.
        if (mLoader == null) {
            LoaderDialog.Builder builder = new LoaderDialog.Builder();
            builder.setCancelable(false);
            mLoader = builder.build();
            mLoader.show(getFragmentManager(), "LoaderDialog");
        }
    }

    private void dismissLoad() {
        // Any exception from dismiss is printed and swallowed. mLoader is cleared all the same, so
        // the next showLoad shows a new dialog.
        try {
            if (mLoader != null) {
                mLoader.dismiss();
                mLoader = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            mLoader = null;
        }
    }

    /**
     * A login that ends after the screen has gone opens nothing; the next start finds the token
     * and opens the menu.
     */
    private void finishUser() {
        // The intent is built from the application instance, so it does not depend on the fragment
        // still having an activity.
        Intent it = new Intent(NorvavioApplication.instance, MenuActivity.class);
        it.putExtra("isNewUser", ParseUser.getCurrentUser().isNew());
        boolean isNewUser = it.getBooleanExtra("isNewUser", false);
        // New users also get a "join" action recorded before the menu opens.
        if(isNewUser) {
            saveAction();
        }
        dismissLoad();
        if (!isAdded()) return;
        startActivity(it);
        getActivity().finish();
    }

    private void saveAction() {
        // Saves in the background with no callback, so a failure here does not stop the login.
        ParseAction action = new ParseAction();
        action.put("type", "join");
        action.put("user", ParseUser.getCurrentUser());
        action.saveInBackground();
    }

    private void error(Throwable t) {
        dismissLoad();
        if (t != null) {
            t.printStackTrace();
        }
        // Signs out of both Facebook and Parse when a token exists, so the next tap starts a fresh
        // login instead of reusing a half-finished one.
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
            ParseUser.logOut();
        }
        // If the fragment is detached, there is no activity for the toast and no button to re-arm,
        // so only the cleanup above runs.
        if (!isAdded()) return;
        Toast.makeText(getActivity(), R.string.login_error, Toast.LENGTH_SHORT).show();
        mLogin.setOnClickListener(onLoginClick);
    }

    private void error() {
        error(null);
    }

    private class LoginCallbackHandler implements LogInCallback {

        @Override
        public void done(ParseUser user, ParseException err) {
            // A null user means the Parse login did not complete. err may also be null, and
            // error(Throwable) accepts that.
            if (user == null) {
                error(err);
            } else {
                showLoad();
                // Requests the listed profile fields for the token Parse just obtained;
                // SessionCallbackHandler receives the JSON.
                GraphRequest graphRequest = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new SessionCallbackHandler());
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,gender,birthday,relationship_status,email,interested_in");
                graphRequest.setParameters(parameters);
                graphRequest.executeAsync();
            }
        }
    }

    private class SessionCallbackHandler implements GraphRequest.GraphJSONObjectCallback {

        @Override
        public void onCompleted(JSONObject user, GraphResponse graphResponse) {
            if (user == null) {
                error();
            } else {
                // The Graph JSON goes to User.updateUserByGraph, then the current ParseUser is
                // saved and UserSaveCallbackHandler continues the chain.
                User.updateUserByGraph(user, null);
                ParseUser.getCurrentUser().saveInBackground(new UserSaveCallbackHandler());
            }
        }
    }

    private class UserSaveCallbackHandler implements com.parse.SaveCallback {

        @Override
        public void done(ParseException e) {
            // The installation is saved only after the user save succeeds, so the installation's
            // "user" pointer refers to a stored user.
            if (e == null) {
                saveInstallation();
            } else {
                error(e);
            }
        }
    }
}
