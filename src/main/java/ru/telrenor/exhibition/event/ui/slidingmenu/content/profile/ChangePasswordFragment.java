/*
 * A form for changing the user's password. The three fields are checked locally, then the old and
 * new passwords and the saved username are sent through ApiService with a success hook and a
 * failure hook. While the request runs, the save button is disabled and relabelled. Only the
 * failure hook re-enables it, and only if the view still exists; success shows a toast and leaves
 * the button disabled.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.profile;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;

public class ChangePasswordFragment  extends BaseItemFragment {
	
	private static int mItemName= R.string.title_activity_change_password;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final View out = inflater.inflate(R.layout.change_password_fragment, null);

		out.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final String oldPassword = ((EditText)out.findViewById(R.id.oldPassword)).getText().toString();
						final String newPassword = ((EditText)out.findViewById(R.id.newPassword)).getText().toString();
						final String newPassword2 = ((EditText)out.findViewById(R.id.newPassword2)).getText().toString();
						// The mismatch check runs first, so two empty new fields pass it and are
						// caught by the empty check. For example, "" and "" match, their length is
						// 0, and new_password_not_provided is shown.
						if (! newPassword.equals(newPassword2)) {
							ViewUtils.createToastDialog(getActivity(),getString(R.string.passwords_not_match),Toast.LENGTH_LONG).show();
						} else if (newPassword.length() == 0) {
							ViewUtils.createToastDialog(getActivity(),getString(R.string.new_password_not_provided),Toast.LENGTH_LONG).show();
						} else {
							// The button is disabled once the request is started, which blocks a
							// second submit while the first is pending.
							ChangePasswordFragment.this.applyNewPassword(oldPassword, newPassword);
							out.findViewById(R.id.save).setEnabled(false);
							((Button)out.findViewById(R.id.save)).setText(getString(R.string.changing_password));

						}
					}
		});
		return out;
	}

	private void applyNewPassword(final String oldPassword, final String newPassword) {
		ApiService apiService = EventApplication.getInstance().getApiService();
		// The username is read from the default shared preferences under the key username; if it
		// is absent, null is sent.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		Runnable successHook = new Runnable() {
			@Override
			public void run() {
				ViewUtils.createToastDialog(getActivity(),getString(R.string.password_changed_ok),Toast.LENGTH_LONG).show();
			}
		};
		Runnable failureHook = new Runnable() {
			@Override
			public void run() {
				// The user may have left the screen before the answer came; then there is nothing
				// to show or restore.
				if (getView() == null) return;
				// Every failure the service reports shows this same message.
				ViewUtils.createToastDialog(getActivity(),getString(R.string.passwords_mismatch),Toast.LENGTH_LONG).show();
				// Puts the button back in its state before the request, so the user can try again.
				getView().findViewById(R.id.save).setEnabled(true);
				((Button)getView().findViewById(R.id.save)).setText(getString(R.string.save_password));
			}
		};
		apiService.postPasswordChange(oldPassword, newPassword, sharedPref.getString("username", null), successHook, failureHook);
	}
}
