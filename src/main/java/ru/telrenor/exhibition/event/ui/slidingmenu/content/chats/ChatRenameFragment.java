/*
 * Shows a chat's default title next to an editable own title; on save it writes the new title into
 * the in-memory chat, marks the chat read and returns to the previous content screen.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.chats;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ru.telrenor.exhibition.event.model.ChatInfo;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.mea.medlab2018.R;

public class ChatRenameFragment extends BaseItemFragment {
    private static int mItemName = R.string.rename_chat;

    ChatInfo mChat;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View out = inflater.inflate(R.layout.chats_rename, null);

        // Expects a "chat_id" int argument naming a chat that the user info can find; the chat is
        // kept in mChat for the save handler.
        mChat = getUserInfo().findChatById( getArguments().getInt("chat_id") );

        ((TextView)out.findViewById(R.id.chat_default_title)).setText( mChat.defaultTitle(getUserInfo().me.id) );

        EditText newTitle = (EditText)out.findViewById(R.id.new_chat_title);
        newTitle.setText(mChat.ownTitle);

        out.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field from the live view at click time; it is the same EditText that
                // was filled from ownTitle above.
                EditText newTitle = (EditText) getView().findViewById(R.id.new_chat_title);

                mChat.ownTitle = newTitle.getText().toString();
                mChat.markAllRead(getActivity());
                ((SlidingMenuActivity)getActivity()).notifyDatasetChanged();
                ((SlidingMenuActivity)getActivity()).makeContentStepBack();
            }
        });

        return out;
    }
}
