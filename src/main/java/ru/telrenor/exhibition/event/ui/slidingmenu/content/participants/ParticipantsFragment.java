/*
 * Reuses the experts list screen for participants: it overrides getContacts to supply the event's
 * chat contacts, and whether it is shown follows the event's user-content visibility flag.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.participants;

import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.expert.ExpertsListFragment;
import ru.telrenor.mea.medlab2018.R;

public class ParticipantsFragment  extends ExpertsListFragment implements View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener {

	/**
	 * Menu title and icon resource ids for this screen's menu entry.
	 */
	private static int mItemName= R.string.item_participants;
	private static int mItemIcon=R.drawable.ic_menu_participants;
	private static int mItemIconSmall=R.drawable.ic_menu_participants_small;
	
	public static boolean isVisibleForUser() {
		return getEventInfo().contentVisibility.getUsers();
	}
 
	@Override
	public List<ContactInfo> getContacts() {
		// Passes -1 to chatContacts; the parent fragment's list is filled from whatever this
		// returns.
		return getEventInfo().chatContacts(-1);
	}
}
