package ru.telrenor.exhibition.event.ui.base;

import android.support.v4.app.FragmentActivity;

import com.google.analytics.tracking.android.EasyTracker;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.mea.medlab2018.R;

/**
 * Base of the screens outside the sliding menu: reports itself to analytics and to the
 * application as the current activity.
 */
public class BaseActivity extends FragmentActivity implements ForegroundCheckInterface {

	private boolean mForeground = false;

	@Override
	protected void onStart() {
		super.onStart();
		// Start and stop read the same flag, so the tracker calls stay paired.
		if (getResources().getBoolean(R.bool.ga_analytics_enabled)) {
			EasyTracker.getInstance(this).activityStart(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (getResources().getBoolean(R.bool.ga_analytics_enabled)) {
			EasyTracker.getInstance(this).activityStop(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mForeground = true;
		// Set on every resume, so returning to an older screen makes it current again.
		EventApplication.getInstance().setCurrentActivity(this);
	}

	@Override
	protected void onPause() {
		// Cleared before the superclass pauses the fragments, so they already see the activity as
		// not in front.
		mForeground = false;
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// A newer activity that is already current stays so.
		EventApplication.getInstance().clearActivityIfCurrent(this);
		super.onDestroy();
	}

	@Override
	public boolean isForeground() {
		return mForeground;
	}
}
