/*
 * Shows a user's profile, fetched from Parse by the "objectId" argument, and switches between a
 * loader, the content and an empty view with a retry button. Each onResume starts a fetch, and
 * UserCallback passes the result to showUser. showUser fills the text fields, builds the ViewPager
 * pages and starts the active-hop lookup that LastHopCallback renders. The RadioGroup and
 * ViewPager keep each other in step through their listeners. The options menu offers edit for the
 * signed-in user's own profile; otherwise it offers invite or remove depending on the cached
 * friends list, and both go through a confirm dialog.
 */
package com.norvavio.barking.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norvavio.barking.R;
import com.norvavio.barking.activity.ImageActivity;
import com.norvavio.barking.activity.LocalDetailActivity;
import com.norvavio.barking.activity.MenuActivity;
import com.norvavio.barking.activity.ProfileEditActivity;
import com.norvavio.barking.adapter.FragmentAdapter;
import com.norvavio.barking.dialog.ChooseFragmentDialog;
import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.model.parse.ParseFriendRequest;
import com.norvavio.barking.model.parse.ParseHop;
import com.norvavio.barking.model.user.User;
import com.norvavio.barking.model.user.UserParcel;
import com.norvavio.barking.tasks.InviteFriendTask;
import com.norvavio.barking.utils.CacheUtil;
import com.norvavio.barking.utils.GeneralUtil;
import com.norvavio.barking.utils.PushUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment com o perfil do usuário
 */
public class ProfileFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener, View.OnClickListener {
    
