/*
 * Turns a scheduled broadcast into a MessageBox activity, copying the broadcast's title, time and
 * place extras across.
 */
package ru.telrenor.exhibition.event.ui.alerts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyScheduledReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent messageBoxIntent = new Intent(context, MessageBox.class);
		// NEW_TASK is required because a receiver's context is not an activity; MULTIPLE_TASK lets
		// each alert open in a task of its own.
		messageBoxIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		messageBoxIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		// The incoming intent must carry an extras bundle for these lookups to work.
		messageBoxIntent.putExtra("title", intent.getExtras().getString("title"));		
		messageBoxIntent.putExtra("time", intent.getExtras().getString("time"));
		messageBoxIntent.putExtra("place", intent.getExtras().getString("place"));
		context.startActivity(messageBoxIntent);		
	}
}
