/*
 * Gives the rest of the app one shared helper that works through EventApplication.getAppContext():
 * it wipes the default preferences and the app's data folders, and it stops or looks up services
 * by their class.
 */
package ru.telrenor.exhibition.event.application;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.File;

import ru.telrenor.exhibition.event.service.ApiService;

/**
 * Application-wide chores: wiping stored data and handling the app's services.
 */
public class EventApplicationHelper {

    /**
     * Created once when the class loads, so every getInstance call returns this same object.
     */
    private static final EventApplicationHelper mInstance = new EventApplicationHelper();

    public static EventApplicationHelper getInstance() {
        return mInstance;
    }

    /**
     * The preferences hold the saved login, so clearing them logs out; clearing the files also
     * drops databases, caches and downloaded data.
     */
    public void clearApplicationData(boolean clearPreferences, boolean clearFiles) {
        Context context = EventApplication.getAppContext();
        if (clearPreferences) {
            // commit() writes at once rather than in the background, so the preferences are
            // already empty when the file deletion starts and when the method returns.
            PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        }
        if (clearFiles) {
            // listFiles returns null when the data directory can't be listed, and the null check
            // covers that case.
            File[] dirs = new File(context.getApplicationInfo().dataDir).listFiles();
            if (dirs != null) {
                for (File dir : dirs) {
                    // Only the top-level entries are tested, and only these two names are kept, so
                    // the preferences survive a call that passes clearPreferences as false.
                    if (!dir.getName().equals("lib") && !dir.getName().equals("shared_prefs")) {
                        ApiService.deleteDirectory(dir);
                    }
                }
            }
            // getExternalFilesDir returns null when external storage is unavailable, so that case
            // deletes nothing.
            File external = context.getExternalFilesDir(null);
            if (external != null) {
                ApiService.deleteDirectory(external);
            }
        }
    }

    public void stopService(Class<?> serviceClass) {
        Context context = EventApplication.getAppContext();
        context.stopService(new Intent(context, serviceClass));
    }

    public static boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) EventApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running entry, and the match is on the fully qualified
        // class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
