/*
 * Application subclass that registers itself as a process-wide singleton when created and holds
 * shared state: conference and user info in static fields, the current data-load task, the API
 * service, the foreground activity and two image loaders built on first use. getInstance and
 * getAppContext return null until onCreate has run. onCreate forces the Russian default locale,
 * builds the user-agent string from the APK, creates the API service from a stored login token and
 * sets the launcher badge to the unread-message count. Only the current-activity field is read and
 * written under a lock.
 */
package ru.telrenor.exhibition.event.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.acra.annotation.ReportsCrashes;

import ru.telrenor.exhibition.event.model.ConferenceInfo;
import ru.telrenor.exhibition.event.model.UserInfo;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.ui.dataload.DataLoadTask;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.exhibition.event.utils.ExeptionsHandler;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.exhibition.event.utils.Utils;

@ReportsCrashes(formKey = "",
        formUri = "http://crash-reports.example/crash")
public class EventApplication extends Application {

    public static String UserAgent = "MEA";
    /**
     * Guards mCurrentActivity in its getter, setter and clearActivityIfCurrent.
     */
    static final Object mStaticLockObj = new Object();

    /**
     * Static, so these values are shared process-wide even though instance setters write them.
     */
    private static ConferenceInfo eventInfo;
    private static UserInfo userInfo;
    private DataLoadTask dataTask;
    private ApiService mApiService;

    private static EventApplication mEventApplication;
    private static Activity mCurrentActivity = null;


    public static EventApplication getInstance() {
        return mEventApplication;
    }

    public static Context getAppContext() {
        return mEventApplication;
    }

    public ConferenceInfo getEventInfo() {
        return eventInfo;
    }

    public void setEventInfo(ConferenceInfo eventInfo) {
        EventApplication.eventInfo = eventInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        EventApplication.userInfo = userInfo;
        // Also stores the user's announces through DbHelper; a null userInfo throws
        // NullPointerException here.
        DbHelper.storeMessages(this, userInfo.announces);
    }

    public DataLoadTask getDataTask() {
        return dataTask;
    }

    public void setDataTask(DataLoadTask dataTask) {
        this.dataTask = dataTask;
    }

    public ApiService getApiService() {
        return mApiService;
    }

    public void setApiService(ApiService apiService) {
        this.mApiService = apiService;
    }

    public Activity getCurrentActivity() {
        synchronized (mStaticLockObj) {
            return mCurrentActivity;
        }
    }

    public void setCurrentActivity(Activity currentActivity) {
        synchronized (mStaticLockObj) {
            mCurrentActivity = currentActivity;
        }
    }

    /**
     * Clears only if the given activity is still the current one, so an activity that goes away
     * after another has already set itself does not wipe the newer reference.
     */
    public void clearActivityIfCurrent(Activity activity) {
        synchronized (mStaticLockObj) {
            if (mCurrentActivity != null && mCurrentActivity.equals(activity)) {
                mCurrentActivity = null;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so the static accessors already work during the init calls below.
        mEventApplication = this;

        // Russian becomes the JVM default locale for the whole process.
        Locale locale = new Locale("ru");
        Locale.setDefault(locale);

        initUserAgent();
        initApiService();

        // Any failure while counting or setting the badge is ignored so startup continues.
        try {
            ShortcutBadger.setBadge(getApplicationContext(), DbHelper.countUnreadMessages(getApplicationContext()));
        } catch (Exception e) {

        }
    }

    /**
     * Result looks like "MEA Build <formatted time> <versionName>", the time being the
     * modification time of the classes.dex entry in the installed APK; on any exception the
     * default "MEA" stays and the error goes to ExeptionsHandler.
     */
    private void initUserAgent() {
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), 0);
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            ZipFile zf = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            long time = ze.getTime();
            String s = Utils.formatDateTime(new Date(time));
            zf.close();
            UserAgent = "MEA Build " + s + " " + pi.versionName;
        } catch (Exception e) {
            ExeptionsHandler.getInstance().handleException(getApplicationContext(), e);
        }
    }

    private void initApiService() {
        // Falls back to an empty token when none has been stored.
        String loginToken = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("login_token", "");

        mApiService = new ApiService(getApplicationContext(), loginToken);
    }

    /**
     * Both loaders are created on first request and reused afterwards.
     */
    ImageLoader mImgLoaderRegular = null;
    ImageLoader mImgLoaderLarge = null;

    public ImageLoader getImageLoader() {
        if (mImgLoaderRegular == null) {
            mImgLoaderRegular = new ImageLoader(this);
        }
        return mImgLoaderRegular;
    }

    public ImageLoader getLargeImageLoader() {
        if (mImgLoaderLarge == null) {
            mImgLoaderLarge = new ImageLoader(this);
            // The large loader differs from the regular one only by a required size of 512.
            mImgLoaderLarge.setRequiredSize(512);
        }
        return mImgLoaderLarge;
    }
}
