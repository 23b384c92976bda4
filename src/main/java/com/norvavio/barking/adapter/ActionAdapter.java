/*
 * Lists user actions of type hop, plan, favorite and join in the friends row layout, showing
 * avatar, name, the bar where one applies, and a relative time label. Two lists are kept: mItems
 * is what is displayed, and mShadowCopy is a snapshot of the full data that ActionFilter searches
 * by user or bar name. publishResults replaces only the displayed list, so new data must arrive
 * through updateDataAndFilter to refresh the snapshot too. Taps on the bar name are passed to the
 * OnBarClickListener.
 */
package com.norvavio.barking.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvavio.barking.R;
import com.norvavio.barking.model.parse.ParseAction;
import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.model.user.User;
import com.norvavio.barking.utils.GeneralUtil;
import com.norvavio.barking.utils.ViewHolderUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public class ActionAdapter extends AbstractAdapter<ParseAction> implements Filterable {
    /**
     * Captured once at construction; every time label is relative to this instant, even if the
     * list stays open a long time.
     */
    private DateTime mNowTime = DateTime.now();
    private ActionFilter mFilter;
    private SimpleDateFormat mFormatter;
    private List<ParseAction> mShadowCopy;
    private ActionAdapter.OnBarClickListener mListener;

    public ActionAdapter(Context context, List<ParseAction> items, OnBarClickListener listener) {
        super(context, items);
        // A separate copy, so filtering, which swaps mItems, always has the full set to search.
        mShadowCopy = new ArrayList<>(items);

        final Locale userLocale = context.getResources().getConfiguration().locale;
        // Locale.equals also compares the country, so only plain "en" gets the month-name format;
        // en_US gets dd/MM/yyyy.
        if (Locale.ENGLISH.equals(userLocale)) {
            mFormatter = new SimpleDateFormat("MMM dd, yyyy", userLocale);
        } else {
            mFormatter = new SimpleDateFormat("dd/MM/yyyy", userLocale);
        }

        mListener = listener;
        mFilter = new ActionFilter();
    }

    /**
     * Replaces both the displayed list and the snapshot. Any active filter text is not reapplied
     * until the filter runs again.
     */
    public void updateDataAndFilter(List<ParseAction> items) {
        setData(items);
        mShadowCopy = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getLayoutInflater().inflate(R.layout.model_friends, parent, false);
        }

        ImageView userImage = ViewHolderUtil.get(convertView, R.id.imageView_friendImage);
        TextView userName = ViewHolderUtil.get(convertView, R.id.textView_friendName);
        TextView userLocalLabel = ViewHolderUtil.get(convertView, R.id.textView_labelFriendPlace);
        TextView userLocal = ViewHolderUtil.get(convertView, R.id.textView_friendPlace);
        TextView time = ViewHolderUtil.get(convertView, R.id.textView_friendTime);

        // The item is looked up at click time for the position bound here.
        userLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParseAction action = getItem(position);
                if (action != null)
                    mListener.onBarClick(action.getBar());
            }
        });

        ParseAction action = getItem(position);

        ParseUser user = action.getUser();
        String userImagePath = User.getUserImage(user);
        if (!TextUtils.isEmpty(userImagePath)) {
            ImageLoader.getInstance().displayImage(userImagePath, userImage, GeneralUtil.defaultDisplayImageOptions);
        } else {
            userImage.setImageResource(R.drawable.user_placeholder_red);
        }

        userName.setText(user.getString("name"));

        // Each branch sets the label and the bar visibility. A type outside these four leaves them
        // as the recycled view last had them.
        if ("hop".equals(action.getType())) {
            userLocalLabel.setText(R.string.action_type_hop_label);
            userLocal.setText(action.getBar().getName());
            userLocal.setVisibility(View.VISIBLE);
        } else if ("plan".equals(action.getType())) {
            userLocalLabel.setText(R.string.action_type_plan_label);
            userLocal.setText(action.getBar().getName());
            userLocal.setVisibility(View.VISIBLE);
        } else if ("favorite".equals(action.getType())) {
            userLocalLabel.setText(R.string.action_type_favorite_label);
            userLocal.setText(action.getBar().getName());
            userLocal.setVisibility(View.VISIBLE);
        } else if ("join".equals(action.getType())) {
            // A join has no bar, so the place text is hidden.
            userLocalLabel.setText(R.string.action_type_join_label);
            userLocal.setVisibility(View.GONE);
        }

        time.setText(formatLabel(action.getCreatedAt()));

        return convertView;
    }

    private String formatLabel(Date date) {
        return GeneralUtil.formatTimeAgoLabel(date, mNowTime, mFormatter);
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public interface OnBarClickListener {
        void onBarClick(ParseBar bar);
    }

    /**
     * By the Filter contract, performFiltering runs off the UI thread and publishResults runs on
     * it.
     */
    private class ActionFilter extends Filter {
        private final Locale mLocale;

        public ActionFilter() {
            mLocale = getContext().getResources().getConfiguration().locale;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final FilterResults result = new FilterResults();

            // An empty constraint returns the snapshot object itself, so after publishing, mItems
            // and mShadowCopy are the same list.
            if (TextUtils.isEmpty(constraint)) {
                result.values = mShadowCopy;
                result.count = mShadowCopy.size();
            } else {
                final List<ParseAction> filterActions = new ArrayList<>();
                // Both the constraint and each name are lower-cased in the user's locale and
                // passed through removeAccents, so matching is case-insensitive and
                // substring-based.
                final String normalizedConstraint = GeneralUtil.removeAccents(constraint.toString().toLowerCase(mLocale));

                for (ParseAction action : mShadowCopy) {
                    String normalizedUserName = GeneralUtil.removeAccents(action.getUser().getString("name").toLowerCase(mLocale));
                    // Actions without a bar can match only on the user name.
                    if (action.getBar() == null) {
                        if (normalizedUserName.contains(normalizedConstraint)) {
                            filterActions.add(action);
                        }
                        continue;
                    }
                    String normalizedBarName = GeneralUtil.removeAccents(action.getBar().getName().toLowerCase(mLocale));

                    if (normalizedUserName.contains(normalizedConstraint)
                            || normalizedBarName.contains(normalizedConstraint)) {
                        filterActions.add(action);
                    }
                }

                result.values = filterActions;
                result.count = filterActions.size();
            }

            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Makes the matched list the displayed data; the snapshot is left untouched for the
            // next search.
            setData((List<ParseAction>) results.values);
            notifyDataSetChanged();
        }
    }
}
