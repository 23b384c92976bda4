/*
 * Shows a list of reference strings as one HTML page in a WebView with its own back and close
 * buttons. The string list under the REFERENCES key is joined after a heading taken from the
 * references_title resource, and each item is followed by a line break. The result is loaded as
 * UTF-8 HTML. The back button steps through the WebView's history, and WebClient hides it whenever
 * a page finishes loading with nothing to go back to.
 */
package com.norvavio.barking.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.norvavio.barking.R;

import java.util.List;

public class WebViewTranslucentActivity extends FragmentActivity {

	/**
	 * The key's value is the string "URL", the same as WebViewActivity.URL. Here it carries a
	 * string list rather than a single address.
	 */
	public static final String REFERENCES = "URL";

	private WebView webView;
	private ImageButton mBack;
	private ImageButton mClose;
	private String mContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview_translucent);

		webView = (WebView) findViewById(R.id.webview_content);
		mClose = (ImageButton) findViewById(R.id.btn_close);
		mBack = (ImageButton) findViewById(R.id.btn_back);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		WebSettings webSetings = webView.getSettings();
		webSetings.setDefaultTextEncodingName("utf-8");
	    webSetings.setJavaScriptEnabled(true);
	    webSetings.setUserAgentString("Android");
	    webSetings.setUseWideViewPort(true);
	    
	    webView.setWebViewClient(new WebClient());
	    mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap with no history does nothing, so the close button is the only way out from
				// the first page.
				if(webView.canGoBack()){
					webView.goBack();
				}
			}
		});
	    
	    mClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	    
	    // This needs both extras and the REFERENCES key. A null list loads nothing, but an empty
	    // list still loads the heading alone.
	    if(getIntent().getExtras() != null && getIntent().getExtras().containsKey(REFERENCES)){
	    	mContent = "<h3 style='text-align:left;'>"+ getString(R.string.references_title)+ "</h3>";
	    	List<String> items = getIntent().getExtras().getStringArrayList(REFERENCES);
	    	if(items != null){
	    		for(String item : items){
		    		// For example, the items "A" and "B" give the heading followed by
		    		// "A<br>B<br>".
		    		mContent += item +"<br>";
		    	}
	    		
	    		webView.loadData(mContent, "text/html; charset=utf-8", "utf-8");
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
	
	private class WebClient extends WebViewClient{

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// This runs after each load, so the back button shows only while there is a previous
			// page. On the first page it stays INVISIBLE and keeps its space in the layout.
			mBack.setVisibility(view.canGoBack() ? View.VISIBLE : View.INVISIBLE);
			super.onPageFinished(view, url);
		}
		
	}

}
