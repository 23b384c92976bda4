/*
 * Runs the screen where a user at a bar looks for someone to chat with, and handles the invitation
 * handshake that follows. A search queries open hops at the same bar, filters them by gender and
 * interest, and shows the first result; Keep Finding moves through that list. Start Conversation
 * either saves a new chat and pushes an invite, or accepts an invite that was received. The chat,
 * the matched user and the current hop are kept in CacheUtil, so the screen can be rebuilt from
 * cache. Replies arrive later through notifyMatchResponse and open the chat screen.
 */
package com.norvavio.barking.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvavio.barking.R;
import com.norvavio.barking.activity.ChatActivity;
import com.norvavio.barking.activity.tutorial.SingleTutorialActivity;
import com.norvavio.barking.database.DatabaseManager;
import com.norvavio.barking.dialog.ChooseFragmentDialog;
import com.norvavio.barking.dialog.ChooseFragmentDialog.OnListItemClick;
import com.norvavio.barking.model.chat.Chat;
import com.norvavio.barking.model.parse.ParseBar;
import com.norvavio.barking.model.parse.ParseChat;
import com.norvavio.barking.model.parse.ParseHop;
import com.norvavio.barking.model.user.User;
import com.norvavio.barking.model.user.UserParcel;
import com.norvavio.barking.utils.CacheUtil;
import com.norvavio.barking.utils.DebugUtil;
import com.norvavio.barking.utils.GeneralUtil;
import com.norvavio.barking.utils.PushUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builder fills the arguments that onViewCreated branches on, so the fragment should be created
 * through it.
 */
public class MeetPeopleFragment extends BaseFragment{
	public final static String TAG = "MeetPeopleFragment";

	private ProgressBar mProgressBar;
	private TextView mTextViewFind;
	private LinearLayout mLinearLayoutError, mLinearLayoutUserFound;
	private LinearLayout mLinearLayoutText , mLinearButtons;
	private ImageView mUserImage;
	private TextView mUserName, mInterestInfo;
	
	private Button mStartConversation, mKeepFinding;

	/**
	 * Hop of the candidate on screen; sendMatchRequest marks it unavailable once an invite goes
	 * out.
	 */
	private ParseHop mActualHop;
	/**
	 * User currently shown, either a search result or the other side of a cached chat; push
	 * messages are sent to this user.
	 */
	private ParseUser mActualUserFound;
	private ParseBar mBar;
	/**
	 * Results of the last search, at most 20; the head of the list is always the candidate on
	 * screen, and keepLooking removes it to advance.
	 */
	private List<ParseHop> mHopsToChat;
	/**
	 * True while a candidate or match is displayed; keepLooking reads it to choose between
	 * advancing the list and offering the notify dialog.
	 */
	private boolean peopleFound;
	/**
	 * Set once this user's invite is saved and sent; cleared by a reply or by cancelling, and it
	 * decides whether Cancel also withdraws the invite.
	 */
	private boolean waitingMatchResponse = false;

