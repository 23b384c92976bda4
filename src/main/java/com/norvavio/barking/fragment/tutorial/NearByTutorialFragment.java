/*
 * Renders one tutorial page: newInstance stores the title and text in the fragment arguments, and
 * onCreateView inflates the page layout and copies both strings into its two text views.
 */
package com.norvavio.barking.fragment.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvavio.barking.R;

/**
 * One page of the nearby tutorial: a title and a text.
 */
public class NearByTutorialFragment extends Fragment {
	private static final String TITLE = "TITLE";
	private static final String TEXT = "TEXT";

	/**
	 * Keeping the strings in the arguments Bundle lets the framework restore them when it
	 * re-creates the page.
	 */
	public static Fragment newInstance(String title, String text) {
		NearByTutorialFragment fragment = new NearByTutorialFragment();
		Bundle args = new Bundle();
		args.putString(TITLE, title);
		args.putString(TEXT, text);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Requires arguments set by newInstance; a page made with the plain constructor has none,
		// and reading them would throw.
		View view = inflater.inflate(R.layout.fragment_tutorial_nearby, container, false);
		((TextView) view.findViewById(R.id.tutorial_title)).setText(getArguments().getString(TITLE));
		((TextView) view.findViewById(R.id.tutorial_text)).setText(getArguments().getString(TEXT));
		return view;
	}
}
