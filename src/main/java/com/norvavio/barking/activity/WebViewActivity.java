/*
 * Shows web content in a full-screen WebView. HTML passed under CONTENT is loaded directly;
 * otherwise the URL extra is loaded. An optional TITLE extra sets the window title. Links stay
 * inside the view, JavaScript is on, and the up button acts like back.
 */
package com.norvavio.barking.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norvavio.barking.R;

public class WebViewActivity extends FragmentActivity {

	public static final String URL = "URL";
	public static final String CONTENT = "CONTENT";
	public static final String TITLE = "TITLE";
	
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		webView = (WebView) findViewById(R.id.webview_content);

		if(getIntent().getExtras() != null && getIntent().getExtras().containsKey(TITLE)){
			setTitle(getIntent().getExtras().getString(TITLE));
		}

		// getActionBar returns null when the theme has no action bar, so the up arrow is enabled
		// only when one exists.
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());

		WebSettings webSetings = webView.getSettings();
		webSetings.setDefaultTextEncodingName("utf-8");
		webSetings.setJavaScriptEnabled(true);

		if (getIntent().getExtras() != null) {
			// CONTENT wins over URL when both are present. With no extras at all, nothing is
			// loaded.
			if (getIntent().getExtras().containsKey(CONTENT)) {
				String content = getIntent().getExtras().getString(CONTENT);
				webView.loadDataWithBaseURL("", content, "text/html","utf-8","");
			} else {
				webView.loadUrl(getIntent().getExtras().getString(URL));
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag;
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			flag = true;
		} else {
			flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}

}
