/*
 * Feeds a navigation drawer list from a shared list of DrawerItem rows, optionally followed by a
 * notification section: a header item that enableNotificationSection appends, with every item
 * after the last header shown as a notification. addNotifications drops the old notifications and
 * groups chat messages and friend requests into single counted items. It also refreshes
 * mItemsAuxiliar, a copy of the full list. Clicking the header toggles between the full list and a
 * view trimmed to the header and its notifications, and closing restores the full list from that
 * copy. The header's refresh button spins an animation and calls the refresh listener, and running
 * blocks repeat clicks until the spin ends or stopSectionRequest is called.
 */
package com.norvavio.barking.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvavio.barking.R;
import com.norvavio.barking.database.DatabaseManager;
import com.norvavio.barking.model.menu.DrawerItem;
import com.norvavio.barking.model.menu.NotificationItem;
import com.norvavio.barking.model.user.User;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrawerAdapter extends BaseAdapter implements View.OnClickListener {
	
	public static final short VIEW_TYPE_ROW = 0;
	
	public static final short VIEW_TYPE_SECTION = 1;
	
	public static final short VIEW_TYPE_NOTIFICATION = 2;
	
	/**
	 * Kept so stopSectionRequest can cancel the refresh spin that onClick starts.
	 */
	private Animation anim = null;

	private final Context mContext;
	
	/**
	 * The caller's list, stored by reference, so every add or remove here changes the caller's
	 * list too.
	 */
	private final List<DrawerItem> mItems;
	
	/**
	 * Snapshot of the full list taken when notifications open; closeNotifications copies it back
	 * into mItems.
	 */
	private List<DrawerItem> mItemsAuxiliar;
	
	/**
	 * Set true when the refresh animation starts and false when it ends or is stopped; while true,
	 * refresh clicks are ignored.
	 */
	private boolean running = false;
	
	/**
	 * Holder for the view being bound in the current getView call only.
	 */
	private ViewHolder mHolder;
	
	/**
	 * Set by enableNotificationSection; it switches getItemViewType and getViewTypeCount from one
	 * view type to three.
	 */
	private boolean hasSection = false;
	
	private boolean notificationsOpened;
	
	private OnRefreshListener mRefreshListener;
	
	private OnNotificationChangeListener mNotificationListener;
	
	public DrawerAdapter(final Context context, final List<DrawerItem> list) {
		this.mItems = list;
		this.mContext = context;
		this.notificationsOpened = false;
		this.mItemsAuxiliar = new ArrayList<DrawerItem>();
	}
	
	public boolean isNotificationOpened() {
		return this.notificationsOpened;
	}
	
	private void notifySectionClicked() {
		if (!this.notificationsOpened)
			this.openNotifications();
		else
			this.closeNotifications();
	}
	
	/**
	 * With justMessageType true, only "chatMessage" items go, and each is first deleted from the
	 * notification table; one whose delete throws SQLException stays in the list. With false,
	 * every notification item goes and the database is not touched. Items are gathered before
	 * removal because removing from mItems inside the for-each would throw
	 * ConcurrentModificationException.
	 */
	public void removeNotifications(final boolean justMessageType) {
		final List<DrawerItem> toRemove = new ArrayList<DrawerItem>();
		for (final DrawerItem item : this.mItems) {
			if (item instanceof NotificationItem) {
				NotificationItem notification = (NotificationItem) item;
				if (justMessageType && notification.getNotification().getType().equals("chatMessage")) {
					try {
						DatabaseManager.getHelper().getNotificationDao().delete(notification.getNotification());
						toRemove.add(item);
					} catch (final SQLException e) {
						e.printStackTrace();
					}
				} else if (!justMessageType) {
					toRemove.add(item);
				}
			}
		}
		if (toRemove.size() > 0) {
			this.mItems.removeAll(toRemove);
		}
		this.notifyDataSetChanged();
	}
	
	/**
	 * Saves the whole list, then drops the head item until the header sits at index 0; e.g. rows
	 * A, B, header, N1 become header, N1 after two removals. With no header, getSectionPosition
	 * returns -1 and nothing is dropped.
	 */
	private void openNotifications() {
		this.mItemsAuxiliar = new ArrayList<DrawerItem>();
		this.mItemsAuxiliar.addAll(this.mItems);
		// keep only the section header and the notifications below it
		while (this.getSectionPosition() > 0) {
			this.mItems.remove(0);
		}
		this.notificationsOpened = true;
		this.notifyDataSetChanged();
	}
	
	/**
	 * Rebuilds the snapshot's notifications from mItems, so notifications added while the section
	 * was open survive closing; x-- keeps the index on the element that slid into the removed
	 * slot.
	 */
	private void replaceNotifications() {
		for (int x = 0; x < this.mItemsAuxiliar.size(); x++) {
			if (this.mItemsAuxiliar.get(x) instanceof NotificationItem) {
				this.mItemsAuxiliar.remove(x);
				x--;
			}
		}
		for (final DrawerItem item : this.mItems) {
			if (item instanceof NotificationItem) {
				this.mItemsAuxiliar.add(item);
			}
		}
	}
	
	/**
	 * Merges the current notifications into the snapshot before restoring it; the listener comes
	 * from enableNotificationSection, the only place a header is created, and only a header click
	 * reaches here.
	 */
	private void closeNotifications() {
		this.replaceNotifications();
		this.mItems.clear();
		this.mItems.addAll(this.mItemsAuxiliar);
		this.notificationsOpened = false;
		this.notifyDataSetChanged();
		this.mNotificationListener.onNotificationClose();
	}
	
	/**
	 * Clears the guard so the next refresh click goes through, and cancels the spin if one was
	 * loaded.
	 */
	public void stopSectionRequest() {
		this.running = false;
		
		if (this.hasSection && this.anim != null) {
			this.anim.cancel();
		}
	}
	
	/**
	 * A negative oldPos, as getChatIndex and getHopIndex return when nothing matches, inserts at
	 * the top; otherwise the item overwrites that slot.
	 */
	public void addOrReplace(final int oldPos, final DrawerItem item) {
		if (oldPos >= 0) {
			this.replace(oldPos, item);
		} else {
			this.addItem(0, item);
		}
	}
	
	public void replace(final int pos, final DrawerItem item) {
		this.mItems.remove(pos);
		this.mItems.add(pos, item);
		
		this.notifyDataSetChanged();
	}
	
	public void addItem(final int pos, final DrawerItem item) {
		this.mItems.add(pos, item);
		
		this.notifyDataSetChanged();
	}
	
	public void removeItem(final int pos) {
		if (pos >= 0) {
			this.mItems.remove(pos);
			
			this.notifyDataSetChanged();
		}
	}
	
	/**
	 * Appends the header at the current end, so notifications appended later land below it and get
	 * the notification view type.
	 */
	public void enableNotificationSection(final OnRefreshListener rListener, final OnNotificationChangeListener nListener) {
		this.mRefreshListener = rListener;
		this.mNotificationListener = nListener;
		this.mItems.add(new DrawerSectionItem());
		this.hasSection = true;
		
		this.notifyDataSetChanged();
	}
	
	/**
	 * Replaces all notifications: old ones are removed, accepted friend requests are set aside so
	 * grouping skips them, chat messages and friend requests are each collapsed, then the grouped
	 * list and the held requests are appended in that order. The snapshot is updated so a later
	 * close keeps them. The passed list is modified. An exception during grouping is only printed,
	 * and whatever grouping was done is still added.
	 */
	public void addNotifications(final List<NotificationItem> notifications) {
		this.removeNotifications(false);
		final List<NotificationItem> hold = this.getFriendsRequestYes(notifications);
		notifications.removeAll(hold);
		try {
			this.amalgamateNotificationByType(notifications, "chatMessage", R.plurals.notification_message, R.string.notification_message, true);
			this.amalgamateNotificationByType(notifications, "friendRequest", R.plurals.notification_friend_request, R.string.notification_friend_request, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.mItems.addAll(notifications);
		this.mItems.addAll(hold);
		this.replaceNotifications();
		this.notifyDataSetChanged();
	}
	
	// friend requests that were already accepted are kept apart from the grouping
	private List<NotificationItem> getFriendsRequestYes(final List<NotificationItem> notifications) {
		final List<NotificationItem> hold = new ArrayList<NotificationItem>();
		for (final NotificationItem notify : notifications) {
			if (notify.getNotification().getType().equals("friendRequest")) {
				try {
					// Data that is not valid JSON or lacks the flag is printed and the item stays
					// in the list to be grouped.
					final JSONObject json = new JSONObject(notify.getNotification().getData());
					if (json.getBoolean("friendRequestAccepted")) {
						hold.add(notify);
					}
				} catch (final JSONException e) { e.printStackTrace(); }
			}
		}
		return hold;
	}
	
	// collapses all notifications of the given type into a single item with a counter
	private void amalgamateNotificationByType(final List<NotificationItem> notifications, final String type, final int quantityString, final int singularString, final boolean userName) throws JSONException {
		NotificationItem keep = null;
		int count = 0;
		// Keeps the first item of the type and removes the rest while counting all of them; e.g.
		// three chat messages leave one item and count 3.
		for (final Iterator<NotificationItem> iterator = notifications.iterator(); iterator.hasNext();) {
			final NotificationItem current = iterator.next();
			if (current.getNotification().getType().equals(type)) {
				count++;
				if (keep == null) {
					keep = current;
				} else {
					iterator.remove();
				}
			}
		}
		if (count > 0) {
			boolean messageExists = false;
			// Any NotificationItem already in mItems marks messageExists; one of the same type
			// gets the new count added and its label rebuilt, singular when its counter is at most
			// 1, and the kept item is removed from the incoming list.
			for (final DrawerItem item : this.mItems) {
				if (item instanceof NotificationItem) {
					NotificationItem notification = (NotificationItem) item;
					if (notification.getNotification().getType().equals(type)) {
						final String label = this.getLabelForType(notification, type);
						notification.sumCount(count);
						if (notification.getAuxCounter() <= 1) {
							notification.setItemName(String.format(this.mContext.getString(singularString), label));
						} else {
							final String quantity = this.mContext.getResources().getQuantityString(quantityString, notification.getAuxCounter(), notification.getAuxCounter());
							if (userName) {
								notification.setItemName(label+ " " +quantity);
							} else {
								notification.setItemName(quantity);
							}
							notifications.remove(keep);
						}
						notifications.remove(keep);
					}
					messageExists = true;
				}
			}
			
			// With no notification already in mItems and more than one found, the kept item takes
			// the count and a plural label; for chat messages it is the sender label plus the
			// quantity text, for friend requests the quantity text alone. A single item keeps its
			// own name.
			if (!messageExists && count > 1) {
				String quantity = this.mContext.getResources().getQuantityString(quantityString, count, count);
				try {
					keep.sumCount(count);
					if (userName) {
						keep.setItemName(this.getLabelForType(keep, type) + " " + quantity);
					} else {
						keep.setItemName(quantity);
					}
				} catch (final JSONException e) { e.printStackTrace(); }
			}
		}
	}
	
	/**
	 * Reads the label from the notification's JSON data: "from" for chat messages, the first
	 * "loc-args" entry under "alert" for friend requests, otherwise empty; a missing "from" or
	 * "alert" key throws JSONException to the caller.
	 */
	private String getLabelForType(final NotificationItem notification, final String type) throws JSONException {
		String label = "";
		final JSONObject rawData = new JSONObject(notification.getNotification().getData());
		if (type.equals("chatMessage")) {
			label = rawData.getString("from");
		} else if (type.equals("friendRequest") && rawData.getJSONObject("alert").has("loc-args")) {
			final JSONArray contents = rawData.getJSONObject("alert").getJSONArray("loc-args");
			if (contents.length() > 0) {
				label = contents.getString(0);
			}
		}
		return label;
	}

	@Override
	public int getCount() {
		return this.mItems.size();
	}
	
	/**
	 * Classifies through getItemViewType, so VIEW_TYPE_NOTIFICATION counts every item after the
	 * header; each position rescans the list for the header.
	 */
	public int getCountByType(final int type) {
		int count = 0;
		for (int x = 0; x < this.mItems.size(); x++) {
			if (this.getItemViewType(x) == type) count++;
		}
		return count;
	}

	@Override
	public DrawerItem getItem(final int position) {
		return this.mItems.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}
	
	/**
	 * Scans from the end, so the last header is the section; -1 when there is none.
	 */
	public int getSectionPosition() {
		int section = -1;
		for (int x = this.mItems.size() -1; x >= 0; x--) {
			if (this.mItems.get(x) instanceof DrawerSectionItem) {
				section = x;
				break;
			}
		}
		return section;
	}
	
	@Override
	public int getItemViewType(final int position) {
		// With a header at 3, positions 0 to 2 are rows, 3 is the section and 4 onward are
		// notifications; without a section every position is a row.
		int type = DrawerAdapter.VIEW_TYPE_ROW;
		if (this.hasSection) {
			final int section = this.getSectionPosition();
			if (section == position) type = DrawerAdapter.VIEW_TYPE_SECTION;
			else if (position > section) type = DrawerAdapter.VIEW_TYPE_NOTIFICATION;
		}
		return type;
	}
	
	@Override
	public int getViewTypeCount() {
		// Must cover every value getItemViewType can return: only ROW without a section, all three
		// with one.
		return !this.hasSection ? 1 : 3;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Holders are built only when a view is inflated; recycled views reuse the tagged holder.
		// The section's click handler is attached once, at inflation.
		if (convertView == null) {
			convertView = this.getConvertViewForViewType(this.getItemViewType(position), parent);
			
			this.mHolder = new ViewHolder();
			this.mHolder.matchImage = (ImageView) convertView.findViewById(R.id.imageView_match);
			this.mHolder.name = (TextView) convertView.findViewById(R.id.textView_itemName);
			this.mHolder.count = (TextView) convertView.findViewById(R.id.textView_itemCount);
			this.mHolder.image = (ImageView) convertView.findViewById(R.id.imageView_notificationIcon);
			this.mHolder.refresh = (ImageButton) convertView.findViewById(R.id.button_refreshItems);
			
			if (this.getItemViewType(position) == DrawerAdapter.VIEW_TYPE_ROW) {
				this.resetHolder(this.mHolder, convertView, position);
			} else if (this.getItemViewType(position) == DrawerAdapter.VIEW_TYPE_SECTION) {
				this.mHolder.sectionContainer = (RelativeLayout) convertView.findViewById(R.id.relativeLayout_section);
				this.mHolder.sectionContainer.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						notifySectionClicked();
					}
				});
			}
			
			convertView.setTag(this.mHolder);
		} else {
			this.mHolder = (ViewHolder) convertView.getTag();
			
			// Row views are reset on reuse because each row's status icon and match image differ.
			if (this.getItemViewType(position) == DrawerAdapter.VIEW_TYPE_ROW) {
				this.resetHolder(this.mHolder, convertView, position);
			}
		}
		
		this.setView(this.getItem(position), this.mHolder);
		
		return convertView;
	}
	
	/**
	 * Index of the first row whose id is one of the three chat states, or -1 when none is found.
	 */
	public int getChatIndex() {
		for(int i = 0; i < this.getCount(); i++) {
			if(this.getItem(i).getItemId()==R.id.available_to_chat || this.getItem(i).getItemId()==R.id.unavailable_to_chat || this.getItem(i).getItemId()==R.id.has_chat)
				return i;
		}
		return -1;
	}
	
	public int getHopIndex() {
		for(int i = 0; i < this.getCount(); i++) {
			if(this.getItem(i).getItemId()==R.id.hopped_in)
				return i;
		}
		return -1;
	}
	

	/**
	 * The online icon is looked up by id on each call because the holder does not keep it. The
	 * match image shows only for has_chat, and its picture loads only when a chat user is set.
	 */
	private void resetHolder(final ViewHolder holder, final View convertView, final int position) {
		holder.matchImage.setVisibility(View.GONE);
		ImageView mOnline = (ImageView) convertView.findViewById(R.id.imageView_online);
		if(this.getItem(position).getItemId()==R.id.available_to_chat) {
			mOnline.setVisibility(View.VISIBLE);
			mOnline.setImageResource(R.drawable.online);
		}
		else if(this.getItem(position).getItemId()==R.id.unavailable_to_chat) {
			mOnline.setVisibility(View.VISIBLE);
			mOnline.setImageResource(R.drawable.offline);
		}
		else if(this.getItem(position).getItemId()==R.id.has_chat) {
			mOnline.setVisibility(View.VISIBLE);
			mOnline.setImageResource(R.drawable.online);
			holder.matchImage.setVisibility(View.VISIBLE);
			if(this.getItem(position).getUserChat() != null) {
				ImageLoader.getInstance().displayImage(User.getUserImage(this.getItem(position).getUserChat()), holder.matchImage);
			}
		}
		else {
			mOnline.setVisibility(View.GONE);
		}
		
	}

	/**
	 * The section's count is the number of notification rows at bind time, and the refresh
	 * listener is set again on each bind.
	 */
	private void setView(final DrawerItem drawerItem, final DrawerAdapter.ViewHolder viewHolder) {
		if (drawerItem instanceof NotificationItem) {
			final NotificationItem item = (NotificationItem) drawerItem;
			
			viewHolder.name.setText(drawerItem.getName());
			viewHolder.image.setImageResource(item.getNotificationIcon());
		} else if (drawerItem instanceof DrawerSectionItem) {
			final DrawerSectionItem item = (DrawerSectionItem) drawerItem;
			
			viewHolder.name.setText(item.headerName);
			viewHolder.count.setText(Integer.toString(this.getCountByType(DrawerAdapter.VIEW_TYPE_NOTIFICATION)));
			viewHolder.refresh.setOnClickListener(this);
		} else {
			viewHolder.name.setText(drawerItem.getName());
		}
	}
	
	private View getConvertViewForViewType(final int viewType, final ViewGroup parent) {
		View view;
		
		switch (viewType) {
		case DrawerAdapter.VIEW_TYPE_ROW:
			view = LayoutInflater.from(this.mContext).inflate(R.layout.model_drawer_item, parent, false);
			break;
		case DrawerAdapter.VIEW_TYPE_SECTION:
			view = LayoutInflater.from(this.mContext).inflate(R.layout.model_drawer_section, parent, false);
			break;
		case DrawerAdapter.VIEW_TYPE_NOTIFICATION:
			view = LayoutInflater.from(this.mContext).inflate(R.layout.model_notification_item, parent, false);
			break;
		default:
			// Reached only for a type outside the three constants.
			throw new IllegalArgumentException("ViewType not founded");
		}
		
		return view;
	}
	
	/**
	 * Marker type for the header; headerName holds a string resource id that setView passes to
	 * setText.
	 */
	private static class DrawerSectionItem extends DrawerItem {
		
		private int headerName;
		
		private DrawerSectionItem() {
			super();
			
			this.headerName = R.string.notification_header;
		}
		
		@Override
		public boolean isCheckable() {
			return false;
		}
	}
	
	private static class ViewHolder {
		private ImageView matchImage;
		private ImageView image;
		private TextView name;
		private TextView count;
		private RelativeLayout sectionContainer;
		private ImageButton refresh;
	}

	/**
	 * The adapter is the listener only for the section's refresh button. Clicks are skipped while
	 * running; the refresh listener is called even if the animation fails to load.
	 */
	@Override
	public void onClick(final View v) {
		if (!this.running) {
			anim = AnimationUtils.loadAnimation(this.mContext, R.anim.rotate_center);
			if (anim != null) {
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						running = false;
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationStart(Animation animation) {
						running = true;
					}
				});
				
				v.startAnimation(anim);
			}
			
			mRefreshListener.onRefresh();
		}
	}
	
	public interface OnRefreshListener {
		public void onRefresh();
	}
	
	public interface OnNotificationChangeListener {
		public void onNotificationClose();
	}
}
