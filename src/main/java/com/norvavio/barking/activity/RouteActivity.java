/*
 * Shows a route to a named place. The "name", "lat" and "lng" extras are passed to a RouteFragment
 * placed once the layout is ready, and the toolbar's home button finishes the activity.
 */
package com.norvavio.barking.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.norvavio.barking.R;
import com.norvavio.barking.fragment.RouteFragment;

public class RouteActivity extends ActionBarActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route);
		Toolbar mToobar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(mToobar);

		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState){
		super.onPostCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// getDouble returns 0.0 for a missing key, so an absent coordinate becomes 0 rather than
		// an error.
		replace(extras.getString("name"), extras.getDouble("lat"), extras.getDouble("lng"));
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
	
	private void replace(String name, double lat, double lng){
		RouteFragment f = RouteFragment.newInstance(name, lat, lng);
		// No tag is given, since nothing in this class looks the fragment up again.
		getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_routeFragment, f).commit();
	}
}
