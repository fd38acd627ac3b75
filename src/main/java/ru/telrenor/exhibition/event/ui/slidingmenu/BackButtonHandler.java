package ru.telrenor.exhibition.event.ui.slidingmenu;

/**
 * 
 * Interface to provide some additional options for back button on additional screens based on user navigation.
 * 
 */
public interface BackButtonHandler {
	/**
	 * When this callback returned false, system back button press will do nothing. Provided {@link Runnable} will be executed iff back button execution was passed, see
	 * {@link BackButtonHandler#onBackPressed(Runnable)} if this is true.
	 * 
	 * @return true if back button can be pressed, false otherwise
	 */
	boolean allowBackPressed();

	/**
	 * Implements custom on Back Button behavior.
	 * 
	 * @param back Runnable which stands for back button system action.
	 */
	void onBackPressed(Runnable back);
}
