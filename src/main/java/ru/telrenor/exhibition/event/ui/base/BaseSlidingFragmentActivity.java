/*
 * Hosts content fragments in content_frame and keeps each one on the back stack under its tag.
 * Push, replace-top and replace-all each wrap their transaction in a Runnable that
 * handleBackNotification either runs or hands to the current fragment; after committing,
 * setContentTop rebuilds the top bar from BaseItemFragment hooks and the content is shown after 50
 * ms. Lifecycle callbacks keep a foreground flag, register the activity with EventApplication and
 * drive optional analytics.
 */
package ru.telrenor.exhibition.event.ui.base;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.lang.reflect.Field;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.ui.slidingmenu.BackButtonHandler;
import ru.telrenor.mea.medlab2018.R;

public class BaseSlidingFragmentActivity extends
		SlidingFragmentActivity implements ForegroundCheckInterface {

	/**
	 * Set in onCreate, and every navigation method depends on it, so none of them may run before
	 * onCreate.
	 */
	protected FragmentManager mFragmentManager;

	protected boolean mIsLocked = false;

	private boolean mForeground = false;

	@Override
	protected void onStart() {
		super.onStart();
		if (getResources().getBoolean(R.bool.ga_analytics_enabled)) {
			EasyTracker.getInstance(this).activityStart(this);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();

		Log.d("SBE/Sliding/onStop", "Stopped");
		if (getResources().getBoolean(R.bool.ga_analytics_enabled)) {
			EasyTracker.getInstance(this).activityStop(this);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// mForeground is true only between onResume and onPause, and that is what isForeground
		// reports.
		mForeground = true;
		Log.d("SBE/Sliding/onResume", "Resumed");
		EventApplication.getInstance().setCurrentActivity(this);
	}

	@Override
	protected void onPause() {
		Log.d("SBE/Sliding/onResume", "Paused");
		mForeground = false;
		super.onPause();
	}

	@Override
	public boolean isForeground() {
		return mForeground;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mFragmentManager = getSupportFragmentManager();
	}

	/**
	 * Sets the screen-name field to the fragment's simple class name, then sends an app-view hit;
	 * setContentTop calls this on every header update.
	 */
	void trackFragment(Fragment fragment) {
		EasyTracker tracker = EasyTracker.getInstance(this);
		// "&cd" is the screen name parameter
		tracker.set("&cd", fragment.getClass()
				.getSimpleName());
		tracker.send(MapBuilder.createAppView().build());
	}

	/**
	 * Pushes f over the current content and keeps earlier fragments on the back stack, so the
	 * header always shows the back button.
	 */
	public void putContentOnTop(Fragment f) {

		final Fragment newTopFragment = f;

		Runnable action = new Runnable() {

			@Override
			public void run() {
				try {
					FragmentTransaction fragmentTransaction = mFragmentManager
							.beginTransaction();

					// The tag also names the back-stack entry, and getCurrentFragment relies on
					// this to find the top fragment by the entry's name.
					String tag = newTopFragment.getTag() == null ? getTimestampTag()
							: newTopFragment.getTag();

					fragmentTransaction
							.replace(R.id.content_frame, newTopFragment, tag);
					fragmentTransaction.addToBackStack(tag);
					
					// commit is asynchronous, so setContentTop is handed the new fragment directly
					// instead of looking it up in the manager.
					fragmentTransaction.commit();

					setContentTop(newTopFragment, true);

					Handler handler = new Handler();
					// After 50 ms the sliding menu is closed so that the new content is visible.
					handler.postDelayed(new Runnable() {

						
						public void run() {

							getSlidingMenu().showContent();

						}
					}, 50);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		handleBackNotification(action);

	}

	/**
	 * Swaps the top fragment for f and leaves the stack depth unchanged.
	 */
	public void replaceContentOnTop(Fragment f) {
		final Fragment newTopFragment = f;

		Runnable action = new Runnable() {

			@Override
			public void run() {
				try {
					FragmentTransaction fragmentTransaction = mFragmentManager
							.beginTransaction();
					// popBackStack is queued before this transaction is committed, so the pop runs
					// first and the replace fills the freed slot.
					mFragmentManager.popBackStack();

					String tag = newTopFragment.getTag() == null ? getTimestampTag()
							: newTopFragment.getTag();

					fragmentTransaction
							.replace(R.id.content_frame, newTopFragment, tag);
					fragmentTransaction.addToBackStack(tag);
					fragmentTransaction.commit();

					// Neither pending operation has run yet, so with two entries this passes
					// back=true, and the stack ends with two entries again.
					setContentTop(newTopFragment,
							isBackStackEmpty() ? false : true);

					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {

						
						public void run() {

							getSlidingMenu().showContent();

						}
					}, 50);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		handleBackNotification(action);

	}

	/**
	 * A current fragment that implements BackButtonHandler and refuses back presses receives the
	 * navigation action and decides when to run it; otherwise the action runs at once.
	 */
	void handleBackNotification(Runnable action) {

		Fragment f = getCurrentFragment();
		if (f instanceof BackButtonHandler) {

			BackButtonHandler fHandler = (BackButtonHandler) f;
			if (!fHandler.allowBackPressed()) {
				fHandler.onBackPressed(action);
				return;
			}
		}
		action.run();
	}

	/**
	 * Clears the whole back stack and leaves f as its only entry, so the header shows the menu
	 * button.
	 */
	public void replaceAllContent(Fragment f) {
		final Fragment newTopFragment = f;

		Runnable action = new Runnable() {

			@Override
			public void run() {
				try {
					FragmentTransaction fragmentTransaction = mFragmentManager
							.beginTransaction();
					// The immediate, inclusive pop runs synchronously, so the count is zero when
					// isBackStackEmpty is checked below, which gives back=false.
					mFragmentManager.popBackStackImmediate(null,
							FragmentManager.POP_BACK_STACK_INCLUSIVE);

					String tag = newTopFragment.getTag() == null ? getTimestampTag()
							: newTopFragment.getTag();

					fragmentTransaction
							.replace(R.id.content_frame, newTopFragment, tag);
					fragmentTransaction.addToBackStack(tag);
					fragmentTransaction.commit();

					setContentTop(newTopFragment,
							isBackStackEmpty() ? false : true);

					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {

						
						public void run() {

							getSlidingMenu().showContent();

						}
					}, 50);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		handleBackNotification(action);
	}

	/**
	 * Pops one entry but never the last, then rebuilds the header from the new top, e.g. three
	 * entries become two with the back button shown, while a single entry stays put with the menu
	 * button shown; it bypasses handleBackNotification.
	 */
	public void makeContentStepBack() {
		try {

			if (mFragmentManager.getBackStackEntryCount() > 1) {
				mFragmentManager.popBackStackImmediate();
			}

			setContentTop(getCurrentFragment(), isBackStackEmpty() ? false
					: true);

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					getSlidingMenu().showContent();
				}
			}, 50);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the fragment whose tag matches the top back-stack entry's name; on an empty stack
	 * the index is -1, the exception is swallowed and null is returned.
	 */
	public Fragment getCurrentFragment() {
		Fragment f = null;
		try {
			FragmentManager.BackStackEntry backEntry = mFragmentManager
					.getBackStackEntryAt(mFragmentManager
							.getBackStackEntryCount() - 1);

			f = mFragmentManager.findFragmentByTag(backEntry.getName());
		} catch (Exception e) {
		}

		return f;
	}

	/**
	 * Two calls within the same millisecond return the same string.
	 */
	protected String getTimestampTag() {
		return String.valueOf(System.currentTimeMillis());
	}

	/**
	 * Rebuilds the top bar for fragment: the title, the menu or back button, the custom right-hand
	 * view and the context menu; back decides which of the two left buttons is visible.
	 */
	protected void setContentTop(final Fragment fragment, boolean back) {

		trackFragment(fragment);

		try {

			String header_title = null;

			if (fragment instanceof BaseItemFragment) {

				header_title = ((BaseItemFragment) fragment)
						.getHeaderTitle(this);
			}

			TextView textViewCurrentFragment = (TextView) findViewById(R.id.textViewCurrentFragment);
			// Without a custom title, the static mItemName is read with get(null);
			// getDeclaredField searches only the fragment's own class, so a class lacking that
			// field throws, and the catch below then leaves the rest of the header untouched.
			if (header_title == null) {

				Class clazz = fragment.getClass();

				Field itemNameField = clazz.getDeclaredField("mItemName"); // get
																		// private
																		// variable
				itemNameField.setAccessible(true); // make it accessible
				// assign into local variable,
				int itemName = (Integer) itemNameField.get(null);

				textViewCurrentFragment.setText(itemName);
			} else {
				textViewCurrentFragment.setText(header_title);
			}

			View buttonContentTopMenu = findViewById(R.id.buttonContentTopMenu);
			View buttonContentTopMenuBack = findViewById(R.id.buttonContentTopMenuBack);

			if (back) {
				buttonContentTopMenu.setVisibility(View.GONE);
				buttonContentTopMenuBack.setVisibility(View.VISIBLE);
			} else {
				buttonContentTopMenu.setVisibility(View.VISIBLE);
				buttonContentTopMenuBack.setVisibility(View.GONE);
			}

			// The context button, item list and custom container are reset on every call so that
			// nothing from the previous fragment remains.
			final ImageView contextButton = (ImageView) findViewById(R.id.top_context_menu_button);
			contextButton.setVisibility(View.GONE);
			final ViewGroup items = (ViewGroup) findViewById(R.id.top_context_menu_container);
			items.removeAllViews();
			items.setVisibility(View.GONE);
			final ViewGroup topCustom = (ViewGroup) findViewById(R.id.top_right_custom_container);
			topCustom.removeAllViews();
			if (fragment instanceof BaseItemFragment) {

				View topRightCornerView = ((BaseItemFragment) fragment)
						.getTopRightView(this);
				Log.d("SBE/CUSTOM",
						"View:" + fragment + ":" + topRightCornerView);
				if (topRightCornerView != null) {
					topCustom.addView(topRightCornerView);
					if (((BaseItemFragment) fragment).overrideParams()) {
						topCustom.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
					}

				}

				if (((BaseItemFragment) fragment).hasContextMenu()) {
					contextButton.setVisibility(View.VISIBLE);
					BaseItemFragment.MenuRecord[] menuRecords = ((BaseItemFragment) fragment)
							.getContextItems();
					contextButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ViewGroup items = (ViewGroup) findViewById(R.id.top_context_menu_container);
							if (items.getVisibility() == View.GONE) {
								items.setVisibility(View.VISIBLE);
								((ImageView) v)
										.setImageResource(R.drawable.ic_menu_more_selected);
							} else {
								items.setVisibility(View.GONE);
								((ImageView) v)
										.setImageResource(R.drawable.ic_menu_more);
							}

						}
					});
					for (BaseItemFragment.MenuRecord menuRecord : menuRecords) {
						View v = getLayoutInflater().inflate(
								R.layout.list_item_top_menu, null);
						TextView textViewTitle = ((TextView) v
								.findViewById(R.id.tcm_title));
						textViewTitle.setText(menuRecord.titleId);
						((ImageView) v.findViewById(R.id.tcm_icon))
								.setImageResource(menuRecord.drawableId);
						// The title's string resource id doubles as the item id passed to
						// handleContextMenuClick, so two records with the same title cannot be
						// told apart.
						v.setTag(menuRecord.titleId);
						v.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								((ViewGroup) findViewById(R.id.top_context_menu_container))
										.setVisibility(View.GONE);
								int rId = (Integer) v.getTag();

								Log.d("SBE/topMenuClick", "Tag:" + rId);
								((ImageView) findViewById(R.id.top_context_menu_button))
										.setImageResource(R.drawable.ic_menu_more);
								((BaseItemFragment) fragment)
										.handleContextMenuClick(rId);
							}
						});
						items.addView(v);
					}

				}
			}
		} catch (Exception e) {
			// Any failure here, including a null item array when hasContextMenu is true, is only
			// logged, and the header may be left partly updated.
			Log.e("SBE/setContentTop", e.getMessage(), e);
		}

	}

	/**
	 * One entry counts as empty because the root content fragment also sits on the back stack; a
	 * count of 0 or 1 returns true.
	 */
	protected boolean isBackStackEmpty() {

		return mFragmentManager.getBackStackEntryCount() <= 1;
	}

}
