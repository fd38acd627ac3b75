/*
 * Runs one login request off the main thread and reports the outcome to the login activity.
 * doInBackground builds a JSON body for one of four modes, from the activity's fields or from
 * facebookInfo. It adds device details through setRegistrationParams and posts the body with an
 * ApiHttpClient that has no session. The reply becomes an AuthResult, and on success the token is
 * written into the activity. onPostExecute or onCancelled then clears the activity's mAuthTask and
 * updates its views on the UI thread.
 */
package ru.telrenor.exhibition.event.ui.login;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

import ru.telrenor.exhibition.event.service.ApiHttpClient;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.utils.ExeptionsHandler;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;

public class UserLoginTask extends AsyncTask<LoginMode, Void, AuthResult> {
	/**
	 * Login activity instance.
	 */
	private LoginActivity mLoginActivity = null;
	/**
	 * Facebook user info, if available.
	 */
	public JSONObject facebookInfo = null;

	/**
	 * Creates instance.
	 * 
	 * @param loginActivity login activity.
	 */
	public UserLoginTask(LoginActivity loginActivity) {
		mLoginActivity = loginActivity;
	}

	/**
	 * Execute login.
	 */
	@Override
	protected AuthResult doInBackground(LoginMode... params) {
		try {
			ApiHttpClient client = new ApiHttpClient(null); // no session now
			// put params
			JSONObject postParams = new JSONObject();
			String loginPath = "session";

			// Only the first mode is read; calling execute() with no argument throws here, and the
			// catch turns that into ERROR.
			LoginMode mode = params[0];

			if (mode == LoginMode.HashCode) {
				postParams.putOpt("login", mLoginActivity.mLogin);
				postParams.putOpt("mode", "hash");
				postParams.putOpt("code", mLoginActivity.qrCode);
				setRegistrationParams(postParams);
			} else if (mode == LoginMode.RegisteredUser) {
				postParams.putOpt("login", mLoginActivity.mLogin);
				postParams.putOpt("mode", "login");
				postParams.putOpt("password", mLoginActivity.mPassword);
				setRegistrationParams(postParams);
			} else if (mode == LoginMode.Facebook && facebookInfo != null) {
				// We have facebook information
				// Login (POST /session)
				// mode - Identification mode,string enum(guest,login,fb,hash)
				// fb_uid - Facebook user ID,string
				// access_token - OAuth access token string,string
				// email - User email address,string
				// first_name - User first name,string
				// last_name - User last name,string
				// photo_url - User profile photo URL,string

				loginPath = "/session";
				String uid = facebookInfo.optString("id");
				postParams.putOpt("mode", "fb");
				postParams.putOpt("fb_uid", uid);
				postParams.putOpt("access_token", facebookInfo.optString("access_token"));
				postParams.putOpt("email", facebookInfo.optString("email"));
				postParams.putOpt("first_name", facebookInfo.optString("first_name"));
				postParams.putOpt("last_name", facebookInfo.optString("last_name"));
				postParams.putOpt("photo_url", "https://graph.facebook.com/" + uid + "/picture?height=200");
				// secret - MD5( first_name + last_name + email + secret )
				postParams.putOpt("secret", ApiService.md5(facebookInfo.optString("first_name")+facebookInfo.optString("last_name")+facebookInfo.optString("email")+"YOUR_SECRET_HERE"));
				setRegistrationParams(postParams);
			} else {
				// Reached for LoginMode values not handled above and for Facebook mode without
				// facebookInfo.
				postParams.putOpt("mode", "guest");
				setRegistrationParams(postParams);
			}

			// send request
			ApiHttpClient.ApiResponse response = client.postRequest(loginPath, postParams, false);
			// Reply fields are read from a nested "data" object when present, otherwise from the
			// top-level body.
			JSONObject data = response.data.optJSONObject("data");
			if (data == null)
				data = response.data;

			// get token
			if (response.isSuccess && data.optString("mode", "").equals("authorized")) {
				mLoginActivity.token = data.optString("token");
				return AuthResult.AUHTORIZED;
			}
			if (data.optString("mode", "").equals("2step")) {
				return AuthResult.TWO_STEP;
			}
			// A response flagged as an exception maps to ERROR (connection message), and anything
			// else maps to NOT_FOUND (invalid login message).
			return response.isException ? AuthResult.ERROR : AuthResult.NOT_FOUND;

		} catch (Exception e) {
			Log.e("SBE/Login", "Error:", e);
			ExeptionsHandler.getInstance().handleException(mLoginActivity, e);
		}
		return AuthResult.ERROR;
	}

	@Override
	protected void onPostExecute(final AuthResult authResult) {
		// Cleared first, so the activity stops holding this finished task whatever the result.
		mLoginActivity.mAuthTask = null;

		if (authResult == AuthResult.AUHTORIZED) {
			mLoginActivity.onLoginSuccessful();
		} else if (authResult == AuthResult.TWO_STEP) {
			mLoginActivity.showProgress(false);
			// Two-step login hides progress and empties the email field without showing any
			// message.
			mLoginActivity.mEmailView.setText("");
		} else if (authResult == AuthResult.NOT_FOUND) {
			mLoginActivity.showProgress(false);
			ViewUtils.createToastDialog(mLoginActivity, R.string.invalid_login_or_password, Toast.LENGTH_LONG).show();
		} else if (authResult == AuthResult.ERROR) {
			mLoginActivity.showProgress(false);
			ViewUtils.createToastDialog(mLoginActivity, R.string.server_connection_error, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onCancelled() {
		// Cancellation delivers no result, so only the task reference and the progress indicator
		// are reset.
		mLoginActivity.mAuthTask = null;
		mLoginActivity.showProgress(false);
	}

	/**
	 * Adds the fields shared by all modes and stores mLogin under "last_code" in the default
	 * preferences. commit() writes synchronously, and here it runs on the background thread. Any
	 * exception stops the filling silently, so the request goes out with whatever fields were
	 * added before it.
	 */
	void setRegistrationParams(JSONObject postParams) {
		try {
			postParams.putOpt("app_type", "android" + "/" + "mqtt");
			DisplayMetrics dm = new DisplayMetrics();
			mLoginActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Example: a 1080x1920 display at 480 dpi gives a value ending in "WxH:1080x1920@480".
			postParams.putOpt("device_model", Build.ID + " " + Build.VERSION.RELEASE + " " + Build.DEVICE + " WxH:" + dm.widthPixels + "x" + dm.heightPixels + "@" + dm.densityDpi);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mLoginActivity.getApplicationContext());
			prefs.edit().putString("last_code", mLoginActivity.mLogin).commit();
			postParams.putOpt("device_token", LoginActivity.uuid(mLoginActivity.getApplicationContext()));
		} catch (Exception e) { // ignore
		}
	}
}
