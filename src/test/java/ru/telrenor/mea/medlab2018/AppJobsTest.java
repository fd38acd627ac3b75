/*
 * Robolectric tests that log in through Servers.loadAs before each test and then drive the real
 * activities. They cover process start, data loading with and without a backup, the landing list,
 * the sliding menu, refresh, exit, lost data and storage clearing. Results are read from
 * Robolectric shadows (started activities and services, dialogs, alarms) and from the
 * EventApplication's user and event data. Exits are forbidden before each test and allowed again
 * afterwards, so the paths that end the process can be checked by what they leave behind.
 */
package ru.telrenor.mea.medlab2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.Items;
import ru.telrenor.exhibition.event.ui.ManageSpaceActivity;
import ru.telrenor.exhibition.event.ui.base.BaseArgumens;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.news.NewsListFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.program.ProgramTabFragment;
import ru.telrenor.mea.medlab2018.service.NotificationsService;
import ru.telrenor.mea.medlab2018.ui.DataLoadActivity;
import ru.telrenor.mea.medlab2018.ui.LandingActivity;
import ru.telrenor.mea.medlab2018.ui.SlidingMenuActivity;

/** A1, B1-B2, C1-C2, M1-M3 and N8: from the saved login to the menu and out again. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest extends WithServers {

    /**
     * The application returned by loadAs, which each test queries and changes.
     */
    private EventApplication app;

    /**
     * JUnit runs this after every test, whether it passed or failed, so a failing test still
     * allows exits again.
     */
    @After
    public void restoreExit() {
        Servers.allowExit();
    }

    /** The app ends its process on logout and on lost data; here that would end the tests. */
    @Before
    public void loadAsParticipant() throws Exception {
        Servers.forbidExit();
        app = Servers.loadAs("ivan.petrov@example.ru", "ivan2018");
    }

    @Test
    public void processStartUsesTheSavedLoginAndRussian() {
        // The token is written before onCreate runs again, so the ApiService built there must pick
        // up this saved value and not the one from the login.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("login_token", "saved").commit();
        app.onCreate();
        assertEquals("saved", app.getApiService().getToken());
        assertEquals("ru", Locale.getDefault().getLanguage());
    }

    @Test
    public void dataLoadFillsTheAppAndOpensLanding() throws Exception {
        // setup() runs create, start and resume, which starts the DataLoadTask. The wait ends when
        // onDataLoaded calls finish after it starts the next screen.
        DataLoadActivity activity = Robolectric.buildActivity(DataLoadActivity.class).setup().get();
        Servers.waitUntil(activity::isFinishing);
        // getNextStartedActivity and getNextStartedService each return the first intent recorded
        // for their kind.
        assertEquals(LandingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(NotificationsService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals("Иван", app.getUserInfo().me.first_name);
        assertFalse(app.getEventInfo().programs.isEmpty());
    }

    @Test
    public void failedLoadFallsBackToTheLastGoodBackup() throws Exception {
        // With the API stopped the load fails, and the task has to use the backup. The finally
        // block restarts the API even when an assertion fails.
        Servers.stopApi();
        try {
            // Clearing the event means the landing screen can only get its data from the task's
            // recovery.
            app.setEventInfo(null);
            DataLoadActivity activity = Robolectric.buildActivity(DataLoadActivity.class).setup().get();
            Servers.waitUntil(activity::isFinishing);
            assertEquals(LandingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertEquals("Иван", app.getUserInfo().me.first_name);
        } finally {
            Servers.startApi();
        }
    }

    @Test
    public void failedLoadWithoutBackupTellsTheUser() throws Exception {
        // An unknown token fails the load, and the data that loadAs saved is not expected to be
        // recovered for it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("login_token", "unknown").commit();
        app.setEventInfo(null);
        DataLoadActivity activity = Robolectric.buildActivity(DataLoadActivity.class).setup().get();
        // The progress dialog is shown first, so the wait skips it and ends on the error alert
        // that onDataLoaded(false) builds.
        Servers.waitUntil(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        // onPostExecute sets event info only on success, so it stays null after the earlier
        // clearing.
        assertNull(app.getEventInfo());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void landingOffersTheVisibleSectionsAndOpensOne() {
        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listViewLanding);
        // news stays -1 unless the list contains the news section. Every row is also checked
        // against the two sections fillItems leaves out.
        int news = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == Items.item_news) {
                news = i;
            }
            assertTrue(list.getAdapter().getItem(i) != Items.item_main && list.getAdapter().getItem(i) != Items.item_start);
        }
        // A click should put the section's ordinal into START_FRAGMENT and finish the landing
        // screen.
        list.performItemClick(null, news, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SlidingMenuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Items.item_news.ordinal(), next.getIntExtra(BaseArgumens.START_FRAGMENT, -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void landingHidesSectionsTheEventTurnsOff() {
        // The flags are switched off before the activity is built, so fillItems reads them through
        // isVisibleForUser. The test also checks the enum's visible fields that fillItems writes.
        app.getEventInfo().contentVisibility.news = false;
        app.getEventInfo().contentVisibility.rating = false;
        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listViewLanding);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertTrue(list.getAdapter().getItem(i) != Items.item_news);
        }
        assertFalse(Items.item_news.visible);
        assertFalse(Items.item_rating.visible);
        assertTrue(Items.item_program.visible);
    }

    /** C1 from an article opened in the news: the new section is the root, so its top bar offers the menu. */
    @Test
    public void slidingMenuListsSectionsAndSwitches() throws Exception {
        SlidingMenuActivity activity = Servers.openSection(Items.item_news);
        assertTrue(activity.getCurrentFragment() instanceof NewsListFragment);
        ((ListView) activity.findViewById(R.id.list)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        activity.toggle();
        assertTrue(activity.getSlidingMenu().isMenuShowing());
        ListView menu = (ListView) activity.findViewById(R.id.listViewMenu);
        // Menu row 1 is expected to be the program section. The one-second idle lets the fragment
        // switch and the menu closing finish before the checks.
        menu.performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.getCurrentFragment() instanceof ProgramTabFragment);
        assertFalse(activity.getSlidingMenu().isMenuShowing());
        // The new section is the root, so the top bar shows the menu button and hides the back
        // arrow.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonContentTopMenu).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonContentTopMenuBack).getVisibility());
    }

    /** C1: each menu row's counter lies left of the content that slid aside, not under it. */
    @Test
    public void openMenuShowsItsCountersBesideTheContent() throws Exception {
        SlidingMenuActivity activity = Servers.openSection(Items.item_news);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.toggle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int[] content = new int[2];
        activity.findViewById(R.id.content_frame).getLocationInWindow(content);
        ViewGroup menu = (ViewGroup) activity.findViewById(R.id.listViewMenu);
        int shown = 0;
        for (int i = 0; i < menu.getChildCount(); i++) {
            View counter = menu.getChildAt(i).findViewById(R.id.TextViewCounter);
            if (counter.isShown()) {
                int[] at = new int[2];
                counter.getLocationInWindow(at);
                // getLocationInWindow fills [x, y]. For example, content at x 600 passes a counter
                // at x 500 that is 80 wide, because 580 is at most 600.
                assertTrue(at[0] + counter.getWidth() <= content[0]);
                shown++;
            }
        }
        // At least one counter must be visible, so the loop cannot pass without checking anything.
        assertTrue(shown > 0);
    }

    @Test
    public void menuHeaderLeadsBackToLanding() throws Exception {
        SlidingMenuActivity activity = Servers.openSection(Items.item_news);
        activity.findViewById(R.id.main_menu_label).performClick();
        assertEquals(LandingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refreshReloadsEverything() throws Exception {
        // Opening the refresh section should drop the event data and start the data load again.
        SlidingMenuActivity activity = Servers.openSection(Items.item_refresh);
        assertNull(app.getEventInfo());
        assertEquals(DataLoadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Checks only that some alarm is scheduled, not its time or what it targets.
     */
    private static void assertRestartScheduled(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void exitLogsOutAndRestarts() throws Exception {
        Servers.openSection(Items.item_exit);
        // An empty token with the same empty default means the saved login is gone.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("login_token", ""));
        assertRestartScheduled(app);
    }

    @Test
    public void lostDataRestartsTheApp() throws Exception {
        // The activity opens on the news section with full data. The event is cleared only
        // afterwards, so the loss is found during pause and stop.
        ActivityController<SlidingMenuActivity> controller = Robolectric.buildActivity(SlidingMenuActivity.class,
                new Intent(app, SlidingMenuActivity.class).putExtra(BaseArgumens.START_FRAGMENT, Items.item_news.ordinal())).setup();
        app.setEventInfo(null);
        try {
            controller.pause().stop();
        } catch (android.util.SuperNotCalledException processKilled) {
            // the activity kills the process instead of finishing its stop
        }
        assertRestartScheduled(app);
    }

    @Test
    public void manageSpaceClearsAllData() throws Exception {
        // The file sits in filesDir, inside the data directory and outside lib and shared_prefs,
        // so clearing the files must delete it.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "kept.txt");
        assertTrue(file.createNewFile());
        try {
            Robolectric.buildActivity(ManageSpaceActivity.class).create();
        } catch (SecurityException exitBlocked) {
            // the activity ends the process after clearing
        }
        assertFalse(file.exists());
        // The saved login has to go as well, which shows that the preferences were cleared along
        // with the files.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("login_token", ""));
    }
}
