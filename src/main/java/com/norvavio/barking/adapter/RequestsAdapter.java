/*
 * Binds a list of ParseFriendRequest objects to rows in a sticky-header list, where each row shows
 * the sender's picture and name with accept and ignore buttons. Requests are split into two
 * sections by whether their "accepted" field is set. getView stores the row position as a tag on
 * each clickable view, and the click handlers turn that tag back into a request through
 * getRequestByTag. Accepting hands the request to the OnProfileClick listener and drops it from
 * mList, while ignoring either deletes it or marks it and moves it to the end. Each change to
 * mList is followed by notifyDataSetChanged, so rows and their position tags are rebound.
 */
package com.norvavio.barking.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvavio.barking.R;
import com.norvavio.barking.model.parse.ParseFriendRequest;
import com.norvavio.barking.model.user.User;
import com.norvavio.barking.utils.GeneralUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseUser;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class RequestsAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private Context mContext;
    private ViewHolder mHolder;
    private HeaderViewHolder mHeaderHolder;
    /**
     * Backing list, held by reference: the click handlers remove and reorder entries in place, so
     * the caller's list object changes too.
     */
    private List<ParseFriendRequest> mList;
    private OnProfileClick mProfileListener;

    /**
     * Callbacks to the screen hosting the list: onClick fires when a sender's profile area is
     * tapped, and onAccept fires when the accept button is tapped.
     */
    public interface OnProfileClick {
        void onClick(ParseUser mUser);

        void onAccept(ParseFriendRequest request);
    }

    public RequestsAdapter(Context mContext, List<ParseFriendRequest> mList, OnProfileClick mProfileListener) {
        this.mContext = mContext;
        this.mList = mList;
        this.mProfileListener = mProfileListener;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public ParseFriendRequest getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an id shifts whenever a request before it is removed or
        // moved.
        return position;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        // View Holder
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.model_friend_request, null);
            mHolder = new ViewHolder();
            mHolder.userImage = (ImageView) convertView.findViewById(R.id.imageView_friendImage);
            mHolder.userName = (TextView) convertView.findViewById(R.id.textView_friendName);
            mHolder.userAccept = (ImageButton) convertView.findViewById(R.id.request_accept);
            mHolder.userDeny = (ImageButton) convertView.findViewById(R.id.request_ignore);
            mHolder.userWrapper = (RelativeLayout) convertView.findViewById(R.id.profile_wrapper);
            // set holder at convertView
            convertView.setTag(mHolder);
        } else {
            // get holder from convertView
            mHolder = (ViewHolder) convertView.getTag();
        }

        ParseFriendRequest request = getItem(pos);


        // The placeholder is set first so that a recycled row does not keep showing the previous
        // sender's picture while the new one loads.
        mHolder.userImage.setImageResource(R.drawable.user_placeholder_red);
        ImageLoader.getInstance()
                .displayImage(User.getUserImage(request.getParseUser("fromUser")),
                        mHolder.userImage,
                        GeneralUtil.userImageLoaderConfiguration);
        mHolder.userName.setText(request.getParseUser("fromUser").getString("name"));

        // Positions are stored on the views and rewritten on every bind, so a recycled row's
        // buttons always resolve to the request that row now shows.
        mHolder.userAccept.setTag(R.id.tag_position, pos);
        mHolder.userDeny.setTag(R.id.tag_position, pos);

        mHolder.userAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ParseFriendRequest request = getRequestByTag(view);
                if (request != null) {
                    // The listener is told before removal, so it still receives the request;
                    // afterwards the row disappears from this list.
                    mProfileListener.onAccept(request);
                    mList.remove(request);
                    notifyDataSetChanged();
                }
            }
        });

        mHolder.userDeny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ParseFriendRequest request = getRequestByTag(view);
                if (request != null) {
                    // A request that already has an accepted value sits in the ignored section
                    // (header id 1), so ignoring it again deletes it in the background. A pending
                    // request is set to accepted=false and saved with saveEventually.
                    if (request.get("accepted") != null) {
                        request.deleteInBackground();
                        mList.remove(request);
                    } else {
                        request.put("accepted", false);
                        request.saveEventually();
                        // Removing and re-adding moves the request to the end, so it leaves the
                        // pending section and shows under the ignored header, provided the list
                        // keeps pending requests ahead of ignored ones.
                        mList.remove(request);
                        mList.add(request);
                    }
                    notifyDataSetChanged();

                }
            }
        });

        mHolder.userWrapper.setTag(R.id.tag_position, pos);
        mHolder.userWrapper.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ParseFriendRequest request = getRequestByTag(view);
                if (request != null && mProfileListener != null) {
                    mProfileListener.onClick(request.getParseUser("fromUser"));
                }
            }
        });
        return convertView;
    }

    private ParseFriendRequest getRequestByTag(View view) {
        Object position = view.getTag(R.id.tag_position);
        if (position != null) {
            // The tag holds the Integer set in getView; Integer.valueOf turns its text back into
            // an index, which is then looked up in the current mList.
            int mPos = Integer.valueOf(position.toString());
            return getItem(mPos);
        }
        return null;
    }

    private static class ViewHolder {
        private ImageView userImage;
        private TextView userName;
        private ImageButton userAccept;
        private ImageButton userDeny;
        private RelativeLayout userWrapper;
    }

    @Override
    public View getHeaderView(int i, View convertView, ViewGroup parent) {
        // View Holder
        if (convertView == null) {

            convertView = View.inflate(mContext, R.layout.model_invite_friends_section, null);
            mHeaderHolder = new HeaderViewHolder();
            mHeaderHolder.mHeader = (TextView) convertView.findViewById(R.id.textView_headerViewText);
            // set holder at convertView
            convertView.setTag(mHeaderHolder);
        } else {
            // get holder from convertView
            mHeaderHolder = (HeaderViewHolder) convertView.getTag();
        }

        final long headerId = getHeaderId(i);
        // Header id 0 (no accepted value) shows the pending label; any other id shows the ignored
        // label.
        mHeaderHolder.mHeader.setText(headerId <= 0 ? mContext.getString(R.string.requests_pendent) : mContext.getString(R.string.requests_ignored));

        return convertView;
    }

    @Override
    public long getHeaderId(int i) {
        // Sections follow the accepted field: null gives 0, and any stored value, true or false,
        // gives 1, so rows sharing a value must be adjacent to stay under one header.
        return getItem(i).get("accepted") == null ? 0 : 1;
    }

    private static class HeaderViewHolder {
        private TextView mHeader;
    }
}