	/**
	 * Chat restored from cache by setMatchChat; when its sender is another user, hasChatAndInvited
	 * treats this user as the one invited.
	 */
	public ParseChat mChatFound = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onOptionsItemSelected would never receive the home button.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_meet_people, container, false);
		
		if(v != null) {
			mLinearLayoutError = (LinearLayout) v.findViewById(R.id.LinearLayout_error);
			mLinearLayoutText = (LinearLayout) v.findViewById(R.id.LinearLayoutText);
			mLinearLayoutUserFound = (LinearLayout) v.findViewById(R.id.linearLayout_userFound);
			mLinearButtons = (LinearLayout) v.findViewById(R.id.linearLayout_buttons);

			mUserImage = (ImageView) v.findViewById(R.id.imageView_userImage);
			mUserName = (TextView) v.findViewById(R.id.TextView_userName);
			mInterestInfo = (TextView) v.findViewById(R.id.textView_interestInfo);
						
			mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar_loader);
			
			TextView mTextBar = (TextView) v.findViewById(R.id.TextView_Bar);
			Button mCancelChat = (Button) v.findViewById(R.id.button_cancel);
			Button mTryAgain = (Button) v.findViewById(R.id.button_tryAgain);
			mStartConversation = (Button) v.findViewById(R.id.button_startConversation);
			mKeepFinding = (Button) v.findViewById(R.id.button_keepFinding);

			mTextViewFind = (TextView) v.findViewById(R.id.TextView_finding);
			// A bar argument is required: the name is read on the next lines without a null check.
			mBar =  (ParseBar) this.getArguments().get("bar");
			
			mTextViewFind.setText(getString(R.string.finding_people));
			mTextBar.setText(mBar.getName());

			mCancelChat.setOnClickListener(onCancelChat);
			mKeepFinding.setOnClickListener(onKeepFinding);
			mTryAgain.setOnClickListener(onTryAgain);
			mStartConversation.setOnClickListener(onStartConversation);

			GeneralUtil.sendTrack(getActivity(), R.string.tr_meet_someone);
		}
		
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		peopleFound = false;

		// matchFound comes from Builder.setMatchFound; with a response the reply is handled at
		// once, and without one the pending chat is rebuilt from cache.
		if (getArguments().getBoolean("matchFound")){
			if (getArguments().containsKey("response")){
				boolean response = getArguments().getBoolean("response");
				onMatchResponse(response);
				
			}else {
				setMatchChat();
			}
		}else{
			// With no match arguments, a chat left in cache still takes priority over a new
			// search.
			if (CacheUtil.getInstance(getActivity()).getChat()!=null){
				setMatchChat();
			}else{
				findPeopleToChat();
			}
		}
		
		//Aviso de usuários aguardando conversa
		if(! CacheUtil.getInstance(getActivity()).haveVisitedMeedSomeone()){
			Intent intent = new Intent (getActivity(), SingleTutorialActivity.class);
			intent.putExtra("TITLE", getString(R.string.unavailable_to_chat));
			intent.putExtra("TEXT", getString(R.string.tutorial_meet_someone));
			startActivity(intent);

			CacheUtil.getInstance(getActivity()).visitedMeetSomeone(true);
		}
	}

	/**
	 * Rebuilds the match view from the cached chat and decides which side this user is on.
	 * fetchIfNeeded loads missing data before the fields are read, and any ParseException switches
	 * to the error view.
	 */
	public void setMatchChat() {
		try {
			ParseChat chat = CacheUtil.getInstance(getActivity()).getChat();
			if(chat!=null){
				mChatFound = chat;
				mChatFound.fetchIfNeeded();
				// A chat flagged as cancelled is handed to Chat.cancelChat before the match is
				// shown.
				if(mChatFound.getBoolean("cancelled")){
					Chat.cancelChat(getActivity());
				}
				
				// As sender, this user sees the receiver and the waiting state. As receiver, they
				// see the sender, and Start Conversation then accepts the invite.
				if (mChatFound.getParseUser("userSent").hasSameId(ParseUser.getCurrentUser())){
					mChatFound.getParseUser("userReceived").fetchIfNeeded();
					showMatchFound(mChatFound.getParseUser("userReceived"));
					onWaitPeopleRespond();
				}else{
					mChatFound.getParseUser("userSent").fetchIfNeeded();
					showMatchFound(mChatFound.getParseUser("userSent"));

				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
			onError();
		}
		
	}

	/**
	 * Sends the chat invitation push to the user found
	 * and marks the hops as not available to chat
	 */
	private void sendMatchRequest(ParseChat chat){
		// Marks this user's own cached hop as unavailable; the lines below do the same for the
		// candidate's hop, so neither one turns up in other searches.
		setNotAvailableToChat();
		
		Map<String, Object> data = new HashMap<String, Object>();
		// The push payload carries this user's id and the saved chat's id, which is why this only
		// runs after the chat save has succeeded.
		data.put("matchId", ParseUser.getCurrentUser().getObjectId());
		data.put("chatId", chat.getObjectId());

		if (mActualHop != null){
			mActualHop.put("availableToChat", false);
			mActualHop.saveInBackground();
		}
		
		PushUtil.sendPushAndSave(mActualUserFound, "CHAT_NOTIFICATION_MSG", "chatInvite", null , data, true);
	}
	
	/**
	 * Reports an accept or reject to the other user and stores the answer on the cached chat. For
	 * example, false selects CHAT_NOTIFICATION_NEGATIVE_MSG with the key chatRejected.
	 */
	private void sendMatchResponse(boolean response) {
		String msg = "CHAT_NOTIFICATION_POSITIVE_MSG";
		String key = "chatAccepted";
		if (!response) {
			msg = "CHAT_NOTIFICATION_NEGATIVE_MSG";
			key = "chatRejected";
		}

		ParseChat chat = CacheUtil.getInstance(getActivity()).getChat();
		if (chat != null) {
			chat.put("accepted", response);
			chat.saveInBackground();
		}

		Map<String, Object> data = new HashMap<String, Object>();
		data.put("response", response);
		PushUtil.sendPushAndSave(mActualUserFound, msg, key, null, data, true);
		
		// Only an acceptance takes this user out of the pool and opens the chat; false is passed
		// because accepted was already written above.
		if(response){
			setNotAvailableToChat();
			openChatActivity(CacheUtil.getInstance(getActivity()).getActualBar(), mActualUserFound, false);
		}
	}

	public boolean isWaitingMatchResponse() {
		return waitingMatchResponse;
	}

	/**
	 * Call when this user sent a chat request for another user.
	 * Update all UI and mark that we are waiting for the response
	 */
	private void onWaitPeopleRespond() {
		waitingMatchResponse = true;
		mKeepFinding.setVisibility(View.GONE);
		mLinearLayoutError.setVisibility(View.GONE);
		mLinearButtons.setVisibility(View.VISIBLE);
		mStartConversation.setEnabled(false);
		mStartConversation.setText(getString(R.string.invitation_sent));
		mInterestInfo.setVisibility(View.INVISIBLE);
	}

	/**
	 * This method call is activated when people push the Keep Finding button
	 * It shows the next people of the list for the actual user,
	 * re-searches the DB when there is no list yet
	 * or shows that no one was found if the list is empty
	 */
	private void keepLooking() {
		// If this user was invited, Keep Finding counts as a rejection. Clearing the chat and user
		// stops the list head from being removed below, so the search moves on to the current list
		// head, or runs a fresh query when no list exists.
		if (hasChatAndInvited()){
			sendMatchResponse(false);
			peopleFound = true;
			mChatFound = null;
			mActualUserFound = null;
		}
		
		// Nothing on screen, for example after noOneFound. Option 0 of the dialog makes the hop
		// available again so this user can be found and notified; any other option leaves the
		// screen.
		if (!peopleFound){
			ChooseFragmentDialog dialog = ChooseFragmentDialog.newInstance(R.array.keep_looking, getString(R.string.want_be_notified));
			dialog.setOnOptionClick(new OnListItemClick() {

				@Override
				public void onOptionClick(ChooseFragmentDialog caller, int option) {
					caller.dismiss();
					if (option == 0){
						setAvailableToChat();
					}else{
						getActivity().finish();
					}
				}
			});

			dialog.show(getFragmentManager(), "ChooseFragmentDialog");
		}else {
			// Drops the candidate just shown. With three hops the list drops to two and the next
			// one is shown; with one hop it drops to zero and noOneFound runs.
			if (mActualUserFound != null && mHopsToChat != null && mHopsToChat.size()>0) {
				mHopsToChat.remove(0);
			}
			
			if (mHopsToChat != null && mHopsToChat.size()<=0) {
				noOneFound();
			} else {
				findPeopleToChat();
			}
		}
	}

	private void setNotAvailableToChat () {
		ParseHop hop = CacheUtil.getInstance(getActivity()).getActualHop();
		hop.put("availableToChat", false);
		// Shares saveHopCallBack with setAvailableToChat; the callback only acts when the flag it
		// reads back is true.
		hop.saveInBackground(new saveHopCallBack());
	}
	
	private void setAvailableToChat() {
		ParseHop hop = CacheUtil.getInstance(getActivity()).getActualHop();
		hop.put("availableToChat", true);
		hop.saveInBackground(new saveHopCallBack());
	}

	private void noOneFound(){
		mKeepFinding.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
		mTextViewFind.setText(getString(R.string.noone_finded));
		mLinearLayoutError.setVisibility(View.GONE);
		mLinearButtons.setVisibility(View.VISIBLE);
		mLinearLayoutText.setVisibility(View.VISIBLE);
		mInterestInfo.setVisibility(View.VISIBLE);
		mLinearLayoutUserFound.setVisibility(View.GONE);
		mStartConversation.setVisibility(View.GONE);
		// Resetting this makes the next Keep Finding open the notify dialog instead of searching
		// again.
		peopleFound = false;
	}

	/**
	 * Do the lookup at the hops table looking for open hops at the same bar
	 * that are available to chat and match the actual user's interests
	 */
	private void findPeopleToChat(){
		mKeepFinding.setVisibility(View.GONE);
		mLinearLayoutError.setVisibility(View.GONE);
		mLinearButtons.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		mLinearLayoutText.setVisibility(View.VISIBLE);
		mLinearLayoutUserFound.setVisibility(View.GONE);
		mStartConversation.setVisibility(View.GONE);
		mInterestInfo.setVisibility(View.VISIBLE);
		mTextViewFind.setText(getString(R.string.finding_people));
		
		// A non-empty list from an earlier search is reused without a query; only a missing or
		// empty list triggers a network search.
		if (mHopsToChat == null || mHopsToChat.size()==0){
			ParseRelation<ParseChat> chatRelations = ParseUser.getCurrentUser().getRelation("chats");
			ParseQuery<ParseChat> chatQuery = chatRelations.getQuery();

			Calendar calendar = Calendar.getInstance();
			// Chats created within the last hour exclude their participants. A chat shared with
			// someone 30 minutes ago hides that person; one from two hours ago does not.
			calendar.add(Calendar.HOUR, -1);
			chatQuery.whereGreaterThan("createdAt", calendar.getTime());

			ParseQuery<ParseUser> parseUserQuery = ParseUser.getQuery();
			// Users whose chats relation holds one of those recent chats, which hopQuery then
			// excludes.
			parseUserQuery.whereMatchesQuery("chats", chatQuery);

			ParseQuery<ParseUser> userMatchQuery = ParseUser.getQuery();
			String actualUserInterestedIn = ParseUser.getCurrentUser().getString("interestedIn");
			String actualUserGender = ParseUser.getCurrentUser().getString("gender");

			// interestedIn "male" or "female" limits candidates to that gender; "both" or a
			// missing value adds no gender filter.
			if (actualUserInterestedIn != null && (!actualUserInterestedIn.equals("both"))){
				userMatchQuery.whereEqualTo("gender", actualUserInterestedIn);
			}

			// A male user skips candidates interested only in women, and a female user skips those
			// interested only in men. Any other or missing gender matches only candidates
			// interested in both.
			if (actualUserGender != null) {
				if(actualUserGender.equals("male")) {
					
					userMatchQuery.whereNotEqualTo("interestedIn", "female");
				}
				
				else if (actualUserGender.equals("female")) {
					userMatchQuery.whereNotEqualTo("interestedIn", "male");
			
					
				}
				
				else //user gender neither male nor female
					userMatchQuery.whereEqualTo("interestedIn", "both"); 
				
			
			}
			else //usuário não selecionou o gênero na edição de perfil
				userMatchQuery.whereEqualTo("interestedIn", "both"); 

			
			ParseQuery<ParseHop> hopQuery = new ParseQuery<ParseHop>(ParseHop.class);
			// Only hops with no end time, at this bar and open to chat, are returned.
			// include("user") loads each user with its hop, so showUserFound can read name and
			// gender directly.
			hopQuery.whereDoesNotExist("endedAt");
			hopQuery.whereEqualTo("bar", mBar);
			hopQuery.whereMatchesQuery("user", userMatchQuery);
			hopQuery.whereDoesNotMatchQuery("user", parseUserQuery);
			hopQuery.whereEqualTo("availableToChat", true);
			hopQuery.include("user");
			hopQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
			hopQuery.setLimit(20);
			hopQuery.findInBackground(new ParseHopFindCallback());
		}else{
			showUserFound(mHopsToChat.get(0));
		}
	}

	
	
	
	/**
	 * Hides every other panel and shows only the error layout, whose Try Again button runs a new
	 * search.
	 */
	private void onError(){
		mLinearLayoutError.setVisibility(View.VISIBLE);
		mLinearLayoutText.setVisibility(View.GONE);
		mLinearLayoutUserFound.setVisibility(View.GONE);
		mLinearButtons.setVisibility(View.GONE);
		
		mKeepFinding.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
	}
	
	/**
	 * Records the hop and its user as the current candidate. The name colour follows gender,
	 * compared without case, and a missing gender leaves the colour unchanged.
	 */
	private void showUserFound(ParseHop hop){
		mActualUserFound = hop.getUser();
		mActualHop = hop;
		mUserName.setText(hop.getUser().getString("name")); 
		if (hop.getUser().getString("gender") != null) {
			if(hop.getUser().getString("gender").equalsIgnoreCase("female")) {//woman
				mUserName.setTextColor(getResources().getColor(R.color.woman_text_color));
			}
			
			else if((hop.getUser().getString("gender").equalsIgnoreCase("male"))) {
				mUserName.setTextColor(getResources().getColor(R.color.man_text_color));
			}
			else //no gender
				mUserName.setTextColor(getResources().getColor(R.color.no_gender_text_color));
			
		}
		mTextViewFind.setText(getString(R.string.someone_finded));

		ImageLoader.getInstance().displayImage(User.getUserImage(hop.getUser()), mUserImage);

		mLinearLayoutUserFound.setVisibility(View.VISIBLE);
		mStartConversation.setVisibility(View.VISIBLE);

		mProgressBar.setVisibility(View.GONE);
		mKeepFinding.setVisibility(View.VISIBLE);
		peopleFound = true;
	}
	
	/**
	 * Also stores the user as the cached match, which onMatchResponse later reads to open the
	 * chat.
	 */
	private void showMatchFound(ParseUser user){
		mActualUserFound = user;
		CacheUtil.getInstance(getActivity()).setUserMatch(user);
		mUserName.setText(user.getString("name")); 
		mTextViewFind.setText(getString(R.string.someone_finded));

		ImageLoader.getInstance().displayImage(User.getUserImage(user), mUserImage);

		mLinearLayoutUserFound.setVisibility(View.VISIBLE);
		mStartConversation.setVisibility(View.VISIBLE);

		mProgressBar.setVisibility(View.GONE);
		mKeepFinding.setVisibility(View.VISIBLE);
		peopleFound = true;
	}

	
	/**
	 * Case canceled exist an chat OBJ and disabled it 
	 */
	private void sendChatCanceled(){
		ParseChat chat = CacheUtil.getInstance(getActivity()).getChat();
		if (chat != null) {
			chat.put("cancelled", true);
			chat.saveInBackground();
			CacheUtil.getInstance(getActivity()).setChat(null);
		}
		
		// The cancel push goes to the user shown, even when no cached chat was found.
		PushUtil.sendPushAndSave(mActualUserFound, "chatCancelled", "{cancelled: true}", true);
	}
	
	/**
	 * Check to be sure that chat OBj exist and that this user was invited
	 * by another people
	 */
	private boolean hasChatAndInvited(){
		// True only when a restored chat exists, a user is shown and someone else sent the chat,
		// so this user is the one being invited.
		if (mChatFound != null && mActualUserFound != null && (!mChatFound.getParseUser("userSent").hasSameId(ParseUser.getCurrentUser()))) {
			return true;
		}
		return false;
	}
	
	/**
	 * An invited user's exit counts as a rejection before the activity closes.
	 */
	public void cancelChat() {
		if (hasChatAndInvited()){
			sendMatchResponse(false);
		}
		
		getActivity().finish();
	}

	private void openChatActivity(ParseBar bar, ParseUser userMatch, boolean accepted){
		try {
			// Loads the user before it is parcelled for ChatActivity; if the fetch fails, the
			// error view is shown and nothing is opened.
			userMatch.fetchIfNeeded();
			
			Intent intent = new Intent(getActivity(), ChatActivity.class);
			intent.putExtra("bar", bar);
			intent.putExtra("userMatch", new UserParcel(userMatch));
			// The inviter's side passes true; it marks the cached chat as accepted and tells
			// ChatActivity.
			if (accepted){
				CacheUtil.getInstance(getActivity()).getChat().put("accepted", true);
				intent.putExtra("accepted", true);
			}
			
			startActivity(intent);
			getActivity().finish();
		} catch (ParseException e) {
			e.printStackTrace();
			onError();
		}
	}
	
	/**
	 * Shows the rejection notice, then calls keepLooking straight away, so the screen moves on
	 * while the dialog is still up.
	 */
	public void rejectedChatResponse(){
		ChooseFragmentDialog dialog = ChooseFragmentDialog.newInstance(R.array.ok_option, getString(R.string.CHAT_NOTIFICATION_NEGATIVE_MSG));
		dialog.setOnOptionClick(new OnListItemClick() {

			@Override
			public void onOptionClick(ChooseFragmentDialog caller, int option) {
				caller.dismiss();
			}
		});

		dialog.show(getFragmentManager(), "ChooseFragmentDialog");
		keepLooking();
		
	}
	
	private void onMatchResponse(boolean response) {
		// A reply counts as accepted only if a cached chat also exists; in every other case it
		// takes the rejection path.
		if (response && CacheUtil.getInstance(getActivity()).getChat() != null) { //The chat was accepted
			openChatActivity(CacheUtil.getInstance(getActivity()).getActualBar(), CacheUtil.getInstance(getActivity()).getUserMatch(), true);
		} else { // The chat was not accepted 
			rejectedChatResponse();
		}
	}

	/**
	 * Expects JSON such as {"response": true}. Malformed JSON is only logged, while valid JSON
	 * without the response key has already cleared the waiting flag.
	 */
	public void notifyMatchResponse(String additionalData){
		try {
			JSONObject data = new JSONObject(additionalData);

			waitingMatchResponse = false;
			onMatchResponse(data.getBoolean("response"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class ParseHopFindCallback implements FindCallback<ParseHop>{

		@Override
		public void done(List<ParseHop> hops, ParseException e) {
			try {
			if (e == null) {
				// The whole list is kept for keepLooking, and the first hop is shown. An empty
				// result shows the nothing-found state, and a query error shows the error view.
				if (hops.size() > 0) {
					mHopsToChat  = hops; 
					showUserFound(hops.get(0));
				}else{
					noOneFound();
				}
			}else{
				onError();
			}
			}catch (Exception ee){
				ee.printStackTrace();
			}
		}
	}
	
	private class saveHopCallBack implements SaveCallback{

		@Override
		public void done(ParseException error) {
			// Closes the screen only when the save succeeded and the cached hop reads
			// availableToChat true, the value setAvailableToChat writes. cancelChat first rejects
			// any invite this user had received.
			if (isAdded() && !isRemoving() && error == null && CacheUtil.getInstance(getActivity()).getActualHop().getBoolean("availableToChat")) {
				cancelChat();
				getActivity().finish();
			}
		}
	}
	
	private class SaveChatCallBack implements SaveCallback{

		private ParseChat mChat;
		
		public SaveChatCallBack(ParseChat chat) {
			mChat = chat;
		}
		
		@Override
		public void done(ParseException error) {
			// Runs after the new chat has its object id. That id is needed for the relation, the
			// push payload and the local row.
			if(getActivity() != null && isAdded() && !isRemoving() && error == null ){
				onWaitPeopleRespond();
				
				ParseUser user = ParseUser.getCurrentUser();
				ParseRelation<ParseChat> relation = user.getRelation("chats");
				// Adding the chat to this user's chats relation is what keeps this pair out of
				// each other's searches for the next hour.
				relation.add(mChat);
				user.saveInBackground();

				sendMatchRequest(mChat);

				
				CacheUtil.getInstance(getActivity()).setChat(mChat);
				// The cache now holds the chat and marks this user as the inviter, so a recreated
				// screen restores the waiting state through setMatchChat.
				CacheUtil.getInstance(getActivity()).setIsChatInviter(true);

				try {
					Chat chat = new Chat(mChat.getObjectId(), ParseUser.getCurrentUser().getObjectId(), true);
					DatabaseManager.getHelper().getChatDao().create(chat);
				} catch (SQLException e) {
					DebugUtil.log(e);
				}
			} else if (isAdded() && !isRemoving() && error != null) {
				// No invitation went out: the error view offers to try again.
				DebugUtil.log(error);
				onError();
			}
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The home button behaves exactly like the back button.
		if (id == android.R.id.home) {
			getActivity().onBackPressed();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	private OnClickListener onCancelChat = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			CacheUtil.getInstance(getActivity()).setUserMatch(null);
			// If this user's invite is still pending, it is withdrawn before the screen closes;
			// cancelChat then also rejects an invite this user received.
			if (isWaitingMatchResponse()) {
				waitingMatchResponse = false;
				sendChatCanceled();
			}
			cancelChat();						
					
		}
	}	;

	private OnClickListener onKeepFinding = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Clears the cached match before moving on, so a later reply cannot open a chat with
			// the skipped user.
			CacheUtil.getInstance(getActivity()).setUserMatch(null);
			keepLooking();

		}
	};

	private OnClickListener onTryAgain = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			CacheUtil.getInstance(getActivity()).setUserMatch(null);
			findPeopleToChat();

		}
	};

	private OnClickListener onStartConversation = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Chat.endUpAllChats runs before both branches, whether an invite is being accepted or
			// a new one created.
			Chat.endUpAllChats();
			
			if (hasChatAndInvited()){
				Chat.persistChat(getActivity());
				sendMatchResponse(true);
			}else {
				// As inviter, a new chat links this user, the candidate and this user's hop. The
				// save callback sends the invite and sets the waiting state.
				ParseChat chat = new ParseChat();
				chat.put("userSent",ParseUser.getCurrentUser());
				chat.put("userReceived", mActualUserFound);
				chat.put("hop", CacheUtil.getInstance(getActivity()).getActualHop());//Cria uma conversa com a hop
				chat.saveInBackground(new SaveChatCallBack(chat));

				// Cached as soon as the save is started, before its result is known, so
				// onMatchResponse can open the chat later.
				CacheUtil.getInstance(getActivity()).setUserMatch(mActualUserFound);
			}
		}
	};

	public static class Builder{
		private final Bundle mArgs = new Bundle();
		
		public Builder setBar(ParseBar bar) {
			mArgs.putParcelable("bar", bar);
			
			return this;
		}

		/**
		 * Marks the fragment as opened for a known match. The chat itself is read from the cache,
		 * not from this id.
		 */
		public Builder setMatchFound(String chatId) {
			mArgs.putString("chatId", chatId);
			mArgs.putBoolean("matchFound", true);
			
			return this;
		}

		/**
		 * Only has an effect together with setMatchFound, because onViewCreated checks matchFound
		 * first.
		 */
		public Builder setResponse(boolean response) {
			mArgs.putBoolean("response", response);
			
			return this;
		}
		
		public MeetPeopleFragment build(){
			MeetPeopleFragment fragment = new MeetPeopleFragment();
			fragment.setArguments(mArgs);
			
			return fragment;
		}
	}
}
