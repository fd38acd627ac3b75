/*
 * Shows one chat's conversation inside the sliding-menu activity. The screen has a message list
 * with a send box and a text search, and group chats also get a switchable participant list. The
 * chat is looked up by the "chat_id" argument in several lifecycle and header callbacks and stored
 * in the shared chat field that the other methods read. Sent, reloaded or pushed messages are fed
 * back through ChatMessageListAdapter.setMessages, which reapplies the current search text through
 * performFilter. The fragment subscribes to server notifications in onResume and unsubscribes in
 * onDestroy; each refresh path ends by marking messages read and telling the activity to refresh
 * its menu.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.chats;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ChatInfo;
import ru.telrenor.exhibition.event.model.ChatMessage;
import ru.telrenor.exhibition.event.model.ChatUser;
import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.model.UserInfo;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.service.NetworkUtil;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.ServerNotificationsHandler;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.exhibition.event.widget.TypefaceGetter;
import ru.telrenor.mea.medlab2018.R;

public class ChatMessagesFragment extends BaseItemFragment implements OnEditorActionListener, OnClickListener, ServerNotificationsHandler,TextWatcher {
	/**
	 * Set in onCreateView; reloadChat's callback stops its spinner, and the list's touch listener
	 * starts it when the user releases at the bottom of the list.
	 */
	SwipeRefreshLayout mySwipeRefreshLayout;

	
	private static int mItemName = R.string.item_chats;
	private static int mItemIcon = R.drawable.ic_menu_chats;
	private static int mItemIconSmall = R.drawable.ic_menu_chats_small;

	/**
	 * Sender name colours, picked by message.from modulo the array length; for example, sender id
	 * 10 gives 10 % 7 = 3, the dark green entry.
	 */
	static final int[] COLORS = new int[] {
		Color.rgb(0x7f, 0x00, 0x00),
		Color.rgb(0x7f, 0x40, 0x00),
		Color.rgb(0x7f, 0x7f, 0x00),
		Color.rgb(0x00, 0x7f, 0x00),
		Color.rgb(0x00, 0x00, 0x7f),
		Color.rgb(0x25, 0x00, 0x41),
		Color.rgb(0x48, 0x00, 0x7f),
	};

	/**
	 * Dispatches menu actions by the string resource id of the chosen MenuRecord; the header icon
	 * and the add-more button reuse it with fixed ids.
	 */
	@Override
	public void handleContextMenuClick(int TAG) {
        Log.d("SBE/handleContextMenu", "TAG:" + TAG + ":2131230843");

		switch (TAG) {
		// Opens the invite screen for this existing group chat rather than creating a new one,
		// passing the current chat id.
		case R.string.invite_chat:
			ChatInviteFragment inviteFragment = new ChatInviteFragment();
			Bundle args = new Bundle();
			args.putBoolean("new_chat", false);
			args.putBoolean("group_chat", true);
			args.putInt("chat_id", chat.id);
			inviteFragment.setArguments(args);
			((SlidingMenuActivity) getActivity()).putContentOnTop(inviteFragment);
			break;
		case R.string.rename_chat:
			ChatRenameFragment renameFragment = new ChatRenameFragment();
			Bundle params = new Bundle();
			params.putInt("chat_id", chat.id);
			renameFragment.setArguments(params);
			((SlidingMenuActivity) getActivity()).putContentOnTop(renameFragment);
			break;
		case R.string.delete_chat:
			confirmDeleteChat();
			break;
		case R.string.exit_chat:
			confirmExitChat();
			break;
		// Search toggles the search form between shown and hidden; the null check covers layouts
		// without that form.
		case R.string.search:
			View v = getView().findViewById(R.id.search_form);
			if (v!=null)
				v.setVisibility((v.getVisibility()!=View.GONE?View.GONE:View.VISIBLE));
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on every return to the screen, so the menu refresh, the subscription and the offline
	 * state of the input are re-evaluated each time, not only at creation.
	 */
	public void onResume() {
		super.onResume();
		((SlidingMenuActivity) getActivity()).notifyDatasetChanged();
		((SlidingMenuActivity) getActivity()).subscribeForServerUpdates(this);
		
		EditText eMessage = (EditText) getView().findViewById(R.id.chat_message_body);
		TextView twMessage =(TextView) getView().findViewById(R.id.chat_message_warn);
		// With no connection the warning is shown and typing is disabled; sendMessage checks
		// connectivity again, because the state can change while the screen is open.
		if (NetworkUtil.getConnectivityStatus(getActivity()) == NetworkUtil.TYPE_NOT_CONNECTED) {
			twMessage.setVisibility(View.VISIBLE);
			eMessage.setEnabled(false);
		} else {
			twMessage.setVisibility(View.GONE);
			eMessage.setEnabled(true);
		}
	}
	
	@Override
	public void onDestroy() {
		((SlidingMenuActivity) getActivity()).unsubscribeFromServerUpdates(this);
		super.onDestroy();
	}
	
	/**
	 * Re-reads the chat from user info before choosing the menu, so the shared chat field is
	 * current even if this runs before onCreateView. Personal chats offer only search, group chats
	 * add invite and rename.
	 */
	@Override
	public MenuRecord[] getContextItems() {
		UserInfo ui = getUserInfo();
		chat = ui.findChatById(getArguments().getInt("chat_id"));
		return chat.isPersonal(ui.me.id) ? PERSONAL_MENU : GROUP_MENU;
	}

	@Override
	public boolean hasContextMenu() {
		return false;
	}

	/**
	 * Delete and exit entries are handled in handleContextMenuClick but appear in neither menu
	 * array.
	 */
	static MenuRecord[] PERSONAL_MENU = {
		new MenuRecord(R.string.search, R.drawable.ic_search_icon),
	};

	static MenuRecord[] GROUP_MENU = {
		new MenuRecord(R.string.invite_chat, R.drawable.ic_menu_participants_small),
		new MenuRecord(R.string.rename_chat, R.drawable.ic_menu_notes_small),
		new MenuRecord(R.string.search, R.drawable.ic_search_icon),
	};
	
	/**
	 * Also refreshes the chat and me fields from the application. A personal chat shows the other
	 * participant's photo, or the placeholder when the contact or its URL is missing; a group chat
	 * gets a tappable icon that opens renaming.
	 */
	@Override
	public View getTopRightView(Activity context) {
		
		chat = EventApplication.getInstance().getUserInfo()
		.findChatById(getArguments().getInt("chat_id"));
		me = EventApplication.getInstance().getUserInfo().me;
		
		View iv = View.inflate(context, R.layout.rename_chat_icon,null);
		if (chat.isPersonal(me.id)) {
			// The cast relies on the root of rename_chat_icon being an ImageView.
			ImageView icon = (ImageView) iv;
			ImageLoader imageLoader = EventApplication.getInstance().getImageLoader();
			icon.setImageResource(R.drawable.ic_profile_no_photo);
			ContactInfo c = EventApplication.getInstance().getEventInfo().findContactById(chat.getOpponent(me.id));
			String photoUrl = (c==null?"":c.photo_url);
			if (!TextUtils.isEmpty(photoUrl)) {
				// The tag records which URL this view expects while the image loader fetches it.
				icon.setTag(photoUrl);
				imageLoader.DisplayImage(photoUrl, R.drawable.ic_profile_no_photo, icon);
			}
		} else {
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					handleContextMenuClick(R.string.rename_chat);
				}
			});
		}
		return iv;
	}

	/**
	 * Shared state: the current chat, the signed-in user's contact, and the message adapter. These
	 * are reassigned by several callbacks and read by all the others.
	 */
	ChatInfo chat;
	ContactInfo me;
    ChatMessageListAdapter mAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View out = inflater.inflate(R.layout.fragment_chat_detail, null);
		
		EditText messageInput = (EditText)out.findViewById(R.id.chat_message_body);
		final ListView list = (ListView) out.findViewById(R.id.chat_messages);
		
		messageInput.setOnEditorActionListener(this);

		messageInput.setImeOptions(EditorInfo.IME_ACTION_SEND); 
		out.findViewById(R.id.chat_send_message).setOnClickListener(this);

		chat = getUserInfo().findChatById(getArguments().getInt("chat_id"));
		me = getUserInfo().me;

		// The adapter starts with the chat's own message list, not a copy, so messages added to
		// chat.messages belong to the same list that is shown.
		mAdapter = new ChatMessageListAdapter(getActivity(), chat.messages, chat, me.id);
        list.setAdapter(mAdapter);
		list.post(new Runnable() {
			@Override
			public void run() {
				// Select the last row so it will scroll into view...
				list.smoothScrollToPosition(chat.messages.size());				
			}
		});

		// Marks everything read locally and sends the returned ids to the server, so opening the
		// chat clears its unread state on both sides.
		String ids = chat.markAllRead(getActivity());
		getApiService().postChatRead(chat.id, ids);
		
		// Closed or deleted chats stay readable, but the input form is hidden so nothing can be
		// sent.
		if (chat.closed || chat.is_deleted) {
        	out.findViewById(R.id.chat_message_form).setVisibility(View.GONE);
        }
		
        final ListView participants = (ListView) out.findViewById(R.id.participant_list);
		// Builds a copy of the chat's users without the signed-in user; removal happens after the
		// loop so the list isn't changed while it is being iterated.
		ArrayList<ChatUser> chatUsers = new ArrayList<ChatUser>();
		chatUsers.addAll(chat.users);
		ChatUser meChat = null;
		for (ChatUser cu:chatUsers) {
			if (cu.id == me.id) {
				meChat =  cu;
			}
		}
		if (meChat != null)
			chatUsers.remove(meChat);
		
		Collections.sort(chatUsers, new Comparator<ChatUser>() {
			@Override
			public int compare(ChatUser lhs, ChatUser rhs) {
				// String.valueOf turns a null name into the text "null", so users without a name
				// still sort instead of failing.
				return String.valueOf(lhs.name).compareToIgnoreCase(String.valueOf(rhs.name));
			}
		});
		
		participants.setAdapter(new ContactListAdapter(chatUsers));
		// Only group chats show the messages/participants switcher; the messages tab starts
		// selected to match the initially visible list.
		if (!chat.isPersonal(me.id)) {
			out.findViewById(R.id.participant_list_wrap).setVisibility(View.VISIBLE);
			final TextView sw_messages =(TextView)out.findViewById(R.id.chat_switch_messages);
			final TextView sw_users = (TextView)out.findViewById(R.id.chat_switch_participants);
			sw_messages.setSelected(true);
			sw_messages.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleMessagesUsers(true);
				}
			});
			sw_users.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleMessagesUsers(false);
					}
			});
		}
		
		final EditText searchInput = (EditText)out.findViewById(R.id.filter);
		searchInput.addTextChangedListener(this);
		searchInput.setOnEditorActionListener(this);
		// Closing the search hides the close icon, clears the text and re-filters; with empty text
		// every message matches, so the full list returns.
		out.findViewById(R.id.search_close_icon).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
				searchInput.setText("");
				performFilter();			}
		});
		
		
		out.findViewById(R.id.add_more).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handleContextMenuClick(R.string.invite_chat);
			}
		});
		
		//  reload logic
		mySwipeRefreshLayout = (SwipeRefreshLayout)out.findViewById(R.id.swiperefresh);
		
		mySwipeRefreshLayout.setOnRefreshListener(
		    new SwipeRefreshLayout.OnRefreshListener() {
		        @Override
		        public void onRefresh() {
		            // This method performs the actual data-refresh operation.
		            // The method calls setRefreshing(false) when it's finished.
		            reloadChat();
		        }
		    }
		);

		// On finger release, a reload starts only when the last adapter row is visible and its
		// bottom edge lies inside the list, that is, when the list is scrolled fully to the end.
		list.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) 
					if ((list.getLastVisiblePosition() == (list.getAdapter().getCount() -1)) && list.getChildCount() > 0 && (list.getChildAt(list.getChildCount() - 1).getBottom() <= list.getHeight())) {
						mySwipeRefreshLayout.setRefreshing(true);

		            	reloadChat();
					} 
				// Returning false leaves the touch unconsumed, so the list still scrolls and
				// handles clicks normally.
				return false;
			}
		});
		
		return out;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (v.getId() == R.id.chat_message_body)
			sendMessage();
		
		if (v.getId() == R.id.filter)
			performFilter();
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.chat_send_message)
			sendMessage();
		
		if (v.getId() == R.id.find)
			performFilter();
	}

	/**
	 * Filtering runs asynchronously through the adapter's Filter, so the list updates later in
	 * publishResults, not when this returns.
	 */
	void performFilter() {
		String text = ((EditText)getView().findViewById(R.id.filter)).getText().toString();
        mAdapter.getFilter().filter(text);
        
        try {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // Any exception from hiding the keyboard, for example when no view has focus, is
            // ignored so filtering still goes ahead.
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);            
        } catch (Exception e) {}
	}

	/**
	 * Offline sends are refused with a toast and the typed text stays. Online, the input is
	 * cleared and the keyboard hidden before the length check, so an empty send also clears the
	 * box.
	 */
	void sendMessage() {
		if (NetworkUtil.getConnectivityStatus(getActivity()) == NetworkUtil.TYPE_NOT_CONNECTED) {
			ViewUtils.createToastDialog(getActivity(), getString(R.string.no_network_connection_here), Toast.LENGTH_LONG).show();
		} else {			
	        EditText input = (EditText) getView().findViewById(R.id.chat_message_body);
	
	        String msg = input.getText().toString();
	        input.setText("");
	        
	        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
	                Context.INPUT_METHOD_SERVICE);
	        try {
	            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);            
	        } catch (Exception e) {}
	        
	        if (msg.length() > 0) {
	            if (chat != null) {
	                ChatMessage cm = new ChatMessage();
	                cm.from = me.id;
	                cm.message = msg;
	                // The message is appended locally first so it appears at once; setMessages
	                // re-runs the current search filter over the updated list before the API call
	                // posts it.
	                chat.messages.add(cm);
	                chat.last_message = cm.date;
	                mAdapter.setMessages(chat.messages);
	                mAdapter.notifyDataSetChanged();
	                getApiService().postChatMessage(chat.id, cm);
	                
	        		final ListView list = (ListView) getView().findViewById(R.id.chat_messages);
	        		// Scrolling is posted so it runs after the list has laid out the new row.
	        		list.post(new Runnable() {
	        			@Override
	        			public void run() {
	        				// Select the last row so it will scroll into view...
	        				list.smoothScrollToPosition(chat.messages.size());				
	        			}
	        		});
	            }
	        } else {
	        	// Empty text gets a hint toast instead of a send.
	        	ViewUtils.createToastDialog(getActivity(), "Пожалуйста, добавьте текст сообщения", Toast.LENGTH_LONG).show();
	        }
		}
	}

	@Override
	public String getHeaderTitle(Activity context) {
		UserInfo ui = getUserInfo();
		chat = ui.findChatById(getArguments().getInt("chat_id"));
		String title;
		if (chat.isPersonal(ui.me.id)) { 
			title = chat.defaultTitle(ui.me.id);
			if (title.length() > 12)
				title = title.substring(0,12) + "…";
		} else { 
			title = chat.preferredTitle(ui.me.id);
			if (title.length() > 12)
				title = title.substring(0,12) + "…";
		}
		return title;
	}

	/**
	 * Shows two lists: mList is what the rows display, and originalMessages is the full source
	 * that filtering reads. getCount and getView use mList, so after a filter only the matching
	 * messages are shown.
	 */
	class ChatMessageListAdapter extends ArrayAdapter<ChatMessage> implements Filterable {
		private int myId;
	    private String mHighlightText = "";
		ImageLoader imgLoader;
		private ChatInfo mChat;

	    public ChatMessageListAdapter(Context context, List<ChatMessage> objects, ChatInfo chat, int meId) {
	        super(context, R.layout.chat_message_item, objects);
	        myId = meId;
	        mChat = chat;
		    mList = objects;
		    originalMessages = objects;
			imgLoader = EventApplication.getInstance().getImageLoader();
	    }

	    List<ChatMessage>mList;
	    List<ChatMessage>originalMessages;

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			View out;

			if (convertView != null) {
	            out = convertView;
	        } else {
	            out = View.inflate(getContext(), R.layout.chat_message_item, null);
	        }
	        
	        // Rows read from mList, not from the ArrayAdapter's own item storage, so filtered
	        // results and the row count stay in step.
	        final ChatMessage message = mList.get(position); 
	        
	        ChatMessage previousOne;
	        if (position > 0) 
	            previousOne = mList.get(position-1); 
	        else
	        	previousOne = null;

	        String userName;
	        
	        if (message.from == myId)
	        	userName = getContext().getString(R.string.chat_me);
            else
            	userName = mChat.userName(message.from);

	        TextView twName = (TextView) out.findViewById(R.id.chat_message_user);
	        // Sender names appear only in group chats; this reads the fragment's chat and me
	        // fields, not the adapter's own copies.
	        if (!chat.isPersonal(me.id)) {
	        twName.setText(userName + ":");
	        twName.setTextColor(COLORS[message.from % COLORS.length]);
	        twName.setVisibility(View.VISIBLE);
	        } else {
		        twName.setVisibility(View.GONE);
	        }

            String thisDate = message.getFormattedDate();
            String thatDate = (previousOne == null ? "" : previousOne.getFormattedDate());
            // The date header shows only where the formatted date differs from the previous row's.
            // The first row has no predecessor and is compared against an empty string.
            if (!thatDate.equals(thisDate)) {
            	((TextView) out.findViewById(R.id.chat_message_date)).setText(thisDate);
            	((TextView) out.findViewById(R.id.chat_message_date)).setVisibility(View.VISIBLE);
            } else {
            	((TextView) out.findViewById(R.id.chat_message_date)).setVisibility(View.GONE);
            }

	        String messageText = message.message;
	        
	        ((TextView) out.findViewById(R.id.chat_message_text_to_me)).setText(messageText);
            // Each row holds both a from-me and a to-me bubble; one is shown and the other hidden
            // according to the sender. Both time labels are filled.
            if (message.from == myId) {
            	((TextView) out.findViewById(R.id.chat_message_text_from_me)).setText(messageText);
        		out.findViewById(R.id.message_from_me).setVisibility(View.VISIBLE);
    			out.findViewById(R.id.message_to_me).setVisibility(View.GONE);
            } else {
            	((TextView) out.findViewById(R.id.chat_message_text_to_me)).setText(messageText);
        		out.findViewById(R.id.message_from_me).setVisibility(View.GONE);
    			out.findViewById(R.id.message_to_me).setVisibility(View.VISIBLE);
            }
            
            String messageTime = message.getFormattedTime();	            
            
            ((TextView) out.findViewById(R.id.chat_message_time_to_me)).setText(messageTime);
            ((TextView) out.findViewById(R.id.chat_message_time_from_me)).setText(messageTime);
        	return out;		
	    }

        Filter filter;

        @Override
        public Filter getFilter() {
                // Kept for the adapter, so quick successive filterings share one worker thread and
                // publish in order.
                if (filter == null) filter = new Filter() {

                        @SuppressWarnings("unchecked")
                        @Override
                        protected void publishResults(CharSequence constraint, FilterResults results) {
                               // Runs on the UI thread and swaps the displayed list for the
                               // filtered one; originalMessages is left alone, so a later, wider
                               // search still sees every message.
                               mList = (List<ChatMessage>) results.values;
                               notifyDataSetChanged();
                        }

                        @Override
                        protected FilterResults performFiltering(CharSequence constraint) {
                                // Runs on the filter's worker thread; the lower-cased constraint
                                // is stored in the adapter's text field, which applyFilters reads.
                                text = constraint.toString().toLowerCase();
                                List<ChatMessage> FilteredArrList = applyFilters();

                                FilterResults results = new FilterResults();
                                results.count = FilteredArrList.size();
                                results.values = FilteredArrList;

                                return results;
                        }
                };

                return filter;
         }

        /**
         * Current lower-cased search text, matched by applyFilters.
         */
        String text = "";
		/**
		 * Stores the typed text and redraws the rows; the list itself is narrowed only when
		 * performFilter runs.
		 */
		public void setHighlight(String text) {
			mHighlightText  = text;
			notifyDataSetChanged();
		}

		public int getCount() {
	        return mList.size();
	    }

		/**
		 * Case-insensitive substring match over the full message list, keeping the original order;
		 * for example, "hel" keeps "Hello there" and drops "Bye".
		 */
		List<ChatMessage> applyFilters() {
			List<ChatMessage> filtered = new ArrayList<ChatMessage>();
			for (int i=0;i<originalMessages.size();i++) {
				ChatMessage cm = originalMessages.get(i);
				if (cm.message.toLowerCase().contains(text)) {
					filtered.add(cm);
				}
			}
			return filtered;
		}

		/**
		 * Replaces the source list and re-filters with the search box's current text, so newly
		 * arrived messages are shown only if they match it.
		 */
		public void setMessages(ArrayList<ChatMessage> messages) {
			originalMessages = messages;
			performFilter();
		}
	}

	/**
	 * Tells the menu whether chats are enabled for this event's content.
	 */
	public static boolean isVisibleForUser() {
		return getEventInfo().contentVisibility.getChats();
	}

	@Override
	public boolean canHandleServerNotification(Bundle data) {
		String alert_type = data.getString("alert_type");
		return "chat_message".equals(alert_type);
	}

	@Override
	public void handleServerNotification(Bundle data, long push_id) {
		String alert_type = data.getString("alert_type"); 
		Object oid = data.get("id");
		// The id may arrive as any type, so it is parsed from its string form; a missing id
		// becomes 0.
		int id = (oid == null ? 0 : Integer.valueOf(oid.toString()));
		Log.d("SBE/Chats", "Alert:" + alert_type + ":ID:" + id + ":ChatId:" + chat.id);

		// ignore notifications for other chats
		if (id != chat.id)
			return;

		// This local chat hides the field of the same name; for this chat, it is marked read, the
		// adapter's source is reset to its messages, and the activity's menu is refreshed.
		ChatInfo chat = getUserInfo().findChatById(id);
		String user = data.getString("user");
		
		if ("chat_message".equals(alert_type)) {
			if (chat.id != this.chat.id)
				((SlidingMenuActivity)getActivity()).notifyDatasetChanged();
			else {
				this.chat.markAllRead(getActivity());
				mAdapter.setMessages(this.chat.messages);
				mAdapter.notifyDataSetChanged();
				((SlidingMenuActivity)getActivity()).notifyDatasetChanged();
			}
        }
	}

	/**
	 * Participant rows: the name from the chat user, plus job, company and photo from the event's
	 * contact record when one exists.
	 */
	private class ContactListAdapter extends ArrayAdapter<ChatUser> {
		ImageLoader imgLoader;

		public ContactListAdapter(ArrayList<ChatUser> contacts) {
			super(getActivity(), R.layout.contact_row2, contacts);
			imgLoader = EventApplication.getInstance().getImageLoader();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View out;

			if (convertView != null) {
				out = convertView;
			} else {
				out = View.inflate(getContext(), R.layout.contact_row2, null);
			}

			ChatUser cu = getItem(position);

			((TextView) out.findViewById(R.id.fullName)).setText(cu.name);
			ContactInfo ci = getEventInfo().findContactById(cu.id);

			ImageView photo = ((ImageView) out.findViewById(R.id.photo));
			// The placeholder and tag are reset before binding so a recycled row never keeps the
			// previous contact's photo.
			photo.setImageResource(R.drawable.ic_profile_no_photo);
			photo.setTag(null);
			
			if (ci != null) {
				((TextView) out.findViewById(R.id.speaker_job)).setText(ci.job_title);
				((TextView) out.findViewById(R.id.speaker_company)).setText(ci.company_name);
			
				// A photo is loaded only for URLs starting with "http"; any other value leaves the
				// placeholder.
				if (ci.photo_url != null && ci.photo_url.startsWith("http")) {
					photo.setTag(ci.photo_url);
					imgLoader.DisplayImage(ci.photo_url, R.drawable.ic_profile_no_photo, photo);
				}
			} else {
				((TextView) out.findViewById(R.id.speaker_company)).setText("");
				((TextView) out.findViewById(R.id.speaker_job)).setText("");
			}
			out.findViewById(R.id.chat_status).setVisibility(View.GONE);
			return out;
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		  String text = s.toString().toLowerCase();
		  if (text.length() > 0)
			  getView().findViewById(R.id.search_close_icon).setVisibility(View.VISIBLE);		 	  
		  else
			  getView().findViewById(R.id.search_close_icon).setVisibility(View.GONE);		 	  
		  
		  mAdapter.setHighlight(s.toString().toLowerCase());
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
	
	/**
	 * After confirmation the server is told to delete the chat, which is then flagged deleted and
	 * closed locally, deactivated for the signed-in user, and the activity steps back from this
	 * screen.
	 */
	void confirmDeleteChat() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.sure_to_delete_this_chat));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
		        ApiService api = getApiService();
		        api.postChatDelete(chat.id);
		        chat.is_deleted = true;
		        chat.closed = true;
		        chat.deactivate(getUserInfo().me.id);
		        dialog.dismiss();
		        ((SlidingMenuActivity) getActivity()).makeContentStepBack();
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                 dialog.dismiss();
            }
        });
        builder.show();		
	}
	
	/**
	 * Leaving differs from deleting: the chat is marked closed but not deleted before the user is
	 * deactivated and the screen is left.
	 */
	void confirmExitChat() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.sure_to_exit_chats));
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.dismiss();
        		ApiService api = getApiService();
        		api.postChatLeave(chat.id);
        		chat.closed = true;
        		chat.deactivate(getUserInfo().me.id);
        		((SlidingMenuActivity)getActivity()).makeContentStepBack();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                 dialog.dismiss();
            }
        });
        builder.show();
	}

    /**
     * Switches between the message list and the participant list, keeping each tab's selected
     * state opposite to the other's.
     */
    void toggleMessagesUsers(boolean toMessages) {
        View messagesWrap = getView().findViewById(R.id.chat_messages_wrap);
        View participantsWrap = getView().findViewById(R.id.participant_list_wrapper);
		TextView sw_messages =(TextView)getView().findViewById(R.id.chat_switch_messages);
        TextView sw_users = (TextView)getView().findViewById(R.id.chat_switch_participants);
        
        sw_messages.setSelected(toMessages);
        sw_users.setSelected(!toMessages);
        
        // Each tab is bold while selected and normal otherwise, using the MEDIUM typeface from
        // TypefaceGetter.
        sw_users.setTypeface(TypefaceGetter.getTypeface(getActivity(), TypefaceGetter.MEDIUM), (toMessages?Typeface.NORMAL:Typeface.BOLD));
        sw_messages.setTypeface(TypefaceGetter.getTypeface(getActivity(), TypefaceGetter.MEDIUM), (!toMessages?Typeface.NORMAL:Typeface.BOLD));

		if (toMessages) {
			messagesWrap.setVisibility(View.VISIBLE);
			participantsWrap.setVisibility(View.GONE);
		} else {
			messagesWrap.setVisibility(View.GONE);
			participantsWrap.setVisibility(View.VISIBLE);
		}
    }

    /**
     * Asks the API service for this chat's latest messages; the list and menu are refreshed only
     * in the callback.
     */
    void reloadChat() {
		ApiService srv = getApiService();
		
		// The callback runs after the asynchronous chat update; it stops the refresh spinner first
		// and then marks messages read and refreshes both the list and the menu, unless the user
		// has left the chat by then.
		srv.getUpdateForChat(chat, new Runnable() {
			@Override
			public void run() {
				// This method is called when the asynchronous update to Messages finishes
				if (getActivity() == null) return;
				// Called before the rest of the refresh so the spinner stops even if the touch
				// listener, not a swipe, started it.
				mySwipeRefreshLayout.setRefreshing(false);

				chat.markAllRead(getActivity());
				mAdapter.setMessages(chat.messages);
				mAdapter.notifyDataSetChanged();
				((SlidingMenuActivity) getActivity()).notifyDatasetChanged();
			}
		});
	}
}
