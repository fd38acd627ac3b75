/*
 * Shows the user's group chats on PersonalChatFragment's list screen, using the group row layout,
 * group header and group empty-state text. onResume sets the empty notice and decides by role
 * whether the create button appears. handleContextMenuClick handles the search, delete and
 * new-chat actions, all aimed at group chats.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.chats;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import ru.telrenor.exhibition.event.model.ChatInfo;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.mea.medlab2018.R;

public class GroupChatFragment  extends PersonalChatFragment {
    private static int mItemName = R.string.group_chat;
    private static int mItemIcon = R.drawable.ic_menu_chats;
    private static int mItemIconSmall = R.drawable.ic_menu_chats_small;

    public static boolean isVisibleForUser() {
        return getEventInfo().contentVisibility.getChats();
    }

    @Override
    int getItemLayout() {
        return R.layout.group_chat_item;
    }

    @Override
    ArrayList<ChatInfo> getChats() {
        return getUserInfo().getGroupChats();
    }

    @Override
    public String getHeaderTitle(Activity activity) {
        return activity.getString(R.string.group_chat_title);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((TextView)getView().findViewById(R.id.no_chats_notice)).setText(getString(R.string.have_no_group_chats));
        // Users whose role can group chat see a create-group label on the button; for others the
        // button is hidden.
        if(getUserInfo().me.role.canGroupChat()) {
            ((TextView)getView().findViewById(R.id.do_create_new_chat)).setText(getString(R.string.create_group_chat));
        } else {
            ((TextView)getView().findViewById(R.id.do_create_new_chat)).setVisibility(View.GONE);
        }
    }
    @Override
    public void handleContextMenuClick(int titleId) {
        Log.d("SBE/handleContextMenu", "TAG:" + titleId + ":2131230843");
        // Every branch acts on group chats without checking list size or role: search reveals the
        // search form if the layout has one, delete pushes GroupChatDeleteFragment, and new chat
        // opens the invite screen.
        switch (titleId) {
            case R.string.search : {
                View v;
                v = getView().findViewById(R.id.search_form);
                if(v != null) {
                     v.setVisibility(View.VISIBLE);
                }
            } break;
        case R.string.delete_chat : {
                BaseItemFragment deleteFragment;
                deleteFragment = new GroupChatDeleteFragment();
                SlidingMenuActivity slidingMenuActivity = SlidingMenuActivity.getSlidingMenuActivity(getActivity());
                slidingMenuActivity.putContentOnTop(deleteFragment);
            } break;
            case R.string.new_chat : {
                Fragment inviteFragment = new ChatInviteFragment();
                // The arguments mark the invite as a new chat and a group chat, the same as the
                // group-tab branch in ChatsFragment.
                Bundle args = new Bundle();
                args.putBoolean("new_chat", true);
                args.putBoolean("group_chat", true);
                inviteFragment.setArguments(args);
                ((SlidingMenuActivity)getActivity()).putContentOnTop(inviteFragment);
                break;
            }
        }

    }
}
