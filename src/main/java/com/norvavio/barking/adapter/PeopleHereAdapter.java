/*
 * Lists each ParseHop's user with a picture and name, and narrows the list by a case-insensitive
 * name search. It keeps a copy of the list given at construction for searching and a working list
 * that getCount, getItem and getView read. The filter swaps in a new working list and tells the
 * list view to redraw.
 */
package com.norvavio.barking.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvavio.barking.R;
import com.norvavio.barking.model.parse.ParseHop;
import com.norvavio.barking.model.user.User;
import com.norvavio.barking.utils.GeneralUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 
 * Adapter to show people that are Barking Now
 *
 */
public class PeopleHereAdapter extends ArrayAdapter<ParseHop> implements Filterable {

	private static class ViewHolder {
		private ImageView userImage;
		private TextView userName;
	}

	private Context mContext;
	private List<ParseHop> mOriginalData;
	/**
	 * Starts as the caller's list, which is also handed to ArrayAdapter, but the overrides read
	 * this field, so after filtering the rows come from whichever list the filter last published.
	 */
	private List<ParseHop> mWorkData;
	private ViewHolder mHolder;
	private PeopleFilter mFilter;

	public PeopleHereAdapter(Context context, List<ParseHop> objects) {
		super(context, R.layout.model_people_here, objects);
		mContext = context;
		mFilter = new PeopleFilter(context);
		// A copy taken once, so hops the caller adds to its list later are shown until the first
		// filter pass but are never searched.
		mOriginalData = new ArrayList<ParseHop>(objects);
		mWorkData = objects;
	}

	@Override
	public int getCount() {
		return mWorkData.size();
	}

	@Override
	public ParseHop getItem(int position) {
		return mWorkData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.model_people_here, null);
			mHolder = new ViewHolder();
			mHolder.userImage = (ImageView) convertView.findViewById(R.id.imageView_friendImage);
			mHolder.userName = (TextView) convertView.findViewById(R.id.textView_friendName);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		ParseHop hop = getItem(position);

		ParseUser user = hop.getUser();

		String urlImage = User.getUserImage(user);
		// An empty or null URL shows the placeholder instead of calling the image loader.
		if (!TextUtils.isEmpty(urlImage)) {
			ImageLoader.getInstance().displayImage(urlImage, mHolder.userImage, GeneralUtil.userImageLoaderConfiguration);
		} else {
			mHolder.userImage.setImageResource(R.drawable.user_placeholder_red);
		}
		mHolder.userName.setText(user.getString("name"));

		return convertView;
	}

	@Override
	public Filter getFilter() {
		// One filter for the adapter, so a new text cancels the pass still pending for the last
		// one.
		return mFilter;
	}

	private class PeopleFilter extends Filter {

		private Locale mLocale;

		public PeopleFilter(Context context) {
			super();
			mLocale = context.getResources().getConfiguration().locale;
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults result = new FilterResults();

			// An empty query returns the copy itself, so mWorkData then points at mOriginalData.
			if (TextUtils.isEmpty(constraint)) {
				result.values = mOriginalData;
				result.count = mOriginalData.size();
			} else {
				ArrayList<ParseHop> newData = new ArrayList<ParseHop>();
				for (int i = 0; i < mOriginalData.size(); i++) {
					// Matches a substring of the lowercased name, with no accent handling: "ma"
					// finds "Maria" and "Emma".
					if (mOriginalData.get(i).getUser().getString("name").toLowerCase(mLocale).contains(constraint.toString().toLowerCase())) {
						newData.add(mOriginalData.get(i));
					}
				}

				result.values = newData;
				result.count = newData.size();
			}

			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults result) {
			// Unlike the invite adapters, an empty result is published as-is; either way the count
			// drives which notify call runs.
			mWorkData = (List<ParseHop>) result.values;
			if (result.count == 0) {
				notifyDataSetInvalidated();
			} else {
				notifyDataSetChanged();
			}
		}
	}

}
