package com.norvavio.barking.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.norvavio.barking.R;
import com.norvavio.barking.fragment.ProfileEditFragment;

/**
 * Edits the own profile. Extra: "objectId" (String). The fragment's camera and gallery results
 * reach it through the default onActivityResult.
 */
public class ProfileEditActivity extends ActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hop_success);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// ProfileEditFragment retains itself, so it is added only once.
		if (savedInstanceState == null) {
			getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.frameLayout_fragmentContent,
					ProfileEditFragment.newInstance(getIntent().getStringExtra("objectId")))
			.commit();
		}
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
