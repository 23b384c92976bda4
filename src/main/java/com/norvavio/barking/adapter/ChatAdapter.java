/*
 * Shows a list of ChatMessage items, each row holding both a sent and a received layout and
 * showing only one of them, chosen by isMe. Each row shows the trimmed message text and its time.
 * Rows are recycled through a ViewHolder kept in the view's tag.
 */
package com.norvavio.barking.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvavio.barking.R;
import com.norvavio.barking.model.chat.ChatMessage;

import java.text.SimpleDateFormat;
import java.util.List;

public class ChatAdapter extends BaseAdapter {

	protected List<ChatMessage> mItems;
	private final Context mContext;
	/**
	 * The quoted 'h' is literal, so a time of 14:05 prints as "14h05".
	 */
	private SimpleDateFormat format = new SimpleDateFormat("HH'h'mm");

	public ChatAdapter(Context context, List<ChatMessage> values) {
		mItems = values;
		mContext = context;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public ChatMessage getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return Long.MIN_VALUE;
	}

	protected final LayoutInflater getLayoutInflater() {
		return LayoutInflater.from(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// A position equal to the item count yields a null view instead of an index error.
		if (position != mItems.size()) {

			ChatMessage msg = getItem(position);
			ViewHolder mHolder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.model_chat_message, parent, false);
				mHolder = new ViewHolder();
				mHolder.textViewMessageMe = (TextView) convertView.findViewById(R.id.textView_msg_me);
				mHolder.textViewMessageMatch = (TextView) convertView.findViewById(R.id.textView_msg_match);

				mHolder.textViewTimeMe = (TextView) convertView.findViewById(R.id.textView_time_me);
				mHolder.textViewTimeMatch = (TextView) convertView.findViewById(R.id.textView_time_match);

				mHolder.llReceive = (LinearLayout) convertView.findViewById(R.id.linearLayout_match_msgs);
				mHolder.llSend = (LinearLayout) convertView.findViewById(R.id.linearLayout_me_msgs);

				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			// Both layouts get their visibility set on every bind because a recycled row may have
			// shown the other side.
			if (msg.isMe()) {
				mHolder.llSend.setVisibility(View.VISIBLE);
				mHolder.llReceive.setVisibility(View.GONE);

				mHolder.textViewMessageMe.setText(msg.getMessage().trim());
				mHolder.textViewTimeMe.setText(format.format(msg.getHour()));
			} else {
				mHolder.llSend.setVisibility(View.GONE);
				mHolder.llReceive.setVisibility(View.VISIBLE);

				mHolder.textViewMessageMatch.setText(msg.getMessage().trim());
				mHolder.textViewTimeMatch.setText(format.format(msg.getHour()));
			}

			view = convertView;
		}
		return view;
	}

	/**
	 * Appends to the list passed to the constructor without notifying; call notifyDataSetChanged
	 * afterwards so the new row appears.
	 */
	public void add(ChatMessage msg) {
		mItems.add(msg);
	}

	private class ViewHolder {

		TextView textViewMessageMe;
		TextView textViewMessageMatch;

		TextView textViewTimeMe;
		TextView textViewTimeMatch;

		LinearLayout llReceive;
		LinearLayout llSend;
	}
}
