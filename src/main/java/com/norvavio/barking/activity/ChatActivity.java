package com.norvavio.barking.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.norvavio.barking.R;
import com.norvavio.barking.fragment.ChatFragment;
import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.model.user.UserParcel;
import com.parse.ParseUser;

/**
 * One-to-one chat with the matched user. Extras: "bar" (ParseBar), "userMatch" (UserParcel) and
 * "accepted" (boolean, only put when true).
 */
public class ChatActivity extends ActionBarActivity {

	/**
	 * The broadcast ParseNotification sends for the chat screen.
	 */
	public static final String CHAT_ACTION = "com.norvavio.barking.CHAT_ACTION";

	/**
	 * True while the chat screen is showing (between onResume and onPause). ParseNotification
	 * reads it: while true, the chat pushes come here as broadcasts instead of drawer items.
	 */
	public static boolean isActive = false;

	private ParseUser mMatch;

	private final BroadcastReceiver mChatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ChatFragment chat = (ChatFragment) getSupportFragmentManager()
					.findFragmentByTag(ChatFragment.TAG);

			if (intent.hasExtra("CANCELED_DATA")) {
				// ParseNotification has already cancelled the chat locally; the screen closes.
				Toast.makeText(ChatActivity.this, R.string.ALERT_CHAT_CANCELLED, Toast.LENGTH_LONG).show();
				finish();
			} else if (chat != null && intent.hasExtra("MESSAGE_DATA")) {
				chat.notifyNewMessage(intent.getStringExtra("MESSAGE_DATA"));
			} else if (chat != null && intent.hasExtra("EXITED_DATA")) {
				chat.notifyChatExited();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hop_success);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// A restored ChatFragment calls prepareActionBarToChat before the toolbar exists.
		showMatchTitle();

		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
			ChatFragment.Builder builder = new ChatFragment.Builder()
					.setBar((ParseBar) extras.getParcelable("bar"))
					.setUserMatch((UserParcel) extras.getParcelable("userMatch"));
			if (extras.getBoolean("accepted")) {
				builder.setAccepted();
			}

			getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.frameLayout_fragmentContent, builder.build(), ChatFragment.TAG)
			.commit();
		}
	}

	/**
	 * Shows the match's name as the toolbar title.
	 */
	public void prepareActionBarToChat(ParseUser match) {
		mMatch = match;
		showMatchTitle();
	}

	private void showMatchTitle() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && mMatch != null) {
			actionBar.setTitle(mMatch.getString("name"));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;
		registerReceiver(mChatReceiver, new IntentFilter(CHAT_ACTION));
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActive = false;
		unregisterReceiver(mChatReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
