/*
 * Backs a sticky-header list of Parse users that can be ticked for an invite, with a header that
 * carries a select-all toggle and a Facebook-invite button. Ticked users live in one map keyed by
 * their "facebookId"; row checkboxes, the select-all button and getInAppCheckedIds all read or
 * write it, so a choice survives row recycling and filtering. The filter matches the query against
 * names in a copy of the list taken at construction, then swaps the visible list on the UI thread
 * and tells the list view to redraw.
 */
package com.norvavio.barking.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvavio.barking.R;
import com.norvavio.barking.fragment.InviteFriendsFragment;
import com.norvavio.barking.model.user.User;
import com.norvavio.barking.utils.GeneralUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class InviteFriendsAdapter extends BaseAdapter implements StickyListHeadersAdapter, Filterable {

	private static class ViewHolder {
		private ImageView userImage;
		private TextView userName;
		private CheckBox userInvite;
	}

	private static class HeaderViewHolder {
		private TextView header;
		private Button selectAll;
		private Button inviteFacebookFriends;
	}

	private Context mContext;
	/**
	 * mList is what the rows show and starts as the caller's own list; mOriginalList is the
	 * snapshot the filter always searches, so a narrowed mList never loses users for later
	 * searches.
	 */
	private List<ParseUser> mList, mOriginalList;
	private ViewHolder mHolder;
	private HeaderViewHolder mHeaderHolder;
	private InviteFriendsFragment mInviteFriendsFragment;
	/**
	 * Only the keys carry meaning: a key present means ticked, and unticking removes the key
	 * rather than storing false.
	 */
	private Map<String, Boolean> mSelectedUsers = new HashMap<String, Boolean>();
	private FriendsFilter mFilter;
	/**
	 * True while the header button offers "select all", so the next click adds every visible user;
	 * each click flips it, and getHeaderView picks the button's text, colour and selected state
	 * from it.
	 */
	private boolean isSelectAll = true;

	/**
	 * Copies the map's keys into an array, so it holds only the ids ticked right now, in HashMap
	 * order, and it is empty when nothing is ticked.
	 */
	public String[] getInAppCheckedIds() {
		Object[] keys = mSelectedUsers.keySet().toArray();
		String[] ids = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			ids[i] = (String) keys[i];
		}
		return ids;
	}

	public InviteFriendsAdapter(Context context, List<ParseUser> data, InviteFriendsFragment inviteFriendsFragment) {
		mContext = context;
		mFilter = new FriendsFilter(context);
		mList = data;
		mInviteFriendsFragment = inviteFriendsFragment;
		mOriginalList = new ArrayList<ParseUser>();
		// The copy is taken once, so users the caller adds to its list later are shown but never
		// found by the filter.
		mOriginalList.addAll(data);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public ParseUser getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.model_invite_friend, null);
			mHolder = new ViewHolder();
			mHolder.userImage = (ImageView) convertView.findViewById(R.id.imageView_friendImage);
			mHolder.userName = (TextView) convertView.findViewById(R.id.textView_friendName);
			mHolder.userInvite = (CheckBox) convertView.findViewById(R.id.checkBox_inviteOk);
			convertView.setTag(mHolder);
			// Tapping anywhere on the row flips the checkbox, and that flip goes through the
			// checked-change listener below, so row taps and checkbox taps update the map the same
			// way.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((ViewHolder) v.getTag()).userInvite.setChecked(!((ViewHolder) v.getTag()).userInvite.isChecked());
				}
			});
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		ParseUser user = getItem(position);
		String userId = user.getString("facebookId");

		// The placeholder goes in first so a recycled row does not keep showing the previous
		// user's picture while the new image loads.
		mHolder.userImage.setImageResource(R.drawable.user_placeholder_red);
		ImageLoader.getInstance().displayImage(User.getUserImage(user), mHolder.userImage, GeneralUtil.userImageLoaderConfiguration);
		mHolder.userName.setText(user.getString("name"));
		// The position and id ride on the checkbox as tags, so the listener reads them from the
		// view that fired rather than from variables captured at bind time.
		mHolder.userInvite.setTag(R.id.tag_position, position);
		mHolder.userInvite.setTag(R.id.tag_user_id, userId);

		// The listener is replaced before setChecked below, so the sync call fires this listener
		// with the new tags; it then puts an id already present or removes one already absent,
		// leaving the map unchanged.
		mHolder.userInvite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Object tagPosition = buttonView.getTag(R.id.tag_position);
				Object tagUserId = buttonView.getTag(R.id.tag_user_id);

				if (tagPosition != null && tagUserId != null) {
					int position = Integer.valueOf(tagPosition.toString());
					String userId = tagUserId.toString();

					getItem(position);
					if (isChecked) {
						mSelectedUsers.put(userId, true);
					} else {
						mSelectedUsers.remove(userId);
					}
				}

			}
		});
		// Drives the checkbox from the map, not from the recycled view's old state, so scrolling
		// never moves a tick onto another user.
		mHolder.userInvite.setChecked(mSelectedUsers.containsKey(userId));

		return convertView;
	}

	@Override
	public View getHeaderView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.model_invite_with_button_section, null);
			mHeaderHolder = new HeaderViewHolder();
			mHeaderHolder.header = (TextView) convertView.findViewById(R.id.textView_headerViewText);
			mHeaderHolder.selectAll = (Button) convertView.findViewById(R.id.button_select_all);
			mHeaderHolder.inviteFacebookFriends = (Button) convertView.findViewById(R.id.button_invite_facebook_friends);
			convertView.setTag(mHeaderHolder);
		} else {
			mHeaderHolder = (HeaderViewHolder) convertView.getTag();
		}

		mHeaderHolder.selectAll.setTextColor(isSelectAll ? mContext.getResources().getColor(R.color.selected_item) : mContext.getResources().getColor(R.color.no_gender_text_color));
		mHeaderHolder.selectAll.setText(isSelectAll ? mContext.getString(R.string.select_all) : mContext.getString(R.string.unselect_all));
		mHeaderHolder.selectAll.setSelected(!isSelectAll);

		// getHeaderId returns 0 for every position, so this branch always runs and both buttons
		// are always shown and wired.
		if (getHeaderId(position) == 0) {
			mHeaderHolder.selectAll.setVisibility(View.VISIBLE);
			mHeaderHolder.selectAll.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectAllFriendsInBarKing();
				}
			});
			mHeaderHolder.inviteFacebookFriends.setVisibility(View.VISIBLE);
			mHeaderHolder.inviteFacebookFriends.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mInviteFriendsFragment.openFacebookDialog();
				}
			});
		} else {
			mHeaderHolder.selectAll.setVisibility(View.GONE);
			mHeaderHolder.inviteFacebookFriends.setVisibility(View.GONE);
		}

		// Every header gets the same title, since all rows share one section.
		mHeaderHolder.header.setText(mContext.getString(R.string.friends_in_barking));

		return convertView;
	}

	/**
	 * Walks mList, the rows visible now, not the full snapshot. Example: with the filter showing 3
	 * of 10 users and isSelectAll true, only those 3 ids are added; the next click removes those 3
	 * and leaves any others ticked.
	 */
	private void selectAllFriendsInBarKing() {
		boolean isToAdd = isSelectAll;
		for (ParseUser user : mList) {
			String userId = user.getString("facebookId");
			if (isToAdd) {
				if (!mSelectedUsers.containsKey(userId)) {
					mSelectedUsers.put(userId, true);
				}

			} else {
				if (!isToAdd && mSelectedUsers.containsKey(userId)) {
					mSelectedUsers.remove(userId);
				}
			}
		}
		// Flipped after the loop, so the button now offers the opposite action;
		// notifyDataSetChanged then rebinds rows and the header to show the new ticks and button
		// text.
		isSelectAll = !isSelectAll;

		notifyDataSetChanged();
	}

	@Override
	public long getHeaderId(int position) {
		return 0;
	}

	@Override
	public Filter getFilter() {
		return mFilter;
	}

	private class FriendsFilter extends Filter {

		private Locale mLocale;

		public FriendsFilter(Context context) {
			super();
			mLocale = context.getResources().getConfiguration().locale;
		}

		/**
		 * Runs on the Filter's worker thread and only reads the snapshot. Query and each name are
		 * lowercased with the device locale and passed through GeneralUtil.removeAccents, then
		 * matched as a substring: "AN" finds "Ana" and "Johan".
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults result = new FilterResults();

			if (TextUtils.isEmpty(constraint)) {
				// An empty query hands back the snapshot itself, so mList and mOriginalList become
				// the same list object.
				result.values = mOriginalList;
				result.count = mOriginalList.size();
			} else {
				String filter = GeneralUtil.removeAccents(constraint.toString().toLowerCase(mLocale));
				ArrayList<ParseUser> newData = new ArrayList<ParseUser>();
				for (ParseUser user : mOriginalList) {
					String userName = GeneralUtil.removeAccents(user.getString("name").toLowerCase(mLocale));
					if (userName.contains(filter)) {
						newData.add(user);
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
			// Runs on the UI thread. No match gives an empty list and notifyDataSetInvalidated;
			// otherwise the result list becomes mList.
			if (result.count == 0) {
				mList = new ArrayList<ParseUser>();
				notifyDataSetInvalidated();
			} else {
				mList = (ArrayList<ParseUser>) result.values;
				notifyDataSetChanged();
			}
		}
	}

}
