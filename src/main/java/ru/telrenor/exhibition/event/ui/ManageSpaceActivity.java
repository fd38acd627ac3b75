/*
 * Wipes application data as soon as it is created, refreshes the launcher badge with the
 * unread-message count, then finishes and kills its own process.
 */
package ru.telrenor.exhibition.event.ui;

import android.app.Activity;
import android.os.Bundle;

import me.leolin.shortcutbadger.ShortcutBadger;

import ru.telrenor.exhibition.event.application.EventApplicationHelper;
import ru.telrenor.exhibition.event.utils.DbHelper;

public class ManageSpaceActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		 
		EventApplicationHelper.getInstance().clearApplicationData(true, true);
		
		// Badge failures are ignored so that the process still exits below.
		try {
			ShortcutBadger.setBadge(getApplicationContext(), DbHelper.countUnreadMessages(getApplicationContext()));
		} catch (Exception e) {
			 
		}
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
	}
	
}
