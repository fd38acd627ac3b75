package ru.telrenor.exhibition.event.ui.alerts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyScheduledReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent intent2 = new Intent(context, MessageBox.class);
		// NEW_TASK is required to start an activity from a receiver context.
		intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent2.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		// Throws if the broadcast carries no extras; each extra may be null if absent.
		intent2.putExtra("title", intent.getExtras().getString("title"));		
		intent2.putExtra("time", intent.getExtras().getString("time"));
		intent2.putExtra("place", intent.getExtras().getString("place"));
		context.startActivity(intent2);		
	}
}
