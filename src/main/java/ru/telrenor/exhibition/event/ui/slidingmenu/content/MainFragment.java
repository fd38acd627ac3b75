/*
 * Menu entry that leaves the menu for the landing screen. Its view is an empty placeholder, and
 * onStart starts LandingActivity and finishes the host activity, so going back does not return
 * here.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.mea.medlab2018.R;
import ru.telrenor.mea.medlab2018.ui.LandingActivity;

public class MainFragment extends BaseItemFragment {
	private static int mItemName = R.string.item_menu;

	public static boolean isVisibleForUser(){
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.slidingmenu_dummy, null);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		final Activity activity = getActivity();
		activity.startActivity( new Intent(activity, LandingActivity.class ));
		// Called after startActivity, so the landing screen is already requested when the host
		// closes.
		activity.finish();
	}
}
