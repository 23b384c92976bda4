/*
 * Shows one bar's details in a LocalDetailFragment. The fragment is built from one of two kinds of
 * launch extras: a "barId" string, or a ParseBar parcel with an "isFavorite" flag. The toolbar's
 * home button acts as up and finishes the activity. With no extras at all, nothing is placed in
 * the frame.
 */
package com.norvavio.barking.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.norvavio.barking.R;
import com.norvavio.barking.fragment.LocalDetailFragment;
import com.norvavio.barking.model.parse.ParseBar;

public class LocalDetailActivity extends ActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_detail);
		Toolbar mToobar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(mToobar);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		boolean returnValue;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				returnValue = true;
				break;
			default:
				returnValue = super.onOptionsItemSelected(item);

		}

		return returnValue;
	}	
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		if(b != null){
			// A "barId" key wins. For example, MenuActivity's deep link sends only "barId", while
			// its openLocalDetails sends "bar" without "isFavorite", so getBoolean reads that flag
			// as false.
			if(b.containsKey("barId")){
				replace(b.getString("barId"));
			}else{
				replace((ParseBar)b.getParcelable("bar"), b.getBoolean("isFavorite"));
			}
		}
	}
	
	private void replace(String barId){
		LocalDetailFragment fr = new LocalDetailFragment.Builder()
		.setBarId(barId)
		.build();
		
		replaceTarget(fr);
	}
	
	private void replace(ParseBar bar, boolean isFavorite){
		LocalDetailFragment fr = new LocalDetailFragment.Builder()
		.setBar(bar)
		.setIsFavorite(isFavorite)
		.build();
		
		replaceTarget(fr);
	}
	
	/**
	 * Both replace overloads lead into this one transaction, so the target frame and tag are the
	 * same either way.
	 */
	private void replaceTarget(LocalDetailFragment fr){
		getSupportFragmentManager()
		.beginTransaction()
		.replace(R.id.frameLayout_fragmentArea, fr, "LocalDetailFragment")
		.commit();
	}
}
