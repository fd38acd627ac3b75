/*
 * Menu entry that wipes local state and restarts the app. Its view is an empty placeholder, and
 * the work starts in onStart. onStart clears application data and the database, stops the
 * notification and MQTT services, and then calls doRestart. doRestart schedules the launch
 * activity through AlarmManager and kills the current process, so the relaunch comes up in a fresh
 * process.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.telrenor.exhibition.event.application.EventApplicationHelper;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.mea.medlab2018.R;
import ru.telrenor.mea.medlab2018.service.MqttService;
import ru.telrenor.mea.medlab2018.service.NotificationsService;

public class ExitFragment extends BaseItemFragment {
	static final String TAG = "SBE/ExitFragment";
	private static int mItemName = R.string.item_exit;
	private static int mItemIcon = R.drawable.ic_menu_exit;
	private static int mItemIconSmall = R.drawable.ic_menu_exit_small;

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
        // Runs on every start of this fragment, so opening the entry alone triggers the whole
        // sequence; data is cleared before the services stop and the process ends.
        EventApplicationHelper.getInstance().clearApplicationData(true, false);
		DbHelper.clearEverything(getActivity());
		EventApplicationHelper.getInstance().stopService(NotificationsService.class);
		MqttService.actionStop(getActivity());
        doRestart(getActivity());
	}

    public static void doRestart(Context c) {
        try {
            // Each missing piece (context, package manager, launch intent) only logs an error and
            // returns, which leaves the process alive; when called from onStart, its data is
            // already cleared.
            if (c != null) {
                PackageManager pm = c.getPackageManager();
                if (pm != null) {
                    Intent mStartActivity = pm.getLaunchIntentForPackage(
                            c.getPackageName()
                    );
                    if (mStartActivity != null) {
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        int mPendingIntentId = 223344;
                        // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same
                        // request code, so repeated calls schedule a single launch.
                        PendingIntent mPendingIntent = PendingIntent.getActivity(c, mPendingIntentId, mStartActivity,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
                        // The alarm must be set before the process is killed; it fires about 200
                        // ms later on the wall clock and starts the launch activity anew.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 200, mPendingIntent);
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(10);
                    } else {
                        Log.e(TAG, "Was not able to restart application, mStartActivity null");
                    }
                } else {
                    Log.e(TAG, "Was not able to restart application, PM null");
                }
            } else {
                Log.e(TAG, "Was not able to restart application, Context null");
            }
        } catch (Exception ex) {
            Log.e(TAG, "Was not able to restart application", ex);
        }
    }
}
