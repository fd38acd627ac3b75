/*
 * Checks that SplashActivity finishes itself as soon as it is set up and starts the next screen
 * chosen by the saved login_token preference: an empty token leads to LoginActivity and a
 * non-empty one to DataLoadActivity.
 */
package ru.telrenor.mea.medlab2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.telrenor.mea.medlab2018.ui.DataLoadActivity;
import ru.telrenor.mea.medlab2018.ui.LoginActivity;
import ru.telrenor.mea.medlab2018.ui.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

/** A2: the splash routes by the saved login and leaves the back stack. */
@RunWith(RobolectricTestRunner.class)
public class SplashRoutingTest {

    /**
     * Saves the token before building the activity, so the splash reads it during setup, and
     * returns the intent it started, or null if it started none.
     */
    private Intent routeFrom(String token) {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("login_token", token).commit();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // Finishing keeps the splash off the back stack, so each route checks it.
        assertTrue(controller.get().isFinishing());
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void withoutLoginOpensLogin() {
        // An empty string counts as no saved login.
        assertEquals(LoginActivity.class.getName(), routeFrom("").getComponent().getClassName());
    }

    @Test
    public void withSavedLoginOpensDataLoad() {
        assertEquals(DataLoadActivity.class.getName(), routeFrom("abc").getComponent().getClassName());
    }
}
