/*
 * Base for the content fragments hosted by BaseSlidingFragmentActivity, with default hooks that
 * the activity's header code queries: custom title, top-right view, width override and context
 * menu items. Static helpers reach shared application state, and onStart unlocks the sliding menu
 * when the host is a SlidingMenuActivity.
 */
package ru.telrenor.exhibition.event.ui.base;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ConferenceInfo;
import ru.telrenor.exhibition.event.model.UserInfo;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.mea.medlab2018.R;

public abstract class BaseItemFragment extends Fragment {

	public static class MenuRecord {
		public MenuRecord(int title, int image) {
			this.titleId = title;
			this.drawableId = image;
		}

		public int titleId;
		public int drawableId;
	}

	/**
	 * The header reads a static field named mItemName by reflection from the concrete fragment
	 * class only, so each subclass declares its own; this one is a placeholder string.
	 */
	private static int mItemName = R.string.item_empty;

	private static int mItemIcon = R.drawable.ic_menu_placeholder;

	private static int mItemIconSmall = R.drawable.ic_menu_placeholder_small;

	public static int getItemName() {
		return mItemName;
	}

	public boolean hasContextMenu() {
		return false;
	}

	/**
	 * When hasContextMenu returns true, this must return an array because the header iterates it;
	 * each titleId later comes back to handleContextMenuClick as the clicked id.
	 */
	public MenuRecord[] getContextItems() {
		return null;
	}

	public void handleContextMenuClick(int id) {

	}

	/**
	 * A null result makes the header fall back to the class's mItemName string.
	 */
	public String getHeaderTitle(Activity activity) {
		return null;
	}

	public View getTopRightView(Activity activity) {
		return null;
	}

	public boolean overrideParams() {
		return false;
	}

	public static int getItemIcon() {
		return mItemIcon;
	}

	public static ConferenceInfo getEventInfo() {
		return EventApplication.getInstance().getEventInfo();
	}

	public static ApiService getApiService() {
		return EventApplication.getInstance().getApiService();
	}

	public static UserInfo getUserInfo() {
		return EventApplication.getInstance().getUserInfo();
	}

	public static boolean isVisibleForUser() {
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();

		Activity activity = getActivity();
		if (activity instanceof SlidingMenuActivity) {
			((SlidingMenuActivity) activity)
					.unLockMenu();
		}
	}

}
