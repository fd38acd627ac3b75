package ru.telrenor.exhibition.event.ui.slidingmenu.content;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.mea.medlab2018.R;

/**
 * Fallback screen of the sliding menu when the requested section can't be made; this build has
 * one event, so there is nothing to choose.
 */
public class StartFragment extends BaseItemFragment {
	private static int mItemName = R.string.item_menu;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the layout's root layout_ attributes are ignored.
		return inflater.inflate(R.layout.slidingmenu_dummy, null);
	}
}
