/*
 * Builds its whole view in code: a centred, padded text view with the generic Play services
 * message, with no layout file or arguments.
 */
package com.norvavio.barking.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvavio.barking.R;

/**
 * Shown in place of the nearby screen when Google Play services are not available.
 */
public class PlayServicesErrorFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView message = new TextView(getActivity());
		// Converts 16 dp to pixels, for example density 2.0 gives 32 px on every side.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		message.setPadding(padding, padding, padding, padding);
		message.setGravity(Gravity.CENTER);
		message.setText(R.string.play_services_generic);
		return message;
	}
}
