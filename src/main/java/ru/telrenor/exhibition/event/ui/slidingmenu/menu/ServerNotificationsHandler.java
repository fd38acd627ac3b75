package ru.telrenor.exhibition.event.ui.slidingmenu.menu;

import android.os.Bundle;

/**
 * An interface for classes that are able to handle certain server notifications 
 */
public interface ServerNotificationsHandler 
{
	/**
	 * Determines if an object can handle a server notification with a specified bundle.
	 * @param extras A bundle of the notification
	 * @return True if this object can handle the notification; false, otherwise.
	 */
	boolean canHandleServerNotification(Bundle extras);
	
	/**
	 * Handles an incoming server notification.
	 * @param extras A bundle of the notification
	 */
	void handleServerNotification(Bundle extras, long nid);
}
