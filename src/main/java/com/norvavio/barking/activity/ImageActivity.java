/*
 * Shows one picture full screen: onCreate inflates the layout and hands the "image" extra, a URL,
 * to the shared ImageLoader, which loads it into the full-size image view.
 */
package com.norvavio.barking.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.norvavio.barking.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows one picture full screen. Extra: "image" (String URL).
 */
public class ImageActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);

		ImageView image = (ImageView) findViewById(R.id.imageView_fullImage);
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("image"), image);
	}
}
