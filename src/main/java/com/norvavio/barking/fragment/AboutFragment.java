/*
 * A screen of buttons and a link that all route through one click handler, which picks an action
 * by view id. The actions are to rate the app in the store app (with a web fallback), to open
 * terms, privacy, the site or license text in WebViewActivity, or to pick a contact type from a
 * dialog and hand a prefilled email to a chooser. onCreateView looks up the views into fields and
 * onViewCreated attaches the listener to them, so the lookup must run first.
 */
package com.norvavio.barking.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.norvavio.barking.R;
import com.norvavio.barking.activity.WebViewActivity;
import com.norvavio.barking.dialog.ChooseFragmentDialog;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class AboutFragment extends Fragment implements View.OnClickListener {

	private Button mRate;
	private Button mTerms;
	private Button mLegal;
	private Button mPrivacy;
	private Button mContact;
	private TextView mSite;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The options menu is enabled, but onCreateOptionsMenu only calls super, so this fragment
		// adds no items of its own.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_about, container, false);

		// The fields are filled only inside this check, and onViewCreated reads them without a
		// null test.
		if (view != null) {
			this.mRate = (Button) view.findViewById(R.id.about_rate);
			this.mTerms = (Button) view.findViewById(R.id.about_terms);
			this.mLegal = (Button) view.findViewById(R.id.about_legal);
			this.mPrivacy = (Button) view.findViewById(R.id.about_privacy);
			this.mContact = (Button) view.findViewById(R.id.about_contact_type);
			this.mSite = (TextView) view.findViewById(R.id.about_link);
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The fragment itself is the listener for all six views, and onClick tells them apart by
		// id.
		this.mRate.setOnClickListener(this);
		this.mTerms.setOnClickListener(this);
		this.mLegal.setOnClickListener(this);
		this.mPrivacy.setOnClickListener(this);
		this.mContact.setOnClickListener(this);
		this.mSite.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// A view id without a case falls through the switch and does nothing.
		switch (v.getId()) {
			case R.id.about_rate:
				rateThisApp();
				break;
			case R.id.about_terms:
				openWebViewWith("http://www.venueapp.example/terms", getString(R.string.about_terms), null);
				break;
			case R.id.about_legal:
				getLegalInformation();
				break;
			case R.id.about_privacy:
				openWebViewWith("http://www.venueapp.example/privacy", getString(R.string.about_privacy), null);
				break;
			case R.id.about_contact_type:
				onContactType();
				break;
			case R.id.about_link:
				openWebViewWith("http://www.venueapp.example/", getString(R.string.app_name), null);
				break;
		}
	}

	private void getLegalInformation() {
		// Google Play services returns the license text, or null when it has none to give; null
		// leads to a short toast instead of the viewer.
		String licenses = GooglePlayServicesUtil
				.getOpenSourceSoftwareLicenseInfo(getActivity());

		if (licenses != null) {
			// The URL is passed as null because openWebViewWith sends the content instead whenever
			// content is non-null.
			openWebViewWith(null, getString(R.string.about_legal), licenses);
		} else {
			Toast.makeText(getActivity(),
					getString(R.string.play_services_generic),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void rateThisApp() {
		// The market scheme is handled by an installed store app; if nothing can handle it,
		// ActivityNotFoundException switches to the web page for the same package id.
		Uri uri = Uri.parse("market://details?id="
				+ getActivity().getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			// Open on web
			String host = "http://play.google.com/store/apps/details?id=";

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(host + getActivity().getPackageName()));

			startActivity(i);
		}
	}

	/**
	 * TITLE is always sent, together with exactly one of CONTENT or URL, and CONTENT takes
	 * precedence. For example, the legal button sends TITLE and CONTENT, while the terms button
	 * sends TITLE and URL.
	 */
	private void openWebViewWith(String url, String title, String content) {
		Intent intent = new Intent(getActivity(), WebViewActivity.class);
		intent.putExtra("TITLE", title);

		if (content != null) {
			intent.putExtra("CONTENT", content);
		} else {
			intent.putExtra("URL", url);
		}

		startActivity(intent);
	}

	private void onContactType() {
		// The dialog lists the contact_options array, and the listener maps the tapped index to an
		// address.
		ChooseFragmentDialog dialog = ChooseFragmentDialog.newInstance(
				R.array.contact_options, getString(R.string.contact_subject));
		dialog.setOnOptionClick(new ChooseFragmentDialog.OnListItemClick() {

			@Override
			public void onOptionClick(ChooseFragmentDialog caller, int option) {
				// The same array is read again so that the tapped label becomes the email subject.
				String[] types = getResources().getStringArray(
						R.array.contact_options);

				String email = "";
				if (option == 0) {
					//Support
					email = "support@venueapp.example";
				} else if (option == 1) {
					//Suggestion
					email = "suggestions@venueapp.example";
				} else if(option == 2) {
					//Contact
					email = "contact@venueapp.example";
				}

				// Any index outside 0 to 2 leaves the address empty, so no mail is composed, but
				// the dialog is still dismissed below.
				if (!email.isEmpty()) {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					// The message/rfc822 type limits the targets to apps that handle email.
					emailIntent.setType("message/rfc822");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, types[option]);

					// createChooser lets the user pick the mail app, titled with the send_email
					// string.
					startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
				}

				caller.dismiss();
			}
			
		});

		dialog.show(getFragmentManager(), "ChooseFragmentDialog");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Takes no arguments; the fragment needs no Bundle.
	 */
	public static AboutFragment newInstance() {
		return new AboutFragment();
	}

}
