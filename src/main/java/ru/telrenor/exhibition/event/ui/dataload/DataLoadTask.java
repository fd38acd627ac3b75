package ru.telrenor.exhibition.event.ui.dataload;

import android.os.AsyncTask;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ConferenceInfo;
import ru.telrenor.exhibition.event.model.UserInfo;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.utils.ExeptionsHandler;

/**
 * Loads the user and the event, falling back to the last good backup; a non-null result string
 * means failure. Kept by the application, so a recreated activity attaches to the running task.
 */
public class DataLoadTask extends AsyncTask<String, String, String>
{
    private final EventApplication		mEventApplication;
    private final ApiService 		mApiService;
    private DataLoadActivity         mActivity;
    private ConferenceInfo          mConference;
    private UserInfo                mUserInfo;

    public DataLoadTask(DataLoadActivity activity)
    {
        mActivity = activity;
        mEventApplication = EventApplication.getInstance();
        mApiService = mEventApplication.getApiService();
    }

    public void setActivity(DataLoadActivity activity)
    {
        mActivity = activity;
    }

    @Override
    protected String doInBackground(String... strings)
    {
        // The user is published first: the conference's lists are sorted by the user's work groups.
        mUserInfo = mApiService.loadUser();
        // A failed user load skips the conference and goes straight to the backup.
        if (mUserInfo != null)
        {
            mEventApplication.setUserInfo(mUserInfo);
            mConference = mApiService.loadConference();
        }
        if (mConference != null)
        {
            // Only a load that got both user and conference replaces the last good backup.
            mApiService.moveBackupToLastGood();
            return null;
        }
        try
        {
            // The user is replaced by the backup's one even when the fresh load got it, so user
            // and event come from the same save.
            mUserInfo = mApiService.recoverLastBackupUser();
            mEventApplication.setUserInfo(mUserInfo);
            mConference = mApiService.recoverLastBackupEvent();
            return null;
        }
        catch (Exception ex)
        {
            ExeptionsHandler.getInstance().handleException(mEventApplication, ex);
            return "error";
        }
    }

    @Override
    protected void onPostExecute(String error)
    {
        // Cleared first, so the next DataLoadActivity starts a fresh task.
        mEventApplication.setDataTask(null);
        if (error == null)
        {
            mEventApplication.setEventInfo(mConference);
        }
        // Without an attached activity the result still updates the application, but no screen
        // moves on.
        if (mActivity != null)
        {
            mActivity.onDataLoaded(error == null);
        }
    }
}
