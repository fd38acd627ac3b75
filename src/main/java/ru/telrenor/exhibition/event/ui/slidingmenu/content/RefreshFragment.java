/*
 * A menu entry that, once started, sets the cached event info to null, launches DataLoadActivity
 * and finishes the current activity, so event data is loaded anew. The visibility flag decides
 * whether the entry appears; its view is only a dummy layout.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.mea.medlab2018.R;
import ru.telrenor.mea.medlab2018.ui.DataLoadActivity;

public class RefreshFragment extends BaseItemFragment {
    private static int mItemName = R.string.item_refresh;
    private static int mItemIcon = R.drawable.ic_menu_refresh;
    private static int mItemIconSmall = R.drawable.ic_menu_refresh_small;

    public static boolean isVisibleForUser() {
        return getEventInfo().contentVisibility.getUpdateInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.slidingmenu_dummy, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set to null before the loading screen starts, so cached event info is dropped before
        // DataLoadActivity opens.
        EventApplication.getInstance().setEventInfo(null);
        Activity activity = getActivity();
        activity.startActivity(new Intent(activity, DataLoadActivity.class));
        // Finishing the current activity means Back does not return to a screen built from the
        // discarded data.
        activity.finish();
    }
}
