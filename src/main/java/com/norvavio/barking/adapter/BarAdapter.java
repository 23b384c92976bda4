/*
 * Binds a list of ParseBar items to list rows, each showing the bar's name and cover image plus
 * either a favourite checkbox (edit mode) or a favourite marker, a distance or time-ago line and
 * people/friends counts. The setters set flags and data that getView reads on every bind, so they
 * take effect on the next refresh. The mHolder field is reassigned on each bind, and the private
 * show/hide helpers write into it, so they only affect the row getView is currently binding.
 * Favourites live in the set passed to the constructor and, once setEditable runs, are mirrored
 * into a per-bar-id map.
 */
package com.norvavio.barking.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvavio.barking.R;
import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.model.parse.ParseHop;
import com.norvavio.barking.utils.CacheUtil;
import com.norvavio.barking.utils.CounterUtil;
import com.norvavio.barking.utils.GeneralUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.joda.time.DateTime;

public class BarAdapter extends AbstractAdapter<ParseBar> {

	/**
	 * Maps a hop's object id to its time-ago text; while null, getView falls back to distance or
	 * hides the line.
	 */
	private HashMap<String, String> mTimeAgoLabels = null;

	private DecimalFormat mFormatter = null;
	/**
	 * True only when the locale equals Locale.US, which switches distances from kilometres to
	 * miles.
	 */
	private boolean mUseMilles = false;

	private boolean mIsEditable = false;
	/**
	 * Per-bar-id favourite state for edit mode; null until setEditable runs, which setFavorite
	 * checks before writing to it.
	 */
	private Map<String, Boolean> mUserFavorites;

	/**
	 * Left null when either constructor coordinate is zero, and getView then shows no distance.
	 */
	private ParseGeoPoint mUserLocation;
	private boolean showFriends = false;
	private boolean showDistance = false;
	private ParseUser mUser;
	private List<ParseUser> mFriends;
	private HashSet<String> mFavorites;
	private List<ParseHop> mHops;
	/**
	 * Holder of the row being bound right now, reassigned in getView and read by the private
	 * helpers.
	 */
	private ViewHolder mHolder;
	private SimpleDateFormat mDateFormatter;

	/**
	 * Serve para imprimir na coluna time ago o tempo que a pessoa esta neste..
	 * se eh somente um bar...
	 */
	public final void setShowLastHopInTime() {
		// Labels come from the items present at this call, so a bar whose hop id is not in the map
		// gets null text until this runs again.
		mTimeAgoLabels = getLabels(mItems);
	}

	public void setShowDistance(boolean showDistance) {
		this.showDistance = showDistance;
	}

	public void setShowFriends(boolean showFriends) {
		this.showFriends = showFriends;
		if (this.showFriends) {
			// Friends arrive asynchronously; until the callback stores them and refreshes, rows
			// are counted against the empty list set in the constructor.
			CacheUtil.getFriends(mUser, new FindCallback<ParseUser>() {

				@Override
				public void done(List<ParseUser> friends, ParseException e) {
					if (e == null) {
						// Skips storing and refreshing when the context is gone or restricted.
						if (getContext() != null && !getContext().isRestricted()) {
							mFriends = friends;
							notifyDataSetChanged();
						}
					} else {
						e.printStackTrace();
					}
				}

			});
		}
	}

	/**
	 * Serve para prencher o check nos que forem favoritos.
	 * 
	 * @param isEditable
	 *            se true exibe o check e marca todos os itens como
	 *            favoritos..
	 */
	public final void setEditable(boolean isEditable) {
		mIsEditable = isEditable;
		// Rebuilt on every call, whatever the flag, with every current item marked true; items
		// added afterwards have no entry.
		mUserFavorites = new HashMap<String, Boolean>(mItems.size());
		for (ParseBar bar : mItems) {
			mUserFavorites.put(bar.getObjectId(), true);
		}
	}

	/**
	 * Remove o item da listagem da tela
	 * 
	 * @param id
	 *            id do bar que sera removido
	 */
	public final void remove(final String id) {
		// Linear search by object id that stops at the first match; an unknown id leaves the list
		// untouched and sends no notification.
		int position = -1;
		int size = mItems.size();
		for (int i = 0; i < size; i++) {
			if (mItems.get(i).getObjectId().equals(id)) {
				position = i;
				break;
			}
		}
		if (position != -1) {
			mItems.remove(position);
			notifyDataSetInvalidated();
		}
	}

