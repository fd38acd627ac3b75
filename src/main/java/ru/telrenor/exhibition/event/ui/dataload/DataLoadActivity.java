package ru.telrenor.exhibition.event.ui.dataload;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.service.Notifications.MessageHolder;
import ru.telrenor.exhibition.event.ui.base.BaseActivity;
import ru.telrenor.mea.medlab2018.R;
import ru.telrenor.mea.medlab2018.service.NotificationsService;
import ru.telrenor.mea.medlab2018.ui.LandingActivity;
import ru.telrenor.mea.medlab2018.ui.SlidingMenuActivity;

/**
 * Loading screen: fetches the event and user data for the saved login, then opens the landing
 * screen, or the notifications when a pushed message waits.
 */
public class DataLoadActivity extends BaseActivity {

	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.loading));
		mProgressDialog.setIndeterminate(true);
		// Not cancelable: only onDataLoaded or onDestroy dismisses it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

		EventApplication app = EventApplication.getInstance();
		DataLoadTask task = app.getDataTask();
		// The task lives in the application, so a recreated activity attaches to the running load
		// instead of starting a second one.
		if (task == null) {
			// The login may have changed since the process started, so the service follows the saved token.
			String loginToken = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getString("login_token", "");
			// This is set before the task is built, because DataLoadTask takes the service from
			// the application in its constructor.
			app.setApiService(new ApiService(app, loginToken));
			task = new DataLoadTask(this);
			app.setDataTask(task);
			task.execute();
		} else {
			task.setActivity(this);
		}
	}

	@Override
	public void onDestroy() {
		DataLoadTask task = EventApplication.getInstance().getDataTask();
		if (task != null) {
			// Detached so the task's result doesn't reach a destroyed activity.
			task.setActivity(null);
		}
		mProgressDialog.dismiss();
		super.onDestroy();
	}

	void onDataLoaded(boolean success) {
		mProgressDialog.dismiss();
		if (!success) {
			// No retry is offered; OK closes the loading screen.
			new AlertDialog.Builder(this)
					.setTitle(R.string.connection_error)
					.setMessage(R.string.could_not_connect)
					.setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
			return;
		}
		EventApplication app = EventApplication.getInstance();
		// Recompute number of read chat messages for user
		app.getUserInfo().readChatStatus(this);
		app.getEventInfo().markNewsRead(this);
		startService(new Intent(this, NotificationsService.class));
		Intent next = MessageHolder.getInstance().isMessagePresent()
				? new Intent(this, SlidingMenuActivity.class).putExtras(new Bundle())
				: new Intent(this, LandingActivity.class);
		// Login and registration screens may still be below; the next screen starts a new task.
		next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(next);
		// Finished so Back never returns to the loading screen.
		finish();
	}
}
