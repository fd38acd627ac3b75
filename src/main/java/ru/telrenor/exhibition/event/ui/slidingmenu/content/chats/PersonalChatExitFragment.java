/*
 * Reuses the personal chat delete screen for leaving chats: the batch confirmation asks to exit
 * instead of delete, and both the header and the delete_chats label show the exit text, the label
 * being set on each resume after the parent's resume has run.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.chats;

import android.app.Activity;
import android.widget.TextView;

import ru.telrenor.mea.medlab2018.R;

public class PersonalChatExitFragment extends PersonalChatDeleteFragment {

	private static int mItemName = R.string.item_chats;

	@Override
	void confirmBatchAction() {
		confirmExitChat();
	}

	@Override
	public String getHeaderTitle(Activity activity) {
		return activity.getString(R.string.exit_chats);
	}

	@Override
	public void onResume() {
		super.onResume();
		((TextView)getView().findViewById(R.id.delete_chats)).setText(getString(R.string.exit_chats));
	}

}
