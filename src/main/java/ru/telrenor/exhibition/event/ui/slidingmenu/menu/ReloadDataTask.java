/*
 * Background refresh of the user and the conference. onPreExecute shows a non-cancelable spinner,
 * doInBackground loads the user and then the conference, and onPostExecute hides the spinner.
 * After a successful load, both objects are stored in EventApplication, the backup is promoted to
 * last good, and chat read status and read news are recomputed. Any failure instead shows an error
 * toast and leaves the stored data as it was.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.menu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ConferenceInfo;
import ru.telrenor.exhibition.event.model.UserInfo;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;

public class ReloadDataTask extends AsyncTask<String, String, String>
{
    private final EventApplication		mEventApplication;
    private final ApiService 		mApiService;
    private final Activity           mActivity;
    /**
     * Written on the background thread in doInBackground and read in onPostExecute.
     */
    private ConferenceInfo          mConference;
    private UserInfo                mUserInfo;
    private final ProgressDialog	mRefreshDialog;

    public ReloadDataTask(Activity activity)
    {
        mActivity = activity;
        mEventApplication = EventApplication.getInstance();
        mApiService = mEventApplication.getApiService();
        // initProgressDialog reads mActivity, so mActivity must be assigned before this call.
        mRefreshDialog = initProgressDialog(activity);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        mRefreshDialog.setIndeterminate(true);
        mRefreshDialog.show();
    }

    @Override
    protected String doInBackground(String... strings)
    {
        // A null user aborts before the conference is fetched; a null conference is an error too.
        mUserInfo = mApiService.loadUser();
        if (mUserInfo == null)
        {
            return "error";
        }
        mConference = mApiService.loadConference();
        // A null return means success; any non-null string makes onPostExecute take the error
        // branch.
        return mConference == null ? "error" : null;
    }

    @Override
    protected void onPostExecute(String error)
    {
        // Dismissed before branching, so the spinner closes on both success and failure.
        mRefreshDialog.dismiss();
        if (error != null)
        {
            // Error refreshing data
            ViewUtils.createToastDialog(mActivity, mActivity.getString(R.string.error_loading_data), Toast.LENGTH_LONG).show();
        }
        else
        {
            // The new user and conference are stored before the backup is promoted and before read
            // counts are recomputed from them.
            EventApplication.getInstance().setUserInfo(mUserInfo);
            EventApplication.getInstance().setEventInfo(mConference);
            mApiService.moveBackupToLastGood();
            // Recompute number of read chat messages for user
            mUserInfo.readChatStatus(mActivity);
            mConference.markNewsRead(mActivity);
        }


    }

    private ProgressDialog initProgressDialog(Activity activity)
    {
        ProgressDialog refreshDialog;

        refreshDialog = new ProgressDialog(activity);
        refreshDialog.setMessage(mActivity.getString(R.string.refresh_data_title));
        refreshDialog.setIndeterminate(true);
        refreshDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        refreshDialog.setIndeterminate(true);
        // The user cannot close the dialog, so it stays up until onPostExecute dismisses it.
        refreshDialog.setCancelable(false);
        return refreshDialog;
    }


}
