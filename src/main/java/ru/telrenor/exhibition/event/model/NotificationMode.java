/*
 * String constants naming the three notification modes: silent, popup and service.
 */
package ru.telrenor.exhibition.event.model;

public final class NotificationMode {
	public static final String SILENT = "silent", POPUP = "popup", SERVICE = "service";
}
