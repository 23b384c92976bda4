/*
 * Lists who is at a bar now: onCreate reads the "bar" extra, wires the name filter and the row
 * taps, then starts one background query for the bar's open hops. The callback drops hops without
 * a user, builds a fresh adapter, and shows either an error or empty message or the list,
 * reapplying any filter text typed meanwhile. A tap opens ProfileActivity with that hop user's
 * objectId.
 */
package com.norvavio.barking.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvavio.barking.R;
import com.norvavio.barking.adapter.PeopleHereAdapter;
import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.model.parse.ParseHop;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * The people checked in at a bar right now (its live hops), filtered by name. Extra: "bar"
 * (ParseBar). A tap opens that person's profile.
 */
public class PeopleHereActivity extends ActionBarActivity {

	/**
	 * Null until the query returns; the filter watcher and the empty-list branch depend on that.
	 */
	private ListView mList;
	private ProgressBar mLoader;
	private TextView mEmpty;
	private EditText mFilter;
	private PeopleHereAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_people_here);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mList = (ListView) findViewById(R.id.listView_peopleHere);
		mLoader = (ProgressBar) findViewById(R.id.progressBar_loader);
		mEmpty = (TextView) findViewById(R.id.textView_peopleHereEmpty);
		mFilter = (EditText) findViewById(R.id.editText_peopleHereFilter);

		mFilter.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Text typed before the query returns has no adapter yet; the callback applies it
				// once the list is built.
				if (mAdapter != null) {
					mAdapter.getFilter().filter(s);
				}
			}
		});

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list gets its adapter only in the query callback, so a row tap always finds
				// mAdapter set.
				ParseHop hop = mAdapter.getItem(position);
				Intent intent = new Intent(PeopleHereActivity.this, ProfileActivity.class);
				intent.putExtra("userId", hop.getUser().getObjectId());
				startActivity(intent);
			}
		});

		// Without a bar there is nothing to query, so the screen closes before the title or the
		// query.
		ParseBar bar = getIntent().getParcelableExtra("bar");
		if (bar == null) {
			finish();
			return;
		}
		getSupportActionBar().setTitle(bar.getName());
		findPeopleHere(bar);
	}

	/**
	 * Live hops at the bar (no endedAt), with their users, as LocalDetailFragment counts them.
	 */
	private void findPeopleHere(ParseBar bar) {
		mLoader.setVisibility(View.VISIBLE);
		mEmpty.setVisibility(View.GONE);

		ParseQuery<ParseHop> query = ParseQuery.getQuery(ParseHop.class);
		query.whereEqualTo("bar", bar);
		// An open hop has no endedAt, so only people still checked in are listed.
		query.whereDoesNotExist("endedAt");
		// Loads each hop's user in the same request, so names can be shown and filtered without
		// further fetches.
		query.include("user");
		query.findInBackground(new FindCallback<ParseHop>() {
			@Override
			public void done(List<ParseHop> hops, ParseException e) {
				// The answer can arrive after the user left; the views are then no longer touched.
				if (isFinishing()) return;
				mLoader.setVisibility(View.GONE);

				// On failure the error text takes the empty-message slot and no adapter is set.
				if (e != null) {
					e.printStackTrace();
					mEmpty.setText(R.string.people_here_error);
					mEmpty.setVisibility(View.VISIBLE);
					return;
				}

				// A hop whose user is gone cannot be shown or filtered by name.
				List<ParseHop> people = new ArrayList<ParseHop>();
				for (ParseHop hop : hops) {
					if (hop.getUser() != null) {
						people.add(hop);
					}
				}

				mAdapter = new PeopleHereAdapter(PeopleHereActivity.this, people);
				mList.setAdapter(mAdapter);
				if (people.isEmpty()) {
					mEmpty.setText(R.string.people_here_empty);
					mEmpty.setVisibility(View.VISIBLE);
				} else if (mFilter.getText().length() > 0) {
					mAdapter.getFilter().filter(mFilter.getText());
				}
			}
		});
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
