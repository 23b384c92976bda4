/*
 * Backs a sticky-header list of friends given as a JSON array, where each friend can be ticked for
 * a bar invite. Rows are grouped into headers by each object's "groupId", and the header text is
 * picked from that group and from whether the object has a "city". Ticked friends are kept in a
 * map keyed by each object's "id", read back by getCheckedIds. The filter searches a copy of the
 * array made at construction and swaps in the matching objects, so the map still holds ticks for
 * friends filtered out of view.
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
import com.norvavio.barking.fragment.InviteFriendsToBarFragment;
import com.norvavio.barking.utils.DebugUtil;
import com.norvavio.barking.utils.GeneralUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class InviteFriendsToBarAdapter extends BaseAdapter implements StickyListHeadersAdapter, Filterable {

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
	private JSONArray mJson;
	/**
	 * Filled in the constructor with the same JSONObject instances as the caller's array, in a
	 * separate array so filtering can replace mJson without losing anyone.
	 */
	private JSONArray mOriginalData = new JSONArray();
	private ViewHolder mHolder;
	private HeaderViewHolder mHeaderHolder;
	private InviteFriendsToBarFragment mInviteFriendsToBarFragment;
	/**
	 * A key present means ticked; unticking removes it. Keys are the "id" string of each JSON
	 * object.
	 */
	private Map<String, Boolean> mChecked = new HashMap<String, Boolean>();
	private FriendsFilter mFilter;

	/**
	 * Returns the ticked ids in HashMap order; empty when nothing is ticked.
	 */
	public String[] getCheckedIds() {
		Object[] keys = mChecked.keySet().toArray();
		String[] ids = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			ids[i] = (String) keys[i];
		}
		return ids;
	}

	public InviteFriendsToBarAdapter(Context context, JSONArray data, InviteFriendsToBarFragment inviteFriendsToBarFragment) {
		mContext = context;
		mFilter = new FriendsFilter(context);
		mJson = data;
		mInviteFriendsToBarFragment = inviteFriendsToBarFragment;
		// One try wraps the whole loop, so a JSONException at index i leaves mOriginalData holding
		// only the objects before i.
		try {
			for (int i = 0; i < data.length(); i++) {
				mOriginalData.put(data.getJSONObject(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return mJson.length();
	}

	@Override
	public JSONObject getItem(int position) {
		// Null comes back when the position has no JSONObject, so callers that dereference the
		// result need a valid position.
		JSONObject object = null;
		try {
			object = mJson.getJSONObject(position);
		} catch (JSONException e) {
			DebugUtil.log(e);
		}
		return object;
	}

	@Override
	public long getItemId(int position) {
		// Long.MIN_VALUE stands for an item whose "id" is missing or not numeric.
		long id = Long.MIN_VALUE;
		try {
			id = getItem(position).getLong("id");
		} catch (JSONException e) {
			DebugUtil.log(e);
		}
		return id;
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
			// Tapping the row flips the checkbox, which runs the listener set in the binding
			// below.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((ViewHolder) v.getTag()).userInvite.setChecked(!((ViewHolder) v.getTag()).userInvite.isChecked());
				}
			});
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		try {
			JSONObject item = getItem(position);
			// getString throws if "picture" is absent, and the catch then skips the rest of this
			// row's binding. An object value has a non-empty string form, so it also passes this
			// check.
			if (!TextUtils.isEmpty(item.getString("picture"))) {
				String urlImage;
				// "picture" comes in two shapes: a nested object whose image URL sits at
				// picture.data.url, or a plain URL string.
				if (item.get("picture").getClass() == JSONObject.class) {
					urlImage = item.getJSONObject("picture").getJSONObject("data").getString("url");
				} else {
					urlImage = item.getString("picture");
				}
				ImageLoader.getInstance().displayImage(urlImage, mHolder.userImage, GeneralUtil.userImageLoaderConfiguration);
			} else {
				mHolder.userImage.setImageResource(R.drawable.user_placeholder_red);
			}
			mHolder.userName.setText(item.getString("name"));

			final String userId = item.getString("id");
			// The listener captures this row's userId and is set before setChecked, so the sync
			// call below updates the map for the new user, not the one this recycled row showed
			// before.
			mHolder.userInvite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						mChecked.put(userId, true);
					} else {
						mChecked.remove(userId);
					}
				}
			});
			// Drives the checkbox from the map, so scrolling never moves a tick onto another
			// friend.
			mHolder.userInvite.setChecked(mChecked.containsKey(userId));
		} catch (JSONException e) {
			DebugUtil.log(e);
		}

		return convertView;
	}

	@Override
	public View getHeaderView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.model_invite_with_button_section, null);
			mHeaderHolder = new HeaderViewHolder();
			mHeaderHolder.header = (TextView) convertView.findViewById(R.id.textView_headerViewText);
			mHeaderHolder.selectAll = (Button) convertView.findViewById(R.id.button_select_all);
			// Select-all is hidden once at inflation and never shown again.
			mHeaderHolder.selectAll.setVisibility(View.GONE);
			mHeaderHolder.inviteFacebookFriends = (Button) convertView.findViewById(R.id.button_invite_facebook_friends);
			convertView.setTag(mHeaderHolder);
		} else {
			mHeaderHolder = (HeaderViewHolder) convertView.getTag();
		}

		mHeaderHolder.inviteFacebookFriends.setVisibility(View.VISIBLE);
		mHeaderHolder.inviteFacebookFriends.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mInviteFriendsToBarFragment.openFacebookDialog();
			}
		});

		// Only the header bound for position 0 keeps the Facebook-invite button; headers for later
		// positions hide it.
		if (position != 0) {
			mHeaderHolder.inviteFacebookFriends.setVisibility(View.GONE);
		}

		mHeaderHolder.header.setText(getHeaderTitle(position));

		return convertView;
	}

	/**
	 * getString throws on a missing "city", leaving city empty, but every branch that formats city
	 * also checks has("city").
	 */
	public String getHeaderTitle(int position) {
		long sectionId = getHeaderId(position);

		JSONObject user = getItem(position);
		String city = "";
		try {
			city = user.getString("city");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The chain picks the title from groupId and city. Example: groupId 1 with "city" gives
		// same_city_section formatted with that city; groupId 0 without "city" gives
		// barking_section; groupId 2 gives barking_others_section whatever the city; any other id,
		// including Long.MIN_VALUE, gives others_section.
		return sectionId == 0 && user.has("city") ? mContext.getString(R.string.barking_same_city_section, city)
				: sectionId == 1 && user.has("city") ? mContext.getString(R.string.same_city_section, city)
						: sectionId == 0 && !user.has("city") ? mContext.getString(R.string.barking_section)
								: sectionId == 1 && !user.has("city") ? mContext.getString(R.string.facebook_section)
										: sectionId == 2 ? mContext.getString(R.string.barking_others_section) : mContext.getString(R.string.others_section);
	}

	@Override
	public long getHeaderId(int position) {
		long id = Long.MIN_VALUE;

		try {
			// The library draws one header for each run of rows that share an id, so sections only
			// come out whole if the data is ordered by groupId.
			id = getItem(position).getLong("groupId");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return id;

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

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults result = new FilterResults();

			if (TextUtils.isEmpty(constraint)) {
				// An empty query hands back mOriginalData itself, so afterwards mJson and the
				// snapshot are the same array.
				result.values = mOriginalData;
				result.count = mOriginalData.length();
			} else {
				String filter = GeneralUtil.removeAccents(constraint.toString().toLowerCase(mLocale));
				JSONArray newData = new JSONArray();
				for (int i = 0; i < mOriginalData.length(); i++) {
					try {
						JSONObject user = mOriginalData.getJSONObject(i);
						String userName = GeneralUtil.removeAccents(user.getString("name").toLowerCase(mLocale));
						if (userName.contains(filter)) {
							newData.put(user);
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}

				result.values = newData;
				result.count = newData.length();
			}

			return result;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults result) {
			// Runs on the UI thread. No match swaps in an empty array and invalidates the list;
			// otherwise the matches become mJson.
			if (result.count == 0) {
				mJson = new JSONArray();
				notifyDataSetInvalidated();
			} else {
				mJson = (JSONArray) result.values;
				notifyDataSetChanged();
			}
		}
	}

}
