/*
 * Shows the hop-in success screen by placing a HopSuccessFragment, built from the "barName" extra,
 * into the fragment frame once the toolbar is set up.
 */
package com.norvavio.barking.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

import com.norvavio.barking.R;
import com.norvavio.barking.fragment.HopSuccessFragment;

public class HopInSuccessActivity extends ActionBarActivity {
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hop_success);
		Toolbar mToobar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(mToobar);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState){
		super.onPostCreate(savedInstanceState);
		// This runs after onCreate has inflated the layout that contains the target frame.
		replace(getIntent().getExtras().getString("barName"));
	}

	private void replace(String barName){
		getSupportFragmentManager()
		.beginTransaction()
		.replace(R.id.frameLayout_fragmentContent, HopSuccessFragment.newInstance(barName))
		.commit();
	}
}
