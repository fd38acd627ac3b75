/*
 * Exercises the login, registration and password-restore screens under Robolectric against a
 * running API server reached through WithServers and the Servers helpers. Most tests build an
 * activity, fill its fields and click, then either wait for the screen to finish and read which
 * activity it started, or read the text of the latest dialog. A token under "login_token" in the
 * default shared preferences is the sign that a sign-in was stored. The no-connection test stops
 * the API and restarts it in a finally block so that later tests in the same process find it
 * running.
 */
package ru.telrenor.mea.medlab2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.zxing.integration.android.IntentIntegrator;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.telrenor.exhibition.event.ui.login.RestorePasswordActivity;
import ru.telrenor.mea.medlab2018.ui.DataLoadActivity;
import ru.telrenor.mea.medlab2018.ui.LoginActivity;
import ru.telrenor.mea.medlab2018.ui.RegistrationActivity;

/** A3-A8: the ways into the app, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest extends WithServers {

    /**
     * Returns the empty string when no token has been stored, so callers test isEmpty instead of
     * null.
     */
    private static String savedToken() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("login_token", "");
    }

    /** Waits for the screen to finish and tells which activity it opened. */
    private static String opened(final Activity activity) throws Exception {
        // The sign-in runs in the background, so the next started activity is read only once
        // isFinishing is true; before that it may be null, and getComponent would then throw.
        Servers.waitUntil(activity::isFinishing);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private LoginActivity signIn(boolean phone, String login, String password) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The email form is opened first. The phone flag then chooses the field that gets the
        // login: login_phone when true, login when false.
        activity.findViewById(R.id.loginWithEmail).performClick();
        ((RadioButton) activity.findViewById(R.id.phone_mode)).setChecked(phone);
        ((EditText) activity.findViewById(phone ? R.id.login_phone : R.id.login)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // Returns right after the click without waiting for the request, so each caller waits in
        // its own way.
        activity.findViewById(R.id.signIn).performClick();
        return activity;
    }

    @Test
    public void signInWithEmailAndPassword() throws Exception {
        LoginActivity activity = signIn(false, "ivan.petrov@example.ru", "ivan2018");
        assertEquals(DataLoadActivity.class.getName(), opened(activity));
        assertFalse(savedToken().isEmpty());
    }

    @Test
    public void signInWithPhoneTypedIntoTheMask() throws Exception {
        LoginActivity activity = signIn(true, "79161234567", "ivan2018");
        // Raw digits typed into the phone field end up in mLogin formatted by the mask, so
        // 79161234567 becomes "+7 (916) 123-45-67".
        assertEquals("+7 (916) 123-45-67", activity.mLogin);
        assertEquals(DataLoadActivity.class.getName(), opened(activity));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        final LoginActivity activity = signIn(false, "ivan.petrov@example.ru", "wrong");
        // A refused login never finishes the screen, so the test waits for mAuthTask to be cleared
        // instead of for isFinishing.
        Servers.waitUntil(() -> activity.mAuthTask == null);
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.invalid_login_or_password), Servers.dialogMessage());
    }

    @Test
    public void guestLogin() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.loginAsGuest).performClick();
        assertEquals(DataLoadActivity.class.getName(), opened(activity));
        assertFalse(savedToken().isEmpty());
    }

    @Test
    public void qrCodeLogin() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.loginWithQR).performClick();
        // The scanner itself is not run. The test only checks the request code and then calls
        // onActivityResult with that code and a SCAN_RESULT extra, as a finished scan would.
        assertEquals(IntentIntegrator.REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "ML18-PRT-0006"));
        assertEquals(DataLoadActivity.class.getName(), opened(activity));
    }

    @Test
    public void facebookLoginReachesTheSignInStandIn() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.facebook_login).performClick();
        // The dialog is checked right after the click, with no wait, so it must be shown
        // synchronously.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void registrationSavesTheNewTokenAndLoads() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.loginRegister).performClick();
        // The intent that the login screen started is passed to buildActivity so that the
        // registration screen receives the same extras.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());

        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class, next).setup().get();
        // The profile form may not be in the layout at setup time, so the test waits for the
        // first-name field before typing.
        Servers.waitUntil(() -> activity.findViewById(R.id.edit_profile_first_name) != null);
        ((EditText) activity.findViewById(R.id.edit_profile_first_name)).setText("Анна");
        ((EditText) activity.findViewById(R.id.edit_profile_last_name)).setText("Соколова");
        ((EditText) activity.findViewById(R.id.edit_profile_email)).setText("anna.sokolova@example.ru");
        activity.findViewById(R.id.profile_perform_save).performClick();
        assertEquals(DataLoadActivity.class.getName(), opened(activity));
        assertFalse(savedToken().isEmpty());
    }

    @Test
    public void restorePasswordByKnownAndUnknownPhone() throws Exception {
        RestorePasswordActivity activity = Robolectric.buildActivity(RestorePasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_phone)).setText("79161234567");
        activity.findViewById(R.id.buttonRecover).performClick();
        // The first request is waited on by the appearance of any dialog, since none exists before
        // it.
        Servers.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(activity.getString(R.string.new_password_has_been_sent), Servers.dialogMessage());

        ((EditText) activity.findViewById(R.id.login_phone)).setText("79990000000");
        activity.findViewById(R.id.buttonRecover).performClick();
        // The latest dialog is already non-null after the first round, so the test waits for its
        // message to change away from the success text.
        Servers.waitUntil(() -> !Servers.dialogMessage().equals(activity.getString(R.string.new_password_has_been_sent)));
        assertEquals("Неверный мобильный телефон", Servers.dialogMessage());
    }

    /** A8 while the server can't be reached: the user is told of the connection, not of a wrong phone. */
    @Test
    public void restorePasswordWithoutConnectionSaysSo() throws Exception {
        RestorePasswordActivity activity = Robolectric.buildActivity(RestorePasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_phone)).setText("79161234567");
        // The API is stopped before the click so the request cannot connect. The finally block
        // restarts it even if an assertion fails.
        Servers.stopApi();
        try {
            activity.findViewById(R.id.buttonRecover).performClick();
            Servers.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
            assertEquals(activity.getString(R.string.server_connection_error), Servers.dialogMessage());
        } finally {
            Servers.startApi();
        }
    }

    /** The answer that comes after the user left the screen shows no dialog on it. */
    @Test
    public void restorePasswordLeftWhileRunningShowsNothing() throws Exception {
        ActivityController<RestorePasswordActivity> screen = Robolectric.buildActivity(RestorePasswordActivity.class).setup();
        ((EditText) screen.get().findViewById(R.id.login_phone)).setText("79161234567");
        screen.get().findViewById(R.id.buttonRecover).performClick();
        // The screen is destroyed right after the click, before the background answer can arrive.
        screen.pause().stop().destroy();
        CountDownLatch answered = new CountDownLatch(1);
        // The countdown is queued on AsyncTask's serial executor, which runs one task at a time in
        // order, so the latch opens only after work queued there earlier has run.
        AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
        assertTrue(answered.await(60, TimeUnit.SECONDS));
        // Runs the main-looper callbacks that the finished task posted, so any dialog it would
        // show already exists when the assertion runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
