/*
 * Supplies the rows of a photo-source picker, each an icon beside a label. Labels come from the
 * photo_options string array, and icons come from a fixed two-entry array matched to labels by
 * index. The row count follows the string array.
 */
package com.norvavio.barking.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvavio.barking.R;

public final class PhotoPickerAdapter extends BaseAdapter {

	private static class ViewHolder {
		private ImageView mImage;
		private TextView mName;
	}

	/**
	 * Labels and icons pair by position, so the camera icon goes with entry 0 and the picture icon
	 * with entry 1.
	 */
	private final String[] mItems;
	private final int[] mImages;
	private final Context mContext;
	private ViewHolder mHolder;

	public PhotoPickerAdapter(final Context context) {
		mContext = context;
		mItems = mContext.getResources().getStringArray(R.array.photo_options);
		mImages = new int[] { R.drawable.ic_camera, R.drawable.ic_action_picture };
	}

	@Override
	public int getCount() {
		// The count comes from the string array, so mImages must have at least as many entries as
		// photo_options.
		return mItems.length;
	}

	@Override
	public String getItem(int position) {
		return mItems[position];
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, Long.MIN_VALUE.
		return Long.MIN_VALUE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.model_photo_picker, null);
			mHolder = new ViewHolder();
			mHolder.mImage = (ImageView) convertView.findViewById(R.id.imageView_photoSourceImage);
			mHolder.mName = (TextView) convertView.findViewById(R.id.textView_photoSourceName);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		// Indexes mImages with the same position as mItems, so the icon and label on a row always
		// come from the same index.
		mHolder.mImage.setImageResource(mImages[position]);
		mHolder.mName.setText(mItems[position]);

		return convertView;
	}

}
