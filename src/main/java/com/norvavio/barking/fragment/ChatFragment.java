/*
 * A chat screen with one matched user. Stored messages for the first chat not yet ended are loaded
 * from the local database and shown through ChatAdapter. Sending goes through PushUtil, and only a
 * successful save adds the message to the adapter and the database. Incoming messages arrive
 * through notifyNewMessage. The static sendChatExited, which needs only a Context, notifies the
 * match, marks the chat ended locally and on the server, and clears the cached match and chat,
 * while notifyChatExited locks input and adds an explanatory footer. Builder supplies the
 * arguments that onCreate and onViewCreated read.
 */
package com.norvavio.barking.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvavio.barking.R;
import com.norvavio.barking.activity.ChatActivity;
import com.norvavio.barking.adapter.ChatAdapter;
import com.norvavio.barking.database.DatabaseManager;
import com.norvavio.barking.dialog.ChooseFragmentDialog;
import com.norvavio.barking.model.chat.Chat;
import com.norvavio.barking.model.chat.ChatMessage;
import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.model.parse.ParseChat;
import com.norvavio.barking.model.user.UserParcel;
import com.norvavio.barking.utils.CacheUtil;
import com.norvavio.barking.utils.DebugUtil;
import com.norvavio.barking.utils.GeneralUtil;
import com.norvavio.barking.utils.PushUtil;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends BaseFragment {
	public static final String TAG = "ChatFragment";

	private ListView mContent;
	private Button btnSend;
	private EditText edChat;
	private ChatAdapter adapter;
	private List<ChatMessage> list;
	private ParseUser mUserChat;
	private ChatMessage currentMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);

		// The userMatch argument comes from Builder.setUserMatch; without it mUserChat stays null.
		// When it is present, the host must be a ChatActivity for the cast to succeed.
		UserParcel parc = getArguments().getParcelable("userMatch");
		if (parc != null) {
			this.mUserChat = parc.getUser();
			((ChatActivity) this.getActivity())
					.prepareActionBarToChat(this.mUserChat);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only the chat menu is inflated, with no call to super.
		inflater.inflate(R.menu.chat_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_item_close:
			// Option 0 of the keep_looking array means leave; any other option only dismisses the
			// dialog.
			ChooseFragmentDialog dialog = ChooseFragmentDialog.newInstance(
					R.array.keep_looking, getString(R.string.ALERT_CHAT_EXIT));
			dialog.setOnOptionClick(new ChooseFragmentDialog.OnListItemClick() {

				@Override
				public void onOptionClick(ChooseFragmentDialog caller,
						int option) {
					caller.dismiss();

					if (option == 0) {
						// The exit is recorded and the match notified before the activity closes,
						// with the activity as Context.
						sendChatExited(getActivity());
						getActivity().finish();
					}
				}

			});
			dialog.show(getFragmentManager(), "ChooseFragmentDialog");
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_chat, container, false);

		if (view != null) {
			this.mContent = (ListView) view.findViewById(R.id.listView_chat);
			this.btnSend = (Button) view.findViewById(R.id.button_send);
			this.edChat = (EditText) view.findViewById(R.id.editText_message);

			GeneralUtil.sendTrack(this.getActivity(), R.string.tr_chat);
		}

		return view;
	}

	private List<ChatMessage> getChatMessages() {
		List<ChatMessage> list;
		try {
			// Open chats are those whose ended column is false; if several exist, only the first
			// one's messages are loaded.
			List<Chat> chat = DatabaseManager.getHelper().getChatDao()
					.queryForEq("ended", false);

			if (chat.size() > 0) {
				list = DatabaseManager
						.getHelper()
						.getChatMessageDao()
						.queryForEq("chat_id",
								chat.get(0));
				if (list != null) {
					return list;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// An empty list is returned when there is no open chat, when the query returns null, or
		// when it fails.
		return new ArrayList<ChatMessage>();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// notifyNewMessage appends to this list and then only calls notifyDataSetChanged, so
		// incoming messages show only if the adapter reads from this same list.
		this.list = this.getChatMessages();
		this.adapter = new ChatAdapter(getActivity(), this.list);
		this.mContent.setAdapter(this.adapter);

		// Send starts disabled; the watcher below enables it only while the field has text.
		this.btnSend.setEnabled(false);
		this.btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (edChat.getText() != null && edChat.getText().length() > 0) {
					sendMessage(edChat.getText().toString());
				}

				// The field is cleared even for empty input; a failed send puts the text back.
				edChat.setText("");
			}

		});

		this.edChat.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					btnSend.setEnabled(true);
				} else {
					btnSend.setEnabled(false);
				}
			}
		});

		// The accepted flag comes from Builder.setAccepted. It is removed from the arguments on
		// click, so the notice does not show again when the view is recreated.
		if (getArguments().containsKey("accepted")
				&& getArguments().getBoolean("accepted")) {
			ChooseFragmentDialog dialog = ChooseFragmentDialog.newInstance(
					R.array.ok_option, getString(R.string.CHAT_NOTIFICATION_POSITIVE_MSG));
			dialog.setOnOptionClick(new ChooseFragmentDialog.OnListItemClick() {

				@Override
				public void onOptionClick(ChooseFragmentDialog caller,
						int option) {
					getArguments().remove("accepted");

					caller.dismiss();
				}

			});
			dialog.show(getFragmentManager(), "ChooseFragmentDialog");
		}

		// A chat that the match has already left, or that is already ended, locks input as soon as
		// the view is ready.
		Chat chat = CacheUtil.getInstance(getActivity()).getPersistedChat();
		if ((chat != null && chat.getMatchExited())
				|| (chat != null && chat.isEnded())) {
			this.notifyChatExited();
		}
	}

	public static void pushChatExited(Context context) {
		// The current user's name fills the argument of the CHAT_NOTIFICATION_EXITED_MSG message.
		String currentUserName = ParseUser.getCurrentUser().getString("name");

		HashMap<String, Object> extras = new HashMap<String, Object>();
		extras.put("exited", true);

		PushUtil.sendPushAndSave(CacheUtil.getInstance(context).getUserMatch(),
				"CHAT_NOTIFICATION_EXITED_MSG", "chatExited", new String[] {currentUserName}, extras, true);
	}

	public static void sendChatExited(Context context) {
		Chat chat = CacheUtil.getInstance(context).getPersistedChat();
		boolean isChatInviter = CacheUtil.getInstance(context).isChatInviter();

		// The push is skipped when the match has already left, so a user who has gone is not
		// notified.
		if (chat != null && !chat.getMatchExited()) {
			ChatFragment.pushChatExited(context);
		}

		try {
			if(chat != null) {
				chat.setEnded(true);
				DatabaseManager.getHelper().getChatDao().update(chat);
			}
		} catch (SQLException e) {
			DebugUtil.log(e);
		}

		// Only the inviter stamps endedAt on the server chat; the save runs in the background and
		// its result is not checked.
		if (isChatInviter) {
			ParseChat chatParse = CacheUtil.getInstance(context).getChat();

			if (chatParse != null) {
				chatParse.put("endedAt", new Date());
				chatParse.saveInBackground();
			}
		}

		// This must come after pushChatExited, which reads the cached match as the push recipient.
		CacheUtil.getInstance(context).setUserMatch(null);
		CacheUtil.getInstance(context).setChat(null);
	}

	private void enableDisableInteraction(boolean enable) {
		this.edChat.setEnabled(enable);
		this.btnSend.setEnabled(enable);
	}

	/**
	 * Input stays locked until the push save reports back, and the message is shown and stored
	 * only on success. The callback re-enables only the text field; a failed message goes back
	 * into it, which enables send again.
	 */
	private void sendMessage(String msg) {
		this.enableDisableInteraction(false);

		// The message is kept in a field because the callback adds it; input stays locked until
		// then, so only one send is in flight at a time.
		this.currentMessage = new ChatMessage(CacheUtil.getInstance(getActivity()).getPersistedChat(), true, msg, new Date());

		HashMap<String, Object> extras = new HashMap<String, Object>();
		// The alert reads "name: text"; notifyNewMessage keeps everything after the first colon,
		// so "Sam: hi" becomes " hi" with its leading space.
		extras.put("alert", ParseUser.getCurrentUser().getString("name") + ": "
				+ msg);
		extras.put("from", ParseUser.getCurrentUser().getString("name"));
		extras.put("user", ParseUser.getCurrentUser().getObjectId());
		extras.put("badge", "Increment");

		PushUtil.sendPushAndSaveListen(this.mUserChat, null, "chatMessage",
				null, extras, true, new PushUtil.OnNotificationSave() {

					@Override
					public void onSave(ParseException e) {
						if (e == null) {
							addMessageSaved();
						} else {
							// The message was not sent: it goes back into the field and the user
							// is told.
							e.printStackTrace();
							edChat.setText(currentMessage.getMessage());
							if (getActivity() != null)
								Toast.makeText(getActivity(), R.string.error_text, Toast.LENGTH_SHORT).show();
						}

						edChat.setEnabled(true);
						currentMessage = null;
					}

				});
	}

	private void addMessageSaved() {
		if (currentMessage != null) {
			// The message is added to the adapter before it is stored, so it appears even if the
			// database insert fails.
			this.adapter.add(this.currentMessage);

			try {
				DatabaseManager.getHelper().getChatMessageDao().create(this.currentMessage);
			} catch (SQLException e) {
				e.printStackTrace();
			}

			this.adapter.notifyDataSetChanged();
			// The list scrolls to the newest message.
			this.mContent.setSelection(this.adapter.getCount() - 1);
		}
	}

	public void notifyNewMessage(String content) {
		try {
			JSONObject json = new JSONObject(content);
			// A msg key is preferred over alert when both are present.
			String alertComplete = (json.has("msg")) ? json.getString("msg")
					: json.getString("alert");

			// With no colon, indexOf returns -1 and substring(0) keeps the whole text. A name that
			// itself contains a colon leaves part of the name in the message.
			String message = alertComplete.substring(alertComplete
					.indexOf(":") + 1);

			ChatMessage msg = new ChatMessage(CacheUtil.getInstance(getActivity()).getPersistedChat(), false, message, new Date());
			// The message is appended before the attach check, so the list grows even while only
			// the redraw is skipped.
			this.list.add(msg);

			if(!this.isAdded() || this.isRemoving()) return;

			this.adapter.notifyDataSetChanged();
			this.mContent.setSelection(this.adapter.getCount() - 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void notifyChatExited() {
		this.enableDisableInteraction(false);

		// The footer is added only once, so repeated exit notices do not stack.
		if (this.mContent.getFooterViewsCount() == 0) {
			View view = View.inflate(getActivity(), R.layout.footer_chat, null);
			TextView info = (TextView) view
					.findViewById(R.id.textView_infoChatExited);
			// Reads the match's name, so mUserChat must have been set from the arguments.
			info.setText(getString(R.string.CHAT_NOTIFICATION_EXITED_MSG,
					this.mUserChat.get("name")));

			this.mContent.addFooterView(view);
		}

		// The adapter is attached again after adding the footer because older ListView versions
		// only show footers added before setAdapter.
		this.mContent.setAdapter(adapter);
	}

	public static class Builder {

		/**
		 * Every builder call writes into this one Bundle, which build hands to the new fragment.
		 */
		private final Bundle mArgs = new Bundle();

		public Builder setBar(ParseBar bar) {
			mArgs.putParcelable("bar", bar);
			return this;
		}

		public Builder setUserMatch(UserParcel match) {
			mArgs.putParcelable("userMatch", match);
			return this;
		}

		public Builder setAccepted() {
			mArgs.putBoolean("accepted", true);
			return this;
		}

		public ChatFragment build() {
			ChatFragment instance = new ChatFragment();
			instance.setArguments(mArgs);
			return instance;
		}

	}

}
