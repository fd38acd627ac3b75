/*
 * Lets the user tick group chats and then delete or leave them in one batch after a yes/no dialog.
 * It reuses PersonalChatFragment's list screen with the group row layout, group chats and
 * checkboxes turned on. onResume shows the filter and the cancel and confirm bar and wires their
 * buttons. Each item click toggles the row's checkbox and adds the chat id to ids or removes it.
 * The confirm button goes through confirmBatchAction, which subclasses override to pick between
 * the delete and exit dialogs.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.chats;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import java.util.ArrayList;

import ru.telrenor.exhibition.event.model.ChatInfo;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.mea.medlab2018.R;

public class GroupChatDeleteFragment extends PersonalChatFragment {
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
        return activity.getString(R.string.delete_group_chats_title);
    }

    @Override
    boolean getCheckBoxVisibility() {
        return true;
    }
    @Override
    public boolean hasContextMenu() {
        return false;
    }
    /**
     * Hook for the confirm button; this class deletes, and GroupChatExitFragment overrides it to
     * leave instead.
     */
    void confirmBatchAction() {
        confirmDeleteChat();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after super.onResume so the view exists; the create-chat button is hidden and the
        // cancel and confirm bar shown instead.
        getView().findViewById(R.id.filter).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.do_create_new_chat).setVisibility(View.GONE);
        getView().findViewById(R.id.chat_delete_cancel).setVisibility(View.VISIBLE);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
		((SlidingMenuActivity)getActivity()).makeContentStepBack();
			}
		};
        // Cancel leaves the screen without posting anything to the server.
        getView().findViewById(R.id.cancel_delete_chats).setOnClickListener(listener);

		View.OnClickListener listenerDelete = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
		confirmBatchAction();
			}
		};
        getView().findViewById(R.id.delete_chats).setOnClickListener(listenerDelete);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        CheckBox cb = (CheckBox)view.findViewById(R.id.chat_checkbox);
        Log.d("SBE/GroupDelete", "View:" + view + ":" + view.getTag() + ":" + cb);
        // The chat id comes from the row tag set by ChatListAdapter.getView; the checkbox is
        // flipped first, and its new state decides whether the id is added or removed.
        int chat_id = (Integer)view.getTag();
        cb.setChecked(!cb.isChecked());
        if(cb.isChecked()) {
            ids.add(chat_id);
        } else {
            ids.remove(chat_id);
        }
    }
    void confirmDeleteChat() {
        // With nothing selected, the confirm button does nothing and no dialog appears.
        if(ids.size() == 0) {
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            // set dialog message
            alertDialogBuilder
                    .setMessage(getString(R.string.sure_to_delete_chats))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ApiService api = getApiService();
                            // For each selected id a delete request is posted, and a chat found
                            // locally is marked deleted and closed and deactivated for the current
                            // user.
                            for(Integer chat_id : ids) {
                                api.postChatDelete((int)chat_id);
                                ChatInfo chat = getUserInfo().findChatById( chat_id );
                                if(chat != null) {
                                          chat.is_deleted = true;
                                          chat.closed = true;
                                          chat.deactivate(getUserInfo().me.id);
                                }
                          }
                          // After the loop the dialog closes, the activity refreshes its lists and
                          // this screen is popped.
                          dialog.dismiss();
                          ((SlidingMenuActivity) getActivity()).notifyDatasetChanged();
                          ((SlidingMenuActivity) getActivity()).makeContentStepBack();
                      }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        }
    }
    /**
     * Follows the same flow as confirmDeleteChat but posts a leave request and only marks the chat
     * closed, leaving is_deleted unchanged.
     */
    void confirmExitChat() {
        if(ids.size() == 0) {
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            // set dialog message
            alertDialogBuilder
                .setMessage(getString(R.string.sure_to_exit_chats))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            ApiService api = getApiService();
                            for(Integer chat_id : ids) {
                                 api.postChatLeave((int)chat_id);
                                 ChatInfo chat = getUserInfo().findChatById( chat_id );
                                 if(chat != null) {
                                     chat.closed = true;
                                     chat.deactivate(getUserInfo().me.id);
                                 }
                            }
                            dialog.dismiss();
                            ((SlidingMenuActivity) getActivity()).notifyDatasetChanged();
                            ((SlidingMenuActivity) getActivity()).makeContentStepBack();
                        }
                    })
                    .setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        }
    }
}
