/*
 * Hosts the invite-friends-to-a-bar screen: onCreate sets the toolbar with an up arrow and adds
 * InviteFriendsToBarFragment once, and the up arrow closes the activity.
 */
package com.norvavio.barking.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.norvavio.barking.R;
import com.norvavio.barking.fragment.InviteFriendsToBarFragment;

/**
 * Invites friends to a bar. Extras: "bar" (ParseBar, read by the fragment itself) and "barId".
 */
public class InviteFriendsToBarActivity extends ActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hop_success);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState == null) {
			// No arguments are passed, so the fragment depends on this activity's intent still
			// carrying its extras, including after re-creation.
			getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.frameLayout_fragmentContent, new InviteFriendsToBarFragment())
			.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow finishes this activity rather than navigating to a declared
		// parent.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
