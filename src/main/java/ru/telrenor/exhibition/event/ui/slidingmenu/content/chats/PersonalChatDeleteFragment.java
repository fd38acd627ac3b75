/*
 * Adapts the group chat delete screen to personal chats: it supplies the user's personal chats and
 * the personal chat row layout, reports no context menu, and titles the header with the
 * delete-chats string. Whether it is shown follows the event's chat visibility setting.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.chats;

import android.app.Activity;

import java.util.ArrayList;

import ru.telrenor.exhibition.event.model.ChatInfo;
import ru.telrenor.mea.medlab2018.R;

public class PersonalChatDeleteFragment extends GroupChatDeleteFragment {

	private static int mItemName = R.string.group_chat;
	private static int mItemIcon = R.drawable.ic_menu_chats;
	private static int mItemIconSmall = R.drawable.ic_menu_chats_small;

	public static boolean isVisibleForUser() {
		return getEventInfo().contentVisibility.getChats();
	}

	@Override
	int getItemLayout() {
		return R.layout.personal_chat_item;
	}

	@Override
	ArrayList<ChatInfo> getChats() {
		return getUserInfo().getPersonalChats();
	}

	@Override
	public boolean hasContextMenu() {
		return false;
	}

	@Override
	public String getHeaderTitle(Activity activity) {
		return activity.getString(R.string.delete_chats);
	}

}
