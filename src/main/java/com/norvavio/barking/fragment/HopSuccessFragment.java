/*
 * Shows a bar name passed through newInstance and records a tracking event when its view is
 * inflated. Tapping the dismiss area finishes the whole host activity.
 */
package com.norvavio.barking.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvavio.barking.R;
import com.norvavio.barking.utils.GeneralUtil;

public class HopSuccessFragment extends Fragment implements View.OnClickListener {

	private TextView mHopName;
	private RelativeLayout mDismiss;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_hop_success, container, false);
		if (view != null) {
			mHopName = (TextView) view.findViewById(R.id.textView_hopBarName);
			mDismiss = (RelativeLayout) view.findViewById(R.id.dismiss_wrapper);

			// Tracking runs on each view creation, so a recreated view sends the event again.
			GeneralUtil.sendTrack(getActivity(), R.string.tr_success_hopin);
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Reads the name stored by newInstance; without that argument, getString returns null and
		// the TextView shows empty text.
		mHopName.setText(getArguments().getString("bar"));

		mDismiss.setOnClickListener(this);
	}

	public static HopSuccessFragment newInstance(String barName) {
		Bundle args = new Bundle();
		args.putString("bar", barName);

		HopSuccessFragment f = new HopSuccessFragment();
		f.setArguments(args);

		return f;
	}

	@Override
	public void onClick(View v) {
		// Finishes the activity rather than popping this fragment, which closes whatever screen
		// hosts it.
		getActivity().finish();
	}
}
