/*
 * Routes the app at launch: on creation it reads a saved login token from the default shared
 * preferences and opens either the data-loading screen or the login screen, then finishes itself
 * so it does not stay on the back stack.
 */
package ru.telrenor.exhibition.event.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import ru.telrenor.exhibition.event.ui.base.BaseActivity;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.ExeptionsHandler;
import ru.telrenor.mea.medlab2018.R;
import ru.telrenor.mea.medlab2018.ui.DataLoadActivity;
import ru.telrenor.mea.medlab2018.ui.LoginActivity;

public class SplashActivity extends BaseActivity {

	final static String TAG = "SBE/Landing";
	final static String PROPERTY_APP_VERSION = "app_version";

	/**
	 * Static reference set in onCreate so that the static getAppVersion can pass an activity to
	 * the exception handler.
	 */
	static Activity mSplashActivity;

	Context context;
	final static int LOGIN_PERFORM = 101234;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);

		mSplashActivity = this;

		context = getApplicationContext();

		checkLogin();

	}

	/**
	 * Returns the installed package's versionCode; if the lookup fails, the error goes to the
	 * exception handler and is then rethrown as a RuntimeException.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			ExeptionsHandler.getInstance().handleException(mSplashActivity, e);
			// Should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Opens a private preferences file named after SlidingMenuActivity's simple class name.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		return getSharedPreferences(SlidingMenuActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	void checkLogin() {
		String loginToken = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("login_token",
				"");
		// A missing key yields the empty default, so an empty token and an absent one both lead to
		// the login screen.
		if (loginToken != null && !"".equals(loginToken)) {
			Intent intent = new Intent(getApplicationContext(),
					DataLoadActivity.class);
			startActivity(intent);
		} else {

			Intent intent = new Intent(getApplicationContext(),
					LoginActivity.class);
			startActivity(intent);
		}
		finish();
	}
}
