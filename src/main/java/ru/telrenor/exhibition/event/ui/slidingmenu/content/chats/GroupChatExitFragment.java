/*
 * Reuses the group chat delete screen for leaving chats: confirmBatchAction goes to the exit
 * dialog, and the header and confirm button show exit texts.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.chats;

import android.app.Activity;
import android.widget.TextView;

import ru.telrenor.mea.medlab2018.R;

public class GroupChatExitFragment extends GroupChatDeleteFragment {
    private static int mItemName = R.string.group_chat;

    @Override
    void confirmBatchAction() {
        confirmExitChat();
    }

    @Override
    public String getHeaderTitle(Activity activity) {
        return activity.getString(R.string.exit_group_chats_title);
    }

    @Override
    public void onResume() {
        // Relabels the confirm button after the parent's onResume has wired it.
        super.onResume();
        ((TextView)getView().findViewById(R.id.delete_chats)).setText(getString(R.string.exit_group_chats));
    }
}
