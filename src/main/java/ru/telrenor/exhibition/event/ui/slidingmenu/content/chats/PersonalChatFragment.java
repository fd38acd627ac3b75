/*
 * Shows the user's personal chats as a plain list of item views rebuilt by hand from a
 * ChatListAdapter, with a blank-slate view when there are none. Each resume rebuilds the adapter
 * and subscribes the fragment for server updates, and onDestroy unsubscribes it. Pull-to-refresh
 * asks the API service to update all chats, then rebuilds the list on the UI thread. Tapping an
 * item opens that chat's messages, the create button opens the invite screen for a new personal
 * chat, and an incoming chat_message notification registers an unknown chat and redraws the list.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.chats;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.HashSet;

import ru.telrenor.exhibition.event.model.ChatInfo;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.ServerNotificationsHandler;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.mea.medlab2018.R;

public class PersonalChatFragment extends BaseItemFragment implements AdapterView.OnItemClickListener, ServerNotificationsHandler, View.OnClickListener {

	private static int mItemName = R.string.item_chats_more;
	private static int mItemIcon = R.drawable.ic_menu_chats;
	private static int mItemIconSmall = R.drawable.ic_menu_chats_small;

	/**
	 * Rebuilt on every reloadChatsUI; renderChats and handleServerNotification read it, so they
	 * rely on a resume having happened first.
	 */
	ChatListAdapter mAdapter;
	SwipeRefreshLayout mySwipeRefreshLayout;
	/**
	 * The same set instance is passed to every rebuilt adapter as its checkbox ids, so it outlives
	 * adapter rebuilds.
	 */
	HashSet<Integer> ids = new HashSet<Integer>();

	public static boolean isVisibleForUser() {
		return getEventInfo().contentVisibility.getChats();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View out = inflater.inflate(R.layout.chats_personal, null);
		mySwipeRefreshLayout = (SwipeRefreshLayout) out.findViewById(R.id.swiperefresh);
		mySwipeRefreshLayout.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						reloadChats();
					}
				}
				);
		return out;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is rebuilt before subscribing, so a notification arriving afterwards finds
		// mAdapter already set.
		reloadChatsUI();
		((SlidingMenuActivity)getActivity()).subscribeForServerUpdates(this);
	}

	void reloadChatsUI() {
		ArrayList<ChatInfo> chats = getChats();

		View out = getView();
		// An empty chat list shows the blank-slate view; the list is still rendered, just with no
		// items.
		if (chats.size() == 0) {
			out.findViewById(R.id.chat_blank_slate).setVisibility(View.VISIBLE);
		} else {
			out.findViewById(R.id.chat_blank_slate).setVisibility(View.GONE);
		}

		out.findViewById(R.id.do_create_new_chat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleContextMenuClick(R.string.new_chat);
			}
		});

		// A fresh adapter each time picks up the current chat list; the layout, checkbox and chat
		// source come from the overridable hooks below.
		mAdapter = new ChatListAdapter(getActivity(), chats);
		mAdapter.setLayout(getItemLayout());
		mAdapter.setCheckboxVisibility(getCheckBoxVisibility());
		mAdapter.setCbIds(ids);
		mAdapter.setUserId(getUserInfo().me.id);

		renderChats();
	}

	/**
	 * The container is a plain ViewGroup, not an AdapterView, so every item is inflated from the
	 * adapter and added again with no recycling, and clicks reach this fragment's onClick. Nothing
	 * happens if the view or the container is absent.
	 */
	void renderChats() {
		if (getView() != null) {
			ViewGroup list = (ViewGroup) getView().findViewById(R.id.personal_chats_list);
			if (list != null) {
				list.removeAllViews();
				for (int i = 0; i< mAdapter.getCount(); i++) {
					View item =  mAdapter.getView(i, null, null);
					item.setOnClickListener(this);
					list.addView(item);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		((SlidingMenuActivity)getActivity()).unsubscribeFromServerUpdates(this);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle params = new Bundle();
		// Expects the clicked view's tag to be the chat id as an Integer; a missing or other-typed
		// tag throws on the cast.
		params.putInt("chat_id", (Integer)view.getTag());
		ChatMessagesFragment detailFragment = new ChatMessagesFragment();
		detailFragment.setArguments(params);

    	SlidingMenuActivity slidingMenuActivity = SlidingMenuActivity.getSlidingMenuActivity(getActivity());
    	slidingMenuActivity.putContentOnTop(detailFragment);
	}

	/**
	 * Package-private hooks that subclasses in this package can override to change the item
	 * layout, the source list and checkbox display.
	 */
	int getItemLayout() {
		return R.layout.personal_chat_item;
	}

	ArrayList<ChatInfo> getChats() {
		return getUserInfo().getPersonalChats();
	}

	@Override
	public MenuRecord[] getContextItems() {
		return new MenuRecord[] { new MenuRecord(R.string.search, R.drawable.ic_search_icon) };
	}

	@Override
	public void handleContextMenuClick(int titleId) {
		Log.d("SBE/handleContextMenu", "TAG:" + titleId + ":2131230843");
		switch (titleId) {

		// Reveals the search form if this layout has one; layouts without it are left unchanged.
		case R.string.search:
			View v = getView().findViewById(R.id.search_form);
			if (v != null) {
				v.setVisibility(View.VISIBLE);
			}
			break;

		// Also reached from the create button; the flags ask the invite screen for a new chat that
		// is not a group chat.
		case R.string.new_chat:
			Fragment inviteFragment = new ChatInviteFragment();
			Bundle args = new Bundle();
			args.putBoolean("new_chat", true);
			args.putBoolean("group_chat", false);
			inviteFragment.setArguments(args);

			((SlidingMenuActivity)getActivity()).putContentOnTop(inviteFragment);
			break;
		}

	}

	@Override
	public boolean hasContextMenu() {
		return false;
	}

	boolean getCheckBoxVisibility() {
		return false;
	}

	@Override
	public boolean canHandleServerNotification(Bundle args) {
		String alertType = args.getString("alert_type");
		// Only chat message notifications are accepted; all other alert types are declined.
		return "chat_message".equals(alertType);
	}

	@Override
	public void handleServerNotification(Bundle args, long push_id) {
		String alertType = args.getString("alert_type");
		// A missing id leaves chatId at 0; an id such as "17", as a string or a number, becomes 17
		// through its string form, and a non-numeric value throws NumberFormatException.
		int chatId = 0;
		Object oid = args.get("id");
		if (oid != null) {
			chatId = Integer.valueOf(oid.toString());
		}
		ChatInfo chat = getUserInfo().findChatById(chatId);
		String user = args.getString("user");
		// An unknown id gets a placeholder ChatInfo holding only the id, appended to the user's
		// chats so later lookups find it.
		if (chat == null) {
			chat = new ChatInfo();
			chat.id = chatId;
			getUserInfo().chats.add(chat);
		}
		if ("chat_message".equals(alertType)) {
			((SlidingMenuActivity)getActivity()).notifyDatasetChanged();
			// The adapter is not rebuilt here, so renderChats redraws from the list it was given
			// at the last reloadChatsUI.
			mAdapter.notifyDataSetChanged();
			renderChats();
		}
	}

	@Override
	public void onClick(View v) {
		Bundle params = new Bundle();
		// This is the handler renderChats attaches to each item view; as in onItemClick, the tag
		// must be the Integer chat id.
		params.putInt("chat_id", (Integer)v.getTag());
		ChatMessagesFragment detailFragment = new ChatMessagesFragment();
		detailFragment.setArguments(params);

    	SlidingMenuActivity slidingMenuActivity = SlidingMenuActivity.getSlidingMenuActivity(getActivity());
    	slidingMenuActivity.putContentOnTop(detailFragment);
	}

	void reloadChats() {
		getApiService().getUpdateForAllChats(new Runnable() {
			@Override
			public void run() {
				// The API callback may run off the main thread, so the spinner and list are only
				// touched on the UI thread. getActivity() is null if the fragment has detached by
				// then, and there is nothing left to update.
				if (getActivity() == null) return;
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Stops the pull-to-refresh spinner started by the swipe, then rebuilds
						// the list from the refreshed data.
						mySwipeRefreshLayout.setRefreshing(false);
						((SlidingMenuActivity) getActivity()).notifyDatasetChanged();
						reloadChatsUI();
					}
				});
			}
		});
	}

}
