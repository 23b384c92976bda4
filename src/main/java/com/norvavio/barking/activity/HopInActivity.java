/*
 * Shows the hop-in screen. The activity reads a user parcel and a bar from its launch extras and
 * places a HopInFragment in the content frame. The fragment is added only when the extras hold a
 * user parcel whose wrapped ParseUser is non-null, and otherwise the frame stays empty. Activity
 * results with request code 876 go to ParseFacebookUtils, and all others go to the default
 * handling.
 */
package com.norvavio.barking.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

import com.norvavio.barking.R;
import com.norvavio.barking.fragment.HopInFragment;
import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.model.user.UserParcel;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

public class HopInActivity extends ActionBarActivity {
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hop_in);
		Toolbar mToobar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(mToobar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState){
		super.onPostCreate(savedInstanceState);
		
		// This runs in onPostCreate, after onCreate has inflated the layout that holds
		// frameLayout_content.
		Bundle params = getIntent().getExtras();
		if(params != null){
			UserParcel mUser = params.getParcelable("user");
			ParseBar bar = params.getParcelable("bar");
			if(mUser != null && mUser.getUser() != null ){
				// The bar is not checked, so it may be null. The redirect flag is false when the
				// extra is absent.
				replace(mUser.getUser(), bar, getIntent().getExtras().getBoolean(MenuActivity.REDIRECT_TO_DETAILS, false));
			}
		}
	}

	private void replace(ParseUser user, ParseBar bar, boolean needRedirect){
		getSupportFragmentManager()
		.beginTransaction()
		.replace(R.id.frameLayout_content, HopInFragment.newInstance(user, bar, needRedirect), "hopInFragment")
		.commit();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 876){
			ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
		}else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
