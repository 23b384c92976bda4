/*
 * Runs the navigation drawer of the menu screen: a header with the signed-in user's first name and
 * picture, a fixed list of menu entries, and extra entries for the current bar and chat state
 * while the user has an open hop. When the view is created, a DrawerAdapter is built from the
 * static items and wired to start NotificationService on refresh and to rebuild the hop entries
 * when the notification section closes. Each resume reloads the user and, on the first run, starts
 * CheckHopTask, which stores the newest open hop in CacheUtil, rebuilds the hop entries and then
 * starts the notification service. Clicks swap fragments in MenuActivity, open activities or show
 * confirmation dialogs, and mLastCheckedId keeps the highlight in place across non-checkable
 * entries and the profile header.
 */
package com.norvavio.barking.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norvavio.barking.R;
import com.norvavio.barking.activity.ChatActivity;
import com.norvavio.barking.activity.LoginActivity;
import com.norvavio.barking.activity.MeetPeopleActivity;
import com.norvavio.barking.activity.MenuActivity;
import com.norvavio.barking.adapter.DrawerAdapter;
import com.norvavio.barking.database.DatabaseManager;
import com.norvavio.barking.dialog.ChooseFragmentDialog;
import com.norvavio.barking.model.chat.Chat;
import com.norvavio.barking.model.menu.DrawerItem;
import com.norvavio.barking.model.menu.Notification;
import com.norvavio.barking.model.menu.NotificationItem;
import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.model.parse.ParseChat;
import com.norvavio.barking.model.parse.ParseHop;
import com.norvavio.barking.model.user.User;
import com.norvavio.barking.model.user.UserParcel;
import com.norvavio.barking.service.NotificationService;
import com.norvavio.barking.utils.CacheUtil;
import com.facebook.login.LoginManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.TableUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends Fragment implements AdapterView.OnItemClickListener {
	private TextView mLabelMyProfile;
	private ListView mMenu;
	private LinearLayout mProfile;
	private ImageView mProfileImage;
	private TextView mProfileName;
	/**
	 * Item id of the last selected checkable entry, or R.id.linearLayout_profile when the profile
	 * header was chosen; 0 at start matches no entry.
	 */
	private int mLastCheckedId = 0;
	
	/**
	 * An AsyncTask instance can execute only once, so onPostExecute sets this field to null and
	 * later resumes take the branch that starts the notification service directly.
	 */
	private CheckHopTask checkHopTask = new CheckHopTask();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_menu,
				container, false);

		if (root != null) {
			mProfile = (LinearLayout) root
					.findViewById(R.id.linearLayout_profile);
			mProfileImage = (ImageView) root.findViewById(R.id.imageView_profile);
			mProfileName = (TextView) root.findViewById(R.id.textView_profileName);
			mLabelMyProfile = (TextView) root.findViewById(R.id.textView_myProfileLabel);

			mMenu = (ListView) root.findViewById(R.id.listview_items);
		}
		return root;
	}

	public ListView getMenuList() {
		return mMenu;
	}

	@Override
	public void onViewCreated(View view,
			Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mProfile.setOnClickListener(onProfileClick);
		mMenu.setOnItemClickListener(this);

		// The adapter starts with only the five static items; the bar and chat entries are added
		// later by enableHopMenuIfRequired once the hop check has filled the cache.
		DrawerAdapter adapter = new DrawerAdapter(getActivity(), getDrawerItems());
		// A refresh of the notification section restarts NotificationService, and closing it
		// rebuilds the hop entries, which enableHopMenuIfRequired skips while the section is open.
		adapter.enableNotificationSection(new DrawerAdapter.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				runNotificationService();
			}
		}, new DrawerAdapter.OnNotificationChangeListener(){
			
			@Override
			public void onNotificationClose() {
				enableHopMenuIfRequired();
			}
		});
		
		mMenu.setAdapter(adapter);
	}
	
	private void runNotificationService() {
		// The service may be requested from a callback after the fragment has been detached, when
		// there is no activity to start it from.
		if(getActivity() != null){
			Intent intent = new Intent(getActivity(), NotificationService.class);
			getActivity().startService(intent);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		loadUser(ParseUser.getCurrentUser());
		// While the task is pending it is executed; while it is running nothing is started twice;
		// once it has finished and been nulled, only the notification service is restarted.
		if(checkHopTask != null && checkHopTask.getStatus() != AsyncTask.Status.RUNNING) {
			checkHopTask.execute();
		} else if(checkHopTask == null) {
			runNotificationService();
		}
	}

	/**
	 * Rebuilds the two hop slots at the indices the adapter reports, and does nothing while
	 * notifications are shown. With a hop and a bar cached, the hop slot shows the bar name. The
	 * chat slot shows the match's name for an accepted chat, otherwise available or unavailable
	 * according to the hop's availableToChat flag. With no hop, both slots are removed. With a hop
	 * but no bar, nothing changes. The checked row is set again afterwards because inserting or
	 * removing rows shifts positions.
	 */
	public void enableHopMenuIfRequired() {
		DrawerAdapter adapter = (DrawerAdapter) mMenu.getAdapter();
		if(adapter != null && !adapter.isNotificationOpened()) {
			int chatIndex = adapter.getChatIndex();
			int hopIndex = adapter.getHopIndex();
			
			ParseHop hop = CacheUtil.getInstance(getActivity())
					.getActualHop();
			if (hop != null) {
				ParseBar bar = CacheUtil.getInstance(getActivity())
						.getActualBar();
				if (bar != null) {
					
					DrawerItem itemChat = null;
					
					ParseChat chat = CacheUtil
							.getInstance(getActivity()).getChat();
					// An accepted chat without a cached match leaves itemChat null, so only the
					// bar entry is refreshed and the chat slot keeps whatever it held.
					if(chat != null && chat.getBoolean("accepted")){
						ParseUser match = CacheUtil
								.getInstance(getActivity())
								.getUserMatch();
						if(match != null) {
							String completeName = match.getString("name");
							itemChat = new DrawerItem(completeName, R.id.has_chat, false);
							itemChat.setUserChat(match);
						}						
					} else if(hop.getBoolean("availableToChat")) {
						itemChat = new DrawerItem(getString(R.string.available_to_chat), R.id.available_to_chat, false);
					} else {
						itemChat = new DrawerItem(getString(R.string.unavailable_to_chat), R.id.unavailable_to_chat, false);
					}
					
					adapter.addOrReplace(hopIndex, new DrawerItem(bar.getName(), R.id.hopped_in, false));
					if(itemChat != null) {
						adapter.addOrReplace(chatIndex, itemChat);
					}
				}			
			} else {
				adapter.removeItem(hopIndex);
				adapter.removeItem(chatIndex);
			}
			
			setItemCheckedById(mLastCheckedId);
		}
	}

	/**
	 * With CACHE_THEN_NETWORK, Parse can call done twice, first with the cached user and then with
	 * the network result, so the header may update twice; failed lookups leave it unchanged.
	 */
	private void loadUser(ParseUser user) {
		ParseQuery<ParseUser> query = ParseUser.getQuery();
		query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
		query.getInBackground(user.getObjectId(), new GetCallback<ParseUser>() {

					@Override
					public void done(ParseUser user, ParseException error) {
						if (error == null) {
							setUserInformations(user);
						}
					}
				});
	}

	public void setUserInformations(ParseUser user) {
		try {
			ImageLoader.getInstance().displayImage(User.getUserImage(user),
					mProfileImage);
			// Keeps only the first space-separated word, e.g. "Ana Maria Souza" shows "Ana". Any
			// failure here, such as a missing name, is caught and printed, and the header keeps
			// its previous text.
			String name = user.getString("name").split(" ")[0];
			mProfileName.setText(name);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Linear search for the first item with the given id. The position is reduced by one when the
	 * list has header views, e.g. a match at adapter position 3 checks row 2. When no item
	 * matches, neither the check nor mLastCheckedId changes.
	 */
	public final void setItemCheckedById(int id) {
		DrawerAdapter adapter = (DrawerAdapter) mMenu.getAdapter();
		int size = adapter.getCount();		
		for(int pos = 0; pos < size; ++pos) {
			DrawerItem item = adapter.getItem(pos);
			if(item.getItemId() == id){
				if(mMenu.getHeaderViewsCount() > 0) --pos;
				mMenu.setItemChecked(pos, true);
				mLastCheckedId = item.getItemId();
				break;
			}
		}
	}
	
	/**
	 * The third argument marks an entry as checkable; logout is not, so clicking it restores the
	 * previous highlight instead of selecting itself.
	 */
	private List<DrawerItem> getDrawerItems() {
		List<DrawerItem> list = new ArrayList<DrawerItem>();
		list.add(new DrawerItem(getString(R.string.menu_friends), R.id.friends_fragment, true));
		list.add(new DrawerItem(getString(R.string.menu_nearby), R.id.nearby_fragment, true));
		list.add(new DrawerItem(getString(R.string.menu_favorites), R.id.favorites_menu, true));
		list.add(new DrawerItem(getString(R.string.menu_about), R.id.about_menu, true));
		list.add(new DrawerItem(getString(R.string.menu_logout), R.id.logout_menu, false));
		
		return list;
	}

	/**
	 * Clears local state first (stored notifications and cached friends), then ends the Facebook
	 * and Parse sessions, then opens the login screen and finishes this activity so Back cannot
	 * return to the menu.
	 */
	private void logout() {
		try {
			TableUtils.clearTable(DatabaseManager.getHelper()
					.getConnectionSource(), Notification.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		CacheUtil.clearFriends();
		
		LoginManager.getInstance().logOut();
		
		ParseUser.logOut();		
		startActivity(new Intent(getActivity(), LoginActivity.class));
		getActivity().finish();
	}
	
	private void replaceOnParent(Fragment fragment) {
		// Assumes the hosting activity is MenuActivity; any other host makes this cast throw
		// ClassCastException.
		MenuActivity parent = (MenuActivity) getActivity();
		parent.replace(fragment);
	}

	private View.OnClickListener onProfileClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clears the list highlight and colours the profile label instead, recording the
			// profile layout id so a later non-checkable click restores this state.
			mMenu.setItemChecked(mMenu.getCheckedItemPosition(), false);
			mLabelMyProfile.setTextColor(getResources().getColor(R.color.selected_item));
			mLastCheckedId = R.id.linearLayout_profile;
			ProfileFragment fragment = ProfileFragment.newInstance(
					ParseUser.getCurrentUser().getObjectId(), true);
			replaceOnParent(fragment);
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
		DrawerAdapter adapter = (DrawerAdapter) parent.getAdapter();
		DrawerItem item = adapter.getItem(position);
		
		// The profile label is reset first and coloured again below only when the profile was the
		// last selection.
		mLabelMyProfile.setTextColor(getResources().getColor(R.color.unselected_item));
		
		// A non-checkable click must not move the highlight, so the previous selection (a list row
		// or the profile label) is restored; checkable clicks become the new selection.
		if(!item.isCheckable()) {
			if(mLastCheckedId == R.id.linearLayout_profile) {
				mMenu.setItemChecked(mMenu.getCheckedItemPosition(), false);
				mLabelMyProfile.setTextColor(getResources().getColor(R.color.selected_item));
			} else {
				setItemCheckedById(mLastCheckedId);				
			}
		} else {
			mLastCheckedId = item.getItemId();
		}
		
		// A notification row is handled and then removed from the adapter at the position that was
		// clicked.
		if(item instanceof NotificationItem) {
			notificationClick((NotificationItem) item);
			adapter.removeItem(position);
		} else {
			switch (item.getItemId()) {
			case R.id.about_menu:
				replaceOnParent(AboutFragment.newInstance());
				break;
				
			case R.id.favorites_menu:
				if (ParseUser.getCurrentUser() != null)
					replaceOnParent(FavoritesFragment.newInstance(null,
							true, ParseUser.getCurrentUser().getObjectId(),
							true));
				
				break;
				
			case R.id.friends_fragment:
				replaceOnParent(FriendsFragment.newInstance());
				break;
				
			case R.id.hopped_in:
				hopMenuHandler();
				break;
				
			case R.id.has_chat:
				chatHandler();
				break;
				
			case R.id.nearby_fragment:
				replaceOnParent(NearbyFragment.newInstance());
				break;
				
			case R.id.unavailable_to_chat:
				meetPeople();
				break;
				
			case R.id.available_to_chat:
				// The confirmation dialog is offered only while the cached hop still reports the
				// user as available to chat.
				ParseHop hop = CacheUtil.getInstance(getActivity()).getActualHop();
				if (hop.getBoolean("availableToChat"))
					disableNotifications();
				break;
				
			case R.id.logout_menu:
				logoutHandler();
				break;
				
			default:
				break;
			}
		}				
	}
	
	/**
	 * Lets the notification act on its own click, then deletes it from the local database:
	 * chatMessage and friendRequest rows are deleted together with every stored row of the same
	 * type, and any other type deletes only this row.
	 */
	private void notificationClick(NotificationItem item) {
		Notification notification = item.getNotification();
		if (notification != null) {
			notification.processClickedNotification(getActivity());
			try {
				if (!notification.getType().equals("chatMessage")
						&& !notification.getType().equals("friendRequest")) {
					DatabaseManager.getHelper().getNotificationDao()
							.delete(notification);
				} else {
					Dao<Notification, Integer> dao = DatabaseManager
							.getHelper().getNotificationDao();
					DeleteBuilder<Notification, Integer> deleteBuilder = dao
							.deleteBuilder();
					deleteBuilder.where().eq("type", notification.getType());

					deleteBuilder.delete();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Needs both a cached bar and a cached match. It clears the drawer's notifications, then opens
	 * ChatActivity with the bar and the match wrapped in a UserParcel.
	 */
	private void chatHandler() {
		ParseBar barHoped = CacheUtil.getInstance(
				getActivity()).getActualBar();
		ParseUser matchUser = CacheUtil
				.getInstance(getActivity()).getUserMatch();
		if (barHoped != null && matchUser != null) {
			DrawerAdapter adapter = (DrawerAdapter) mMenu.getAdapter();
			if(adapter != null) adapter.removeNotifications(true);

			Intent chat = new Intent(getActivity(), ChatActivity.class);
			chat.putExtra("bar", barHoped);
			chat.putExtra("userMatch", new UserParcel(
					matchUser));
			startActivity(chat);
		}
	}

	private void disableNotifications() {
		ChooseFragmentDialog dialog = ChooseFragmentDialog.newInstance(
				R.array.disable_notifications_options,
				getString(R.string.disable_notifications));

		dialog.setOnOptionClick(new ChooseFragmentDialog.OnListItemClick() {

			@Override
			public void onOptionClick(ChooseFragmentDialog caller, int option) {
				caller.dismiss();
				// Option index 0 of the dialog's option array is the one that turns availability
				// off; any other choice only dismisses.
				if (option == 0)
					setNotAvailableToChat();

			}
		});

		dialog.show(getFragmentManager(), "ChooseFragmentDialog");
	}
	
	private void meetPeople() {
        ((MenuActivity) getActivity()).closeDrawer();

        ParseBar barHoped = CacheUtil.getInstance(getActivity()).getActualBar();
        Intent meetIntent = new Intent(getActivity(), MeetPeopleActivity.class);
        meetIntent.putExtra("bar", barHoped);
        startActivity(meetIntent);
    }
	
    private void logoutHandler() {
        ChooseFragmentDialog dialog = ChooseFragmentDialog.newInstance(R.array.keep_looking, getString(R.string.logout));
        dialog.setOnOptionClick(new ChooseFragmentDialog.OnListItemClick() {

            @Override
            public void onOptionClick(ChooseFragmentDialog caller, int option) {
                caller.dismiss();
                // Only option index 0 goes on to log out; other options just close the dialog.
                if (option == 0)
                    logout();
            }
        });

        dialog.show(getFragmentManager(), "ChooseFragmentDialog");
    }
    
	private void hopMenuHandler() {
		ParseBar bar = CacheUtil.getInstance(getActivity()).getActualBar();
		// Opens the bar details only when a bar is cached; otherwise the click does nothing.
		if (bar != null)
			((MenuActivity) getActivity()).openLocalDetails(bar);
	}
    
    /**
     * With a cached hop, the flag is cleared and saved in the background, and SaveHopCallBack
     * rebuilds the menu after a successful save. Without one, the menu is rebuilt at once, which
     * removes the hop entries.
     */
    private void setNotAvailableToChat() {
        ParseHop hop = CacheUtil.getInstance(getActivity()).getActualHop();
        if (hop != null) {
            hop.put("availableToChat", false);
            hop.saveInBackground(new SaveHopCallBack());
        } else {
        	enableHopMenuIfRequired();
        }
    }
    
	/**
	 * Looks up the current user's open hop on a background thread. NETWORK_ONLY bypasses the query
	 * cache, the endedAt filter keeps only hops still open, and include("bar") fetches the bar
	 * with the hop so its location can be read without a second query.
	 */
	private class CheckHopTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {

			ParseQuery<ParseHop> query = ParseQuery.getQuery(ParseHop.class);
			query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
			query.whereEqualTo("user", ParseUser.getCurrentUser());
			query.include("bar");
			query.orderByDescending("updatedAt");
			query.whereDoesNotExist("endedAt");
			
			CacheUtil cache = CacheUtil.getInstance(getActivity());
			
			try {
				// find blocks, which is why this runs in doInBackground. A ParseException is only
				// printed, and true is still returned, so the menu is rebuilt from whatever the
				// cache already holds.
				List<ParseHop> pendedHops = query.find();

				// Newest first, so the first open hop is the current one.
				if (pendedHops.size() > 0) {
					ParseHop lastHop = pendedHops.get(0);
					cache.setActualHop(lastHop);
					cache.setCurrentHopLocation(lastHop.getBar().getLocation());
					Chat.parseChat(getActivity());

					ParseBar bar = cache.getActualBar();
					if (bar == null || !lastHop.getBar().hasSameId(bar))
						cache.setActualHop(lastHop);
				} else {
					// No open hop clears the cached hop, which makes enableHopMenuIfRequired
					// remove the bar and chat entries.
					CacheUtil.getInstance(getActivity()).setActualHop(null);
				}
			} catch (com.parse.ParseException e) {
				e.printStackTrace();				
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// The menu may have been left before the check answered; its views are gone then.
			if(result && isAdded() && !isRemoving()) enableHopMenuIfRequired();
            // Nulling the field before starting the service makes later resumes skip the task
            // branch in onResume.
            checkHopTask = null;
			runNotificationService();
		}
	}
	
	/**
	 * Rebuilds the menu only when the save succeeded and the fragment is still attached; a failed
	 * save leaves the entries as they were.
	 */
	protected class SaveHopCallBack implements SaveCallback {

		@Override
		public void done(com.parse.ParseException e) {
			if (isAdded() && !isRemoving() && e == null) {
				enableHopMenuIfRequired();
			}
		}
	}
}
