/*
 * Broadcast receiver that, on each broadcast it gets, asks NetworkUtil for the connectivity status
 * using the receiving context. It keeps the activity passed to its constructor, but onReceive does
 * not read it.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.menu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.telrenor.exhibition.event.service.NetworkUtil;

class NetworkChangeReceiver extends BroadcastReceiver 
{
	private SlidingMenuActivity		mSlidingMenuActivity;
	
	public NetworkChangeReceiver(SlidingMenuActivity activity)
	{
		mSlidingMenuActivity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {  

		NetworkUtil.getConnectivityStatus(context);
	}
}