	public final List<ParseHop> getHops() {
		return mHops;
	}

	/**
	 * Keyed by hop id rather than bar id; bars without a "hop" value are skipped, and bars sharing
	 * one hop share one entry.
	 */
	private HashMap<String, String> getLabels(List<ParseBar> values) {
		HashMap<String, String> returnList = new HashMap<String, String>(values.size());
		DateTime todayTime = DateTime.now();
		for (ParseBar barRel : values) {
			if (barRel.has("hop")) {
				ParseHop hopRel = (ParseHop) barRel.get("hop");
				Date startAt = hopRel.getCreatedAt();
				Entry<String, String> labelAndValue = getLabelValue(startAt, todayTime, hopRel.getObjectId());
				if (labelAndValue != null) {
					returnList.put(labelAndValue.getKey(), labelAndValue.getValue());
				}
			}
		}
		return returnList;
	}

	private Entry<String, String> getLabelValue(Date startAt, DateTime todayTime, String hopId) {
		return new AbstractMap.SimpleEntry<String, String>(hopId,
				GeneralUtil.formatTimeAgoLabel(startAt, todayTime, mDateFormatter));
	}

	/**
	 * Serve para o favorito.. caso o edit nao tiver ativado da excecao.
	 */
	public final Map<String, Boolean> getFavoriteState() {
		// Throws unless setEditable(true) has run, since the map holds meaning only in edit mode.
		if (!mIsEditable) {
			throw new IllegalStateException("Cant use this if edit mode is not enabled");
		}
		return mUserFavorites;
	}

	public boolean getItemIsFavorite(int position) {
		return mFavorites.contains(getItem(position).getObjectId());
	}

	/**
	 * Changes the set passed to the constructor, so the caller sees the change; setting the state
	 * a bar already has does nothing, and the edit map is touched only if it exists.
	 */
	public void setFavorite(String objectId, boolean isFav) {
		if (isFav) {
			if (!mFavorites.contains(objectId)) {
				mFavorites.add(objectId);
				if (mUserFavorites != null) {
					mUserFavorites.put(objectId, true);
				}
			}
		} else {
			if (mFavorites.contains(objectId)) {
				mFavorites.remove(objectId);
				if (mUserFavorites != null) {
					mUserFavorites.put(objectId, false);
				}
			}
		}
	}

	/**
	 * The sex indicator is null-checked because findViewById returns null when the inflated layout
	 * lacks that view.
	 */
	private void hideHumanCount() {
		mHolder.humanCount.setVisibility(View.GONE);
		mHolder.humanIndicator.setVisibility(View.GONE);
		mHolder.humanPercent.setVisibility(View.GONE);
		if (mHolder.humanSexIndicator != null) {
			mHolder.humanSexIndicator.setVisibility(View.GONE);
		}
	}

	private void hideFriendsCount() {
		mHolder.friendsCount.setVisibility(View.GONE);
		mHolder.friendsIndicator.setVisibility(View.GONE);
	}