	/**
	 * Null until showUser runs, so menu actions are ignored until the profile has loaded.
	 */
	private ParseUser mUser;
	private ImageView mProfileImage;
	private TextView mProfileName;
	private TextView mProfileStatus;
	private TextView mFavoriteDrink;
	private RadioGroup mTabSelector;
	private ViewPager mTabContent;
	private TextView mLastHopIn;
	private boolean isMe;
	private LinearLayout mContent;
	private LinearLayout mEmptyView;
	private ProgressBar mLoader;
	private Button mTryAgain;
	private LinearLayout mLastHopInContainer;
	private RadioButton mLastHopsButton;
	private FragmentAdapter mFragmentAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Needs arguments set, as both newInstance overloads do; a fragment built without them
		// fails here.
		isMe = getArguments().getBoolean("isMe");
	}
	
	/**
	 * Page indices match the order showUser adds pages: favorites first, last hops second.
	 */
	private static final int TAB_FAVORITES = 0;
	private static final int TAB_LAST_HOPS = 1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile, container, false);
		if (view != null) {
		    mProfileImage = (ImageView) view.findViewById(R.id.imageView_profileImage);
		    mProfileName = (TextView) view.findViewById(R.id.textView_userProfileName);
		    mProfileStatus = (TextView) view.findViewById(R.id.textView_userProfileStatus);
		    mLastHopIn = (TextView) view.findViewById(R.id.textView_lastHopName);
		    mFavoriteDrink = (TextView) view.findViewById(R.id.textView_favoriteDrink);
		    mTabSelector = (RadioGroup) view.findViewById(R.id.radioGroup_tabSelector);
		    mTabContent = (ViewPager) view.findViewById(R.id.viewPager_tabContent);
		    mContent = (LinearLayout) view.findViewById(R.id.linearLayout_contentView);
		    mEmptyView = (LinearLayout) view.findViewById(R.id.linearLayout_emptyView);
		    mLoader = (ProgressBar) view.findViewById(R.id.progressBar_loader);
		    mTryAgain = (Button) view.findViewById(R.id.button_emptyState);
		    mLastHopInContainer = (LinearLayout) view.findViewById(R.id.linearLayout_lastHopIn);
		    mLastHopsButton = (RadioButton) view.findViewById(R.id.radioButton_favoriteHops);
		    
		    
		    // Inside MenuActivity the layout is pushed down by 40dp, converted with the screen
		    // density; at density 2.0 that is 80 px of top padding.
		    if( getActivity() instanceof MenuActivity ){
		    	int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
			            getActivity().getResources().getDisplayMetrics());
				view.setPadding(0, px, 0, 0);
		    }
		    
		    GeneralUtil.sendTrack(getActivity(), R.string.tr_profile);
		}
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Listeners are attached here rather than in onCreateView, once the host activity exists.
		mTryAgain.setOnClickListener(this);
	    mTabSelector.setOnCheckedChangeListener(this);
		mTabContent.setOnPageChangeListener(this);
		mProfileImage.setOnClickListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so coming back from ProfileEditActivity reloads the profile; the
		// pager is reset to the favorites page without animation while the fetch runs.
		obtainUser(getArguments().getString("objectId"));
		mTabContent.setCurrentItem(TAB_FAVORITES, false);
	}
	
	/**
	 * Busca o usuario no servidor.
	 */
	private void obtainUser(String userObjectId) {
		showLoad();
		
		ParseQuery<ParseUser> query = ParseUser.getQuery();
		// Tries the network first and falls back to a cached result only if the network call
		// fails.
		query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
		query.getInBackground(userObjectId, new UserCallback());
	}
	
	public static ProfileFragment newInstance(String userObjectId) {
	    // Treats the profile as the viewer's own when its id equals the signed-in user's id; needs
	    // a current user.
	    return newInstance(userObjectId, ParseUser.getCurrentUser().getObjectId().equals(userObjectId));
	}
	
	public static ProfileFragment newInstance(String objectId, boolean isMe) {
		Bundle args = new Bundle();
		args.putString("objectId", objectId);
		args.putBoolean("isMe", isMe);
		
		ProfileFragment fragment = new ProfileFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
	    if( getArguments().getBoolean("isMe") ){
	        inflater.inflate(R.menu.user_edit_menu, menu);
	    } else {
	        // The items are inflated into this same Menu later, from the callback, once the
	        // friends list is available.
	        CacheUtil.getFriends(ParseUser.getCurrentUser(), new FindCallback<ParseUser>() {
	            
	            @Override
	            public void done(List<ParseUser> users, ParseException e) {
	                // The friends lookup may finish after the activity has gone, so it then does
	                // nothing.
	                if( getActivity() == null || getActivity().isFinishing() ){
	                    return;
	                }
	                if( e == null ){
                        // Starts as true, so an empty friends list yields the invite menu.
                        boolean isNotFriend = true;
                        for( ParseUser user : users ){
                            if( user.getObjectId().equals(getArguments().getString("objectId")) ){
                                isNotFriend = false;
                                break;
                            }
                        }
                        if( isNotFriend ){
                            inflater.inflate(R.menu.user_invite_menu, menu);
                        } else {
                            inflater.inflate(R.menu.user_remove_menu, menu);
                        }
	                } else {
	                    e.printStackTrace();
	                } 
	            }
	        });
	    }
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
	    if( mUser == null ){
	        // Returning false leaves the item unhandled while no profile is loaded.
	        return false;
	    }
	    switch (item.getItemId()) {
        case R.id.item_editProfile:
            editProfile();
            return true;
        case R.id.item_addAsFriend:
            addAsFriend();
            return true;
        case R.id.item_removeFriendship:
            removeFriendship();
            return true;
        default:
            return false;
        }
	}
	
	private void editProfile(){
	    Intent edit = new Intent(getActivity(), ProfileEditActivity.class);
        edit.putExtra("objectId", mUser.getObjectId());
        startActivity(edit);
	}
	
	private void addAsFriend(){
        // Position 0 of the dialog's options is taken as confirmation; any other choice only
        // dismisses it.
        ChooseFragmentDialog dialog = ChooseFragmentDialog.newInstance(R.array.hopout_options, getString(R.string.send_request_question));
        dialog.setOnOptionClick(new ChooseFragmentDialog.OnListItemClick() {
            
            @Override
            public void onOptionClick(ChooseFragmentDialog dialog, int position) {
                dialog.dismiss();
                switch (position) {
                case 0:
                    // Looks through every request the signed-in user has sent, so a second invite
                    // to the same user is skipped.
                    ParseQuery<ParseFriendRequest> query = new ParseQuery<ParseFriendRequest>(ParseFriendRequest.class);
                    query.whereEqualTo("fromUser", ParseUser.getCurrentUser());
                    query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
                    query.findInBackground(new FindCallback<ParseFriendRequest>() {
                        
                        @Override
                        public void done(List<ParseFriendRequest> objects, ParseException e) {
                            if( e == null ){
                                boolean isFriendInvited = false;
                                for( ParseFriendRequest request : objects ){
                                    if( request.getParseUser("toUser").hasSameId(mUser) ){
                                        isFriendInvited = true;
                                        break;
                                    }
                                }
                                if( !isFriendInvited ){
                                    List<String> friends = new ArrayList<String>();
                                    // The invite task gets the profile user's "facebookId", not
                                    // the Parse objectId.
                                    friends.add(mUser.getString("facebookId"));
                                    new InviteFriendTask(friends, getActivity()).execute();
                                }
                            } else {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
                }
            }
        });
        dialog.show(getFragmentManager(), "ChooseFragmentDialog");
	}
	
	private void removeFriendship(){
        ChooseFragmentDialog dialog = ChooseFragmentDialog.newInstance(R.array.hopout_options, getString(R.string.remove_friendship_question));
        dialog.setOnOptionClick(new ChooseFragmentDialog.OnListItemClick() {
            
            @Override
            public void onOptionClick(ChooseFragmentDialog dialog, int position) {
                dialog.dismiss();
                switch (position) {
                case 0:
                    // The cloud function gets both objectIds, with the signed-in user first.
                    List<String> objects = new ArrayList<String>();
                    objects.add(ParseUser.getCurrentUser().getObjectId());
                    objects.add(mUser.getObjectId());
                    Map<String, Object> params = new HashMap<String, Object>(1);
                    params.put("friends", objects);
                    
                    // The local "friendsBarking" relation is changed and saved only after the
                    // cloud call succeeds; the save callback ignores its own exception, so the
                    // push, CacheUtil.clearFriends and requestMenu run whether or not the save
                    // failed.
                    ParseCloud.callFunctionInBackground("removeFriends", params, new FunctionCallback<Object>() {
                        @Override
                        public void done(Object object, ParseException e) {
                            if( e == null ){
                                ParseRelation<ParseUser> friendsRelation = ParseUser.getCurrentUser().getRelation("friendsBarking");
                                friendsRelation.remove(mUser);
                                
                                ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        PushUtil.sendPushAndSave(mUser, "removed", "{removed: true}", true);
                                        CacheUtil.clearFriends();
                                        requestMenu();
                                    }
                                });
                                
                            } else {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
                }
            }
        });
        dialog.show(getFragmentManager(), "ChooseFragmentDialog");
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Choosing a tab animates the pager; onPageSelected then checks the same button. Neither
		// call fires again once the other side already matches, so the two listeners stop after
		// one round.
		switch (checkedId) {
		case R.id.radioButton_favoriteLocales:
			mTabContent.setCurrentItem(TAB_FAVORITES, true);
			break;
		case R.id.radioButton_favoriteHops:
			mTabContent.setCurrentItem(TAB_LAST_HOPS, true);
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageSelected(int page) {
		switch (page) {
		case TAB_FAVORITES:
			mTabSelector.check(R.id.radioButton_favoriteLocales);
			break;
		case TAB_LAST_HOPS:
			mTabSelector.check(R.id.radioButton_favoriteHops);
			break;
		}
	}
	
	/**
	 * showLoad, dismissLoad and errorView each leave exactly one of loader, content and empty view
	 * visible.
	 */
	private void showLoad() {
		mEmptyView.setVisibility(View.GONE);
		mContent.setVisibility(View.GONE);
		mLoader.setVisibility(View.VISIBLE);
	}
	
	private void dismissLoad() {
		mEmptyView.setVisibility(View.GONE);
		mContent.setVisibility(View.VISIBLE);
		mLoader.setVisibility(View.GONE);
	}
	
	private void errorView() {
		mEmptyView.setVisibility(View.VISIBLE);
		mContent.setVisibility(View.GONE);
		mLoader.setVisibility(View.GONE);
	}
	
	/**
	 * Mostra o usuario.
	 */
	private void showUser(ParseUser user) {
		// Stored before any page is built, because the menu actions, the image click and the
		// friends callback all read mUser.
		mUser = user;
		
		ImageLoader.getInstance().displayImage(User.getUserImage(user), mProfileImage, GeneralUtil.userImageLoaderConfiguration);
		mProfileName.setText(user.getString("name"));
		if (!TextUtils.isEmpty(user.getString("statusMessage"))) {
			mProfileStatus.setVisibility(View.VISIBLE);
			mProfileStatus.setText(user.getString("statusMessage"));
		} else {
			mProfileStatus.setVisibility(View.GONE);
		}
		
		// Final because the friends callback appends to it later; the adapter created below holds
		// this same list, which is why notifyDataSetChanged adds the second page.
		final List<HopListFragment> fragments = new ArrayList<HopListFragment>();
		fragments.add(HopListFragment.newInstance(user, true, false, false, true));
		
		// The last-hops page and active-hop lookup are offered for the viewer's own profile
		// straight away, and for others only after the friends check.
		if( getArguments().getBoolean("isMe") ){
    		discoverLastHop(mUser);
    		mLastHopsButton.setVisibility(View.VISIBLE);
    		fragments.add(HopListFragment.newInstance(mUser, false, false, false, true));
		} else {
            CacheUtil.getFriends(ParseUser.getCurrentUser(), new FindCallback<ParseUser>() {
                
                @Override
                public void done(List<ParseUser> users, ParseException e) {
                    if( getActivity() == null || getActivity().isFinishing() ){
                        return;
                    }
                    if( e == null ){
                        boolean isFriend = false;
                        for( ParseUser u : users ){
                            if( u.getObjectId().equals(getArguments().getString("objectId")) ){
                                isFriend = true;
                                break;
                            }
                        }
                        // For a non-friend the button is made INVISIBLE, not GONE, so it still
                        // takes up its space in the layout.
                        mLastHopsButton.setVisibility(isFriend ? View.VISIBLE : View.INVISIBLE);
                        if( isFriend ){
                            discoverLastHop(mUser);
                            fragments.add(HopListFragment.newInstance(mUser, false, false, false, true));
                            mFragmentAdapter.notifyDataSetChanged();
                        }
                    } else {
                        e.printStackTrace();
                    }
                }
            });
		}
		
		if (!TextUtils.isEmpty(user.getString("favoriteDrink"))) {
			mFavoriteDrink.setVisibility(View.VISIBLE);
			mFavoriteDrink.setText(user.getString("favoriteDrink"));
		} else {
		    mFavoriteDrink.setVisibility(View.GONE);
		}
		
		// Replaces any adapter from an earlier load, since showUser runs again on each resume or
		// retry.
		mFragmentAdapter = new FragmentAdapter(getFragmentManager(), fragments);
		mTabContent.setAdapter(mFragmentAdapter);
		
		dismissLoad();
		// Only the viewer's own profile is reported to MenuActivity.
		if( getActivity() instanceof MenuActivity && isMe ){
			((MenuActivity) getActivity()).onUserLoaded(user);
		}
	}
	
	/**
	 * Descobre o ultimo hop ativo do usuario.
	 */
	private void discoverLastHop(final ParseUser user) {
		// Queries the user's "hops" relation for a hop with no "endedAt", taking the first match,
		// and includes "bar" so getBar() has its data without another fetch.
		ParseRelation<ParseHop> hops = user.getRelation("hops");
		ParseQuery<ParseHop> query = hops.getQuery();
		query.include("bar");
		query.whereDoesNotExist("endedAt");
		query.getFirstInBackground(new LastHopCallback());
	}
	
	/**
	 * Acao de erro
	 */
	private void error(ParseException e) {
		// e can be null here, so only the error view is shown.
		if (e != null) {
			e.printStackTrace();
		}
		errorView();
	}
	
	private class UserCallback implements GetCallback<ParseUser> {

		@Override
		public void done(ParseUser object, ParseException e) {
			// An exception thrown while building the profile is printed, and the error view
			// with its retry takes the loader's place.
			if (e == null) {
				try {
					showUser(object);
				} catch (Exception exception) {
					exception.printStackTrace();
					errorView();
				}
			} else {
				error(e);
			}
		}}
	
	private class LastHopCallback implements GetCallback<ParseHop> {

		@Override
		public void done(ParseHop object, ParseException e) {
		    // The hop query can finish after the fragment has been detached, and then its views
		    // must not be touched.
		    if( !isAdded() || isRemoving() ){
		        return;
		    }
			if (e == null) {
				if (object.getBar() != null) {
					setLastHopIn(object);
				} else {
					mLastHopInContainer.setVisibility(View.GONE);
				}
			} else {
				// Parse reports "no hop found" as an error from getFirstInBackground, so a user
				// with no active hop also ends up with the row hidden.
				mLastHopInContainer.setVisibility(View.GONE);
			}
		}
		
		private void setLastHopIn(final ParseHop hop) {
			ParseBar bar = hop.getBar();
			mLastHopInContainer.setVisibility(View.VISIBLE);
			mLastHopIn.setText(bar.getName());
			// The intent is built once, kept in the view's tag and started on click; it carries
			// the signed-in user's parcel, not the profile owner's.
			Intent intent = new Intent(getActivity(), LocalDetailActivity.class);
			intent.putExtra("barId", bar.getObjectId());
			intent.putExtra("user", new UserParcel(ParseUser.getCurrentUser()));
			mLastHopIn.setTag(intent);
			mLastHopIn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    startActivity((Intent) mLastHopIn.getTag());
                }
            });
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_emptyState:
			// The retry button repeats the same fetch that onResume starts.
			obtainUser(getArguments().getString("objectId"));
			break;
		case R.id.imageView_profileImage:
		    Intent intent = new Intent(getActivity(), ImageActivity.class);
	        // Opens the high-resolution version of the profile image in ImageActivity.
	        intent.putExtra("image", GeneralUtil.getUserImageHd(mUser));
	        startActivity(intent);
			break;
		default:
			break;
		}
	}
}
