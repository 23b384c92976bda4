/*
 * Runs the main screen with a navigation drawer: a DrawerLayout whose MenuFragment holds the menu
 * and notifications, and a content frame where one fragment at a time is swapped in under a single
 * tag. onCreate wires the toolbar and looks up the views. onPostCreate builds the drawer toggle
 * and picks the first content: for a new user, the profile plus an edit screen; otherwise, the
 * friends list. onResume registers the notification receiver and follows a deep link to bar
 * details. Results from launched activities can send the user back to friends or on to bar
 * details.
 */
package com.norvavio.barking.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import com.norvavio.barking.R;
import com.norvavio.barking.adapter.DrawerAdapter;
import com.norvavio.barking.database.DatabaseManager;
import com.norvavio.barking.fragment.BaseFragment;
import com.norvavio.barking.fragment.FriendsFragment;
import com.norvavio.barking.fragment.MenuFragment;
import com.norvavio.barking.fragment.ProfileFragment;
import com.norvavio.barking.model.menu.Notification;
import com.norvavio.barking.model.menu.NotificationItem;
import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.model.user.UserParcel;
import com.norvavio.barking.utils.CacheUtil;
import com.norvavio.barking.utils.DebugUtil;
import com.parse.ParseUser;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MenuActivity extends ActionBarActivity {
	/**
	 * Constant with name to use fragment.
	 */
	private static final String FRAGMENT_TAG = "MenuActivity";
	/**
	 * These are boolean extra keys checked on activity results in onActivityResult. HopInActivity
	 * also reads REDIRECT_TO_DETAILS from its launch extras.
	 */
	public static final String REDIRECT_TO_START = "startRedirect";
	public static final String REDIRECT_TO_DETAILS = "detailRedirect";
	/**
	 * This broadcast action makes the receiver refresh the drawer's notification list.
	 */
	public static final String NOTIFICATION_ACTION = "com.norvavio.barking.NOTIFY";
	
    private Toolbar mToolbar;
    /**
     * This is the id of the content frame, and every replace call swaps its fragment into it.
     */
    private int mReplaceId;
    private DrawerLayout mMainDrawer;
    private ActionBarDrawerToggle mToggle;
    /**
     * This drawer content fragment is found by id in onCreate. It keeps the checked item, the user
     * header and the notification list.
     */
    private MenuFragment mMenuFragment;
    
    /**
     * The receiver is registered in onResume and unregistered in onPause, so broadcasts refresh
     * the list only while the activity is in the foreground.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DebugUtil.log("-- Receive Broadcast --");
			updateNotificationList();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);

		// toolbar
		mToolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		// title
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		// Home-as-up plus home-enabled lets the drawer toggle, built later in syncDrawer, show its
		// icon and receive taps.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// initialize database
		DatabaseManager.init(getApplicationContext());
		
		// view
		mReplaceId = findViewById(R.id.frameLayout_fragmentContent).getId();
		mMainDrawer = (DrawerLayout)findViewById(R.id.drawerLayout_mainDrawer);
		// The drawer fragment is declared in the layout, so it exists once setContentView returns.
		// DatabaseManager was set up just above, so later getHelper() calls in
		// updateNotificationList can query it.
		mMenuFragment = (MenuFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_drawerContent);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return this newer intent, so onResume reads the deep link from
		// it rather than from the intent that first launched the activity.
		setIntent(intent);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		syncDrawer();
		
		// A new user sees their own profile and is sent to the edit screen. Everyone else starts
		// on the friends list.
		if(getIntent().getExtras() != null && getIntent().getExtras().getBoolean("isNewUser")){
			String objectId = ParseUser.getCurrentUser().getObjectId();
			// The finally block starts ProfileEditActivity even if the fragment swap throws, and
			// the exception still propagates afterwards.
			try{
				replace(ProfileFragment.newInstance(objectId, true));		
			}finally{
				Intent i = new Intent(this, ProfileEditActivity.class);
				i.putExtra("objectId", objectId);
				startActivity(i);
			}
		}else{
			// The one-argument replace passes -1 as the checked id, so the friends item is set
			// right after it.
			replace(FriendsFragment.newInstance());
			mMenuFragment.setItemCheckedById(R.id.friends_fragment);
		}
	}	
	
	/**
	 * checkedItemId is a drawer item id, not a list index. The one-argument overload passes -1.
	 * The drawer is closed and any custom action bar view is hidden before the swap.
	 */
	public void replace(Fragment fragment, int checkedItemId) {
		getSupportActionBar().setDisplayShowCustomEnabled(false);
		
		closeDrawer();
		getSupportFragmentManager()
		.beginTransaction()
		.replace(mReplaceId, fragment, FRAGMENT_TAG)
		.commit();
		
		// This runs after commit() only schedules the transaction, so the new fragment may not be
		// attached yet at this point.
		mMenuFragment.setItemCheckedById(checkedItemId);
	}
	
	public void closeDrawer(){
		mMainDrawer.closeDrawer(Gravity.LEFT);
	}

	public void replace(Fragment fragment){
		replace(fragment, -1);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item goes only to the drawer toggle, which handles the home button. Its return
		// value is passed through without calling super.
		return mToggle.onOptionsItemSelected(item);
	}

	/**
	 * syncState reads the drawer's restored open state, so it runs in onPostCreate. mToggle must
	 * exist before onOptionsItemSelected uses it.
	 */
	private void syncDrawer(){
		mToggle = new ActionBarDrawerToggle(this, mMainDrawer, mToolbar,
				R.string.app_name, R.string.app_name) {
			
            // When the drawer closes, the current content fragment rebuilds its menu. When it
            // opens, the fragment's menu is invalidated instead.
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                BaseFragment f = getCurrentFragment();
                if(f != null){
                	f.requestMenu();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // This clears the notification logo that updateNotificationList may have set,
                // because the open drawer now shows the list itself.
                getSupportActionBar().setLogo(R.drawable.title_image);
                BaseFragment f = getCurrentFragment();
                if(f != null){
                	f.requestInvalidateMenu();
                }
            }
        };
        
        mMainDrawer.setDrawerListener(mToggle);
        mToggle.syncState();
	}
	
	public final void enableHopMenuIfRequired(){
		if(mMenuFragment != null){
			mMenuFragment.enableHopMenuIfRequired();
		}
	}
	
	/**
	 * The method has two paths. When the cache flag asks for removal, it clears the adapter's
	 * notifications and resets the flag. Otherwise, it loads every stored Notification, turns each
	 * into a NotificationItem and appends them to the adapter. An empty table changes nothing.
	 */
	public void updateNotificationList(){
		CacheUtil cache = CacheUtil.getInstance(this);
		if(cache.haveToRemoveNotification()){
			if(mMenuFragment != null){
				DrawerAdapter adapter = (DrawerAdapter)mMenuFragment.getMenuList().getAdapter();
				if(adapter != null){
					adapter.removeNotifications(false);
				}
			}
			// The flag is reset even when the drawer fragment or adapter is missing, so each
			// removal request is used once.
			cache.shouldRemoveNotifications(false);
		}else{
			try {
				ArrayList<NotificationItem> mNotifications = new ArrayList<NotificationItem>();
				List<Notification> notifications = DatabaseManager.getHelper().getNotificationDao().queryForAll();
				for(Notification item : notifications){
					NotificationItem mItem = new NotificationItem();
					mItem.setByType(this, item);
					mNotifications.add(mItem);
				}
				// Items reach the adapter only after the whole loop succeeds, so a failure partway
				// through adds none of them.
				if(mNotifications.size() > 0){
					if(mMenuFragment != null){
						DrawerAdapter adapter = (DrawerAdapter)mMenuFragment.getMenuList().getAdapter();
						if(adapter != null){
							adapter.stopSectionRequest();
							adapter.addNotifications(mNotifications);
							
							// The notify logo is set only while the start drawer is closed. When
							// the drawer is open, the plain logo set by onDrawerOpened stays.
							if(!mMainDrawer.isDrawerOpen(Gravity.START)){
								getSupportActionBar().setLogo(R.drawable.title_image_notify);
							}
						}
					}
				}
			} catch (SQLException e) {
				// Database and JSON errors are printed, and the drawer list is left as it was.
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * This is called on every resume. It pairs with the unregister call in onPause.
	 */
	private void registerReceivers(){
		IntentFilter nFilter = new IntentFilter();
		nFilter.addAction(NOTIFICATION_ACTION);
		registerReceiver(notificationReceiver, nFilter);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        registerReceivers();
        enableHopMenuIfRequired();
        
        // The deep link's "target_url" query value is itself a URI, and "barId" is read from that.
        // The data is cleared before the details screen opens, so a later resume does not open it
        // again. A link without "target_url" opens nothing.
        if(getIntent().getData() != null && getIntent().getData().getQueryParameter("target_url") != null){
        	Uri data = Uri.parse(getIntent().getData().getQueryParameter("target_url"));
        	String barId = data.getQueryParameter("barId");
        	if(barId != null){
        		Intent i = new Intent(this, LocalDetailActivity.class);
        		i.putExtra("barId", barId);
        		getIntent().setData(null);
        		startActivity(i);
        	}
        }
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(notificationReceiver);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only OK results that carry extras redirect. REDIRECT_TO_START wins when both flags are
		// true.
		if(resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null){
			if(data.getExtras().getBoolean(REDIRECT_TO_START)){
				replace(FriendsFragment.newInstance(), R.id.friends_fragment);
			}else if(data.getExtras().getBoolean(REDIRECT_TO_DETAILS)){
				// The bar comes from CacheUtil, not from the result intent, and if no bar is
				// cached nothing opens. Its location is saved as the current hop location before
				// the details screen opens.
				ParseBar bar = CacheUtil.getInstance(this).getActualBar();
				if(bar != null){
					CacheUtil.getInstance(this).setCurrentHopLocation(bar.getLocation());
					openLocalDetails(bar);
				}
			}
		}
	}
	
	/**
	 * No "barId" is sent, so LocalDetailActivity takes its ParseBar branch.
	 */
	public void openLocalDetails(ParseBar bar){
		closeDrawer();
		Intent mIntent = new Intent(this, LocalDetailActivity.class);
		mIntent.putExtra("user", new UserParcel(ParseUser.getCurrentUser()));
		mIntent.putExtra("bar", bar);
		startActivity(mIntent);
	}
	
	/**
	 * This returns the fragment under FRAGMENT_TAG only if it is a BaseFragment. Any other
	 * fragment, or none, gives null, which the drawer callbacks check for.
	 */
	private BaseFragment getCurrentFragment(){
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		if(fragment instanceof BaseFragment){
			fragment = (BaseFragment)fragment;
		}else{
			fragment = null;
		}
		return (BaseFragment)fragment;
	}
	
	/**
	 * This forwards a loaded user to the drawer fragment. mMenuFragment is set in onCreate, so
	 * this must not be called before then.
	 */
	public void onUserLoaded(ParseUser user){
		mMenuFragment.setUserInformations(user);
	}
}