	/**
	 * Interest "male" shows the men's share and "female" the women's; otherwise the larger share
	 * wins and a tie goes to men, e.g. women 60 and men 40 shows the women's 60.
	 */
	private void setInfoByInterest(CounterUtil counterEntity) {
		if ("male".equals(mUser.getString("interestedIn"))) {
			setManInfo(counterEntity.manPercent);
		} else {
			if ("female".equals(mUser.getString("interestedIn"))) {
				setWomanInfo(counterEntity.womanPercent);
			} else {
				// criteria set using the number of members on each sex..
				if (counterEntity.womanPercent > counterEntity.manPercent) {
					setWomanInfo(counterEntity.womanPercent);
				} else {
					setManInfo(counterEntity.manPercent);
				}
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View retView = null;
		// A position equal to the item count yields a null view instead of an index error.
		if (position != mItems.size()) {
			if (convertView == null) {
				// The layout is chosen by edit mode only when a row is first inflated.
				convertView = getLayoutInflater().inflate(
						mIsEditable ? R.layout.model_edit_favorite_item : R.layout.model_favorite_item, parent, false);
				if (convertView != null) {
					mHolder = new ViewHolder();
					mHolder.placeImage = (ImageView) convertView.findViewById(R.id.imageView_barCover);
					mHolder.placeName = (TextView) convertView.findViewById(R.id.textView_barName);
					mHolder.humanCount = (TextView) convertView.findViewById(R.id.textView_peopleCount);
					mHolder.friendsCount = (TextView) convertView.findViewById(R.id.textView_friendsCounter);
					mHolder.meters = (TextView) convertView.findViewById(R.id.textView_meters);
					mHolder.humanPercent = (TextView) convertView.findViewById(R.id.textView_percentBetweenHumans);
					mHolder.favoriteIndicator = (ImageView) convertView.findViewById(R.id.imageView_favoriteIndicator);
					mHolder.humanSexIndicator = (ImageView) convertView.findViewById(R.id.imageView_humanSex);
					mHolder.humanIndicator = (ImageView) convertView.findViewById(R.id.imageView_humanIndicator);
					mHolder.friendsIndicator = (ImageView) convertView.findViewById(R.id.imageView_friendsIndicator);
					mHolder.favoriteItem = (CheckBox) convertView.findViewById(R.id.checkBox_favoriteThisItem);
					convertView.setTag(mHolder);
				}
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			ParseBar bar = getItem(position);

			mHolder.placeName.setText(bar.getName());
			// Reset to the placeholder first so a recycled row does not show the previous bar's
			// image while the new one loads.
			mHolder.placeImage.setImageResource(R.drawable.bar_placeholder);

			if (!TextUtils.isEmpty(bar.getProfilePictureURL())) {
				ImageLoader.getInstance().displayImage(bar.getProfilePictureURL(), mHolder.placeImage,
						GeneralUtil.defaultDisplayImageOptions);
			}

			if (mIsEditable) {
				mHolder.favoriteItem.setTag(position);
				mHolder.favoriteItem.setChecked(mFavorites.contains(bar.getObjectId()));
			} else {
				if (mHolder.favoriteIndicator != null) {
					// Hidden first and shown only for favourites, because a recycled row may still
					// show the marker.
					mHolder.favoriteIndicator.setVisibility(View.INVISIBLE);
					if (mFavorites.contains(bar.getObjectId())) {
						mHolder.favoriteIndicator.setVisibility(View.VISIBLE);
					}
				}
				// Once setShowLastHopInTime has run, time-ago labels take precedence over distance
				// for bars with a hop. Shown first because rows are recycled.
				mHolder.meters.setVisibility(View.VISIBLE);
				if (mTimeAgoLabels != null && bar.has("hop")) {
					ParseHop hop = (ParseHop) bar.get("hop");
					// Looked up by the bar's hop id; an id missing from the map sets null text.
					mHolder.meters.setText(mTimeAgoLabels.get(hop.getObjectId()));
				} else {
					if (mUserLocation != null && showDistance) {
						mHolder.meters.setText(getDistanceBetween(bar.getLocation()));
					} else {
						mHolder.meters.setVisibility(View.GONE);
					}
				}
				// Both groups are hidden before the checks below show them again, so recycled rows
				// never keep stale counts.
				hideHumanCount();
				hideFriendsCount();
				if (showFriends) {
					// Recomputed on each bind from all hops and the friends loaded so far.
					CounterUtil counterEntity = GeneralUtil.counterPercentages(bar, mHops, mFriends);
					// When nobody is counted, the people and friends views stay hidden.
					if (counterEntity.totalOn > 0) {
						mHolder.humanIndicator.setVisibility(View.VISIBLE);
						mHolder.humanCount.setVisibility(View.VISIBLE);
						mHolder.humanCount.setText(getContext().getResources().getQuantityString(
								R.plurals.human_plural, counterEntity.totalOn, counterEntity.totalOn));
						setInfoByInterest(counterEntity);
						if (counterEntity.totalFriends > 0) {
							mHolder.friendsIndicator.setVisibility(View.VISIBLE);
							mHolder.friendsCount.setVisibility(View.VISIBLE);
							mHolder.friendsCount.setText(getContext().getResources().getQuantityString(
									R.plurals.friends_plural, counterEntity.totalFriends, counterEntity.totalFriends));
						} else {
							hideFriendsCount();
						}
					}
				}
			}
			retView = convertView;
		}
		return retView;
	}

	/**
	 * Always reports non-empty, even with no items.
	 */
	@Override
	public boolean isEmpty() {
		return false;
	}

	private void setWomanInfo(int womanPercent) {
		setInfo(womanPercent, R.color.woman_text_color, R.drawable.ic_female_indicator);
	}

	private void setManInfo(int manPercent) {
		setInfo(manPercent, R.color.man_text_color, R.drawable.ic_man_indicator);
	}

	/**
	 * Writes into the current mHolder and shows the percent with a '%' suffix, e.g. 60 becomes
	 * "60%", coloured by the given resource.
	 */
	private void setInfo(int percent, int color, int indicator) {
		if (mHolder.humanSexIndicator != null) {
			mHolder.humanSexIndicator.setVisibility(View.VISIBLE);
			mHolder.humanSexIndicator.setImageResource(indicator);
		}
		mHolder.humanPercent.setVisibility(View.VISIBLE);
		mHolder.humanPercent.setTextColor(getContext().getResources().getColor(color));
		mHolder.humanPercent.setText(percent + "%");
	}

	private static class ViewHolder {
		private ImageView placeImage;
		private TextView placeName;
		private TextView humanCount;
		private TextView friendsCount;
		private TextView meters;
		private TextView humanPercent;
		private CheckBox favoriteItem;
		private ImageView favoriteIndicator;
		private ImageView humanSexIndicator;
		private ImageView humanIndicator;
		private ImageView friendsIndicator;
	}

	public BarAdapter(Context context, List<ParseBar> values, List<ParseHop> hops, HashSet<String> favorites,
			ParseUser user, double centerLatitude, double centerLongitude) {
		super(context, values);
		if (context != null) {
			Resources resources = context.getResources();
			if (resources != null) {
				Locale locale = context.getResources().getConfiguration().locale;
				// English gets a month-name date pattern and other locales day/month/year.
				if (Locale.ENGLISH.equals(locale)) {
					mDateFormatter = new SimpleDateFormat("MMM dd, yyyy", locale);
				} else {
					mDateFormatter = new SimpleDateFormat("dd/MM/yyyy", locale);
				}
				// apenas US usa milhas

				mUseMilles = Locale.US.equals(locale);
				// Pattern "0.0" keeps one decimal with the locale's separator, e.g. 1.26 becomes
				// "1.3", or "1,3" where a comma is the decimal mark.
				mFormatter = (DecimalFormat) NumberFormat.getNumberInstance(locale);
				mFormatter.applyPattern("0.0");
			}
		}
		// Zero in either coordinate counts as no location, so distance is never shown.
		if (centerLatitude != 0 && centerLongitude != 0) {
			mUserLocation = new ParseGeoPoint(centerLatitude, centerLongitude);
		}
		mHops = hops;
		mUser = user;
		// Starts empty so counting works before setShowFriends loads the real list.
		mFriends = new ArrayList<ParseUser>();
		mFavorites = favorites;
	}

	public ParseUser getUser() {
		return mUser;
	}

	/**
	 * Collects every hop whose bar has the same id as the given bar; it returns an empty list when
	 * none match.
	 */
	public ArrayList<ParseHop> getHopsOnBar(ParseBar bar) {
		ArrayList<ParseHop> retHop = new ArrayList<ParseHop>();
		for (ParseHop hop : mHops) {
			if (hop.getBar().hasSameId(bar)) {
				retHop.add(hop);
			}
		}
		return retHop;
	}

	/**
	 * Serve para pegar a distancia entre o usuario e o bar
	 * 
	 * @param geoPoint
	 *            geoPoint do bar
	 */
	private String getDistanceBetween(ParseGeoPoint geoPoint) {
		String retValue = null;
		if (mUseMilles) {
			// Without a formatter (no context or resources) the text is a fixed "0 mi" or "0 km";
			// otherwise e.g. 2.46 km gives "2.5 km".
			retValue = mFormatter == null ? "0 mi" : mFormatter.format(mUserLocation.distanceInMilesTo(geoPoint))
					+ " mi";
		} else {
			retValue = mFormatter == null ? "0 km" : mFormatter
					.format(mUserLocation.distanceInKilometersTo(geoPoint)) + " km";
		}
		return retValue;
	}
}
