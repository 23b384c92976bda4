/*
 * Shows a list of ParseUser friends with photo and name, and filters them by name. The constructor
 * copies the given list as the unfiltered source and shows the given list itself until the first
 * filter result replaces mWorkData. The filter keeps users whose lowercased name contains the
 * lowercased text, and empty text restores the full copy.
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
import com.norvavio.barking.model.user.User;
import com.norvavio.barking.utils.GeneralUtil;
import com.norvavio.barking.utils.ViewHolderUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FriendsAdapter extends ArrayAdapter<ParseUser> implements Filterable {
	
	private List<ParseUser> mOriginalData;
	
	private List<ParseUser> mWorkData;
	
	private Context mContext;

	/**
	 * One filter for the adapter, so a new text cancels the pass still pending for the last one.
	 */
	private PeopleFilter mFilter;

	public FriendsAdapter(final Context context, final List<ParseUser> data) {
		super(context, R.layout.model_friends_list, data);
		this.mContext = context;
		this.mFilter = new PeopleFilter(context);
		// A copy taken once, so later changes to the passed list never reach the filter source.
		this.mOriginalData = new ArrayList<ParseUser>(data);
		this.mWorkData = data;
	}
	
	@Override
	public int getCount() {
		return this.mWorkData.size();
	}
	
	@Override
	public ParseUser getItem(int position) {
		return this.mWorkData.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Falls back to a placeholder image when the user has no image path.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = View.inflate(this.mContext, R.layout.model_friends_list, null);
		
		ImageView userImage = ViewHolderUtil.get(convertView, R.id.imageView_friendImage);
		TextView userName = ViewHolderUtil.get(convertView, R.id.textView_friendName);
		
		final ParseUser user = this.getItem(position);
		
		String userImagePath = User.getUserImage(user);
		if (!TextUtils.isEmpty(userImagePath)) {
			ImageLoader.getInstance().displayImage(userImagePath, userImage, GeneralUtil.userImageLoaderConfiguration);
		} else {
			userImage.setImageResource(R.drawable.user_placeholder_red);
		}
		userName.setText(user.getString("name"));
		
		return convertView;
	}
	
	@Override
	public Filter getFilter() {
		return this.mFilter;
	}
	
	private class PeopleFilter extends Filter {
		private Locale mLocale;
		
		public PeopleFilter(Context context) {
			// The locale is read once when the filter is created and used to lowercase names.
			this.mLocale = context.getResources().getConfiguration().locale;
		}
		
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults result = new FilterResults();
			
			if (TextUtils.isEmpty(prefix)) {
				result.values = mOriginalData;
				result.count = mOriginalData.size(); 
			} else {
				ArrayList<ParseUser> tmp = new ArrayList<ParseUser>();
				for (int i = 0; i < mOriginalData.size(); i++) {
					// Matches anywhere in the name, not only at the start; e.g. "an" keeps
					// "Diana".
					if (mOriginalData.get(i).getString("name").toLowerCase(this.mLocale).contains(prefix.toString().toLowerCase())) 
						tmp.add(mOriginalData.get(i));
				}
				
				result.values = tmp;
				result.count = tmp.size();
			}
			
			return result;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Filter delivers results on the UI thread, so the swap and notify happen there; zero
			// matches invalidate the list, otherwise it is told the data changed.
			mWorkData = (List<ParseUser>) results.values;
			if (results.count == 0)
				notifyDataSetInvalidated();
			else
				notifyDataSetChanged();
		}
	}
}
