/*
 * Reports whether the implementing screen is currently in the foreground.
 */
package ru.telrenor.exhibition.event.ui.base;

public interface ForegroundCheckInterface {

	public boolean isForeground();
	
}
