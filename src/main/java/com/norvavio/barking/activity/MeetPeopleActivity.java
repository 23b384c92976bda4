package com.norvavio.barking.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

import com.norvavio.barking.R;
import com.norvavio.barking.fragment.MeetPeopleFragment;
import com.norvavio.barking.model.parse.ParseBar;

/**
 * Looks for someone to chat with at a bar, or shows a pending invitation. Extras: "bar"
 * (ParseBar), "chatId" (String) with "matchFound" and/or "response" (boolean).
 */
public class MeetPeopleActivity extends ActionBarActivity {

	/**
	 * The broadcast ParseNotification sends for this screen.
	 */
	public static final String MEET_PEOPLE_ACTION = "com.norvavio.barking.MEET_PEOPLE_ACTION";

	/**
	 * True while the screen is showing (between onResume and onPause); ParseNotification then
	 * broadcasts invitations and responses here instead of adding drawer items.
	 */
	public static boolean isActive = false;

	private final BroadcastReceiver mMeetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MeetPeopleFragment fragment = getFragment();
			if (fragment == null) return;

			if (intent.hasExtra("INVITE_DATA")) {
				// The invitation is already cached by ParseNotification; the fragment reads it.
				fragment.setMatchChat();
			} else if (intent.hasExtra("RESPONSE_DATA")) {
				fragment.notifyMatchResponse(intent.getStringExtra("RESPONSE_DATA"));
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hop_success);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		// MeetPeopleFragment handles home by calling onBackPressed.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
			MeetPeopleFragment.Builder builder = new MeetPeopleFragment.Builder()
					.setBar((ParseBar) extras.getParcelable("bar"));
			// An accepted-chat notification carries "chatId" and "response" without "matchFound",
			// and the fragment reads "response" only for a match, so a chatId counts as a match.
			if (extras.getBoolean("matchFound") || extras.containsKey("chatId")) {
				builder.setMatchFound(extras.getString("chatId"));
			}
			if (extras.containsKey("response")) {
				builder.setResponse(extras.getBoolean("response"));
			}

			getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.frameLayout_fragmentContent, builder.build(), MeetPeopleFragment.TAG)
			.commit();
		}
	}

	private MeetPeopleFragment getFragment() {
		return (MeetPeopleFragment) getSupportFragmentManager()
				.findFragmentByTag(MeetPeopleFragment.TAG);
	}

	/**
	 * While our invitation waits for an answer, back just leaves: the answer arrives later as a
	 * notification. Otherwise back goes through the fragment's cancelChat, which rejects an
	 * invitation we received and closes the screen.
	 */
	@Override
	public void onBackPressed() {
		MeetPeopleFragment fragment = getFragment();
		if (fragment != null && fragment.isAdded() && !fragment.isWaitingMatchResponse()) {
			fragment.cancelChat();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;
		registerReceiver(mMeetReceiver, new IntentFilter(MEET_PEOPLE_ACTION));
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActive = false;
		unregisterReceiver(mMeetReceiver);
	}
}
