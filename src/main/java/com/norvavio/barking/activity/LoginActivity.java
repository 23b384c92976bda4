package com.norvavio.barking.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.norvavio.barking.R;
import com.norvavio.barking.fragment.LoginFragment;
import com.parse.ParseFacebookUtils;

/**
 * Launcher: hosts the login screen. The Facebook login that LoginFragment starts is bound to this
 * activity, so its result must be handed to ParseFacebookUtils here.
 */
public class LoginActivity extends ActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// After a re-creation the fragment manager restores the fragment by itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.frameLayout_fragmentContent, new LoginFragment())
			.commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
	}
}
