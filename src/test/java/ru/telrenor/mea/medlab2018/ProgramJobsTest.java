/*
 * Drives the programme list and the report card of a SlidingMenuActivity under Robolectric against
 * local servers, checking what the screens show and what reaches the server. Before each test the
 * adapter's static day is cleared and the app is loaded as a participant. openProgramme opens the
 * programme from the landing screen, and openReport then puts a ReportTabFragment on top and
 * clicks the tab whose label matches. The helpers shown, collect and item walk view trees built by
 * the adapter's getView: they read only visible text views, or find the clickable row tagged with
 * a ViewableScheduleItem of a given title. Results from the server are awaited with
 * Servers.waitUntil, and main-looper work is run with idle.
 */
package ru.telrenor.mea.medlab2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.Items;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.model.ViewableLists;
import ru.telrenor.exhibition.event.model.ViewableScheduleItem;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.program.ProgramListAdapter;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.report.ReportTabFragment;
import ru.telrenor.exhibition.event.utils.SubsamplingScaleImageView;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.ui.SlidingMenuActivity;

/** D1, D6-D10: the programme day by day, its sessions and the report card with its tabs. */
@RunWith(RobolectricTestRunner.class)
public class ProgramJobsTest extends WithServers {

    /**
     * Some tests replace this through loadAs to switch users, and later openReport calls then use
     * the new app.
     */
    private EventApplication app;

    /** The day shown is kept for the process; a new process starts from today. */
    @Before
    public void loadAsParticipant() throws Exception {
        // Without this reset, a day chosen by an earlier test in the same JVM would carry into the
        // next one.
        ProgramListAdapter.date = null;
        app = Servers.loadAs("ivan.petrov@example.ru", "ivan2018");
    }

    private static void idle() {
        // Runs the main-looper tasks that are due now; delayed ones stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SlidingMenuActivity openProgramme() {
        return Servers.openFromLanding(Items.item_program);
    }

    /** The report card as the programme and the profile open it, on the given tab. */
    private SlidingMenuActivity openReport(int reportId, String tab) {
        SlidingMenuActivity activity = openProgramme();
        // The card receives report_id as its argument.
        Servers.putOnTop(activity, new ReportTabFragment(), "report_id", reportId);
        TabWidget tabs = (TabWidget) activity.findViewById(android.R.id.tabs);
        // Clicks every tab whose label matches; a label that matches none leaves the card on its
        // default tab.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tab.equals(((TextView) tabs.getChildTabViewAt(i)).getText().toString())) {
                tabs.getChildTabViewAt(i).performClick();
            }
        }
        idle();
        return activity;
    }

    /** Titles of the programme rows shown, sessions followed by their open reports. */
    private static List<String> shown(ListView list) {
        // Each row is built fresh with getView and a null convertView, so the list follows the
        // adapter's current data, not the views on screen.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only textViewTitle texts in visible views count, so reports under a collapsed
            // session are left out.
            collect(list.getAdapter().getView(i, null, list), R.id.textViewTitle, out);
        }
        return out;
    }

    /** Texts of the visible text views with this id (0: any) in the view. */
    private static List<String> collect(View v, int id, List<String> out) {
        // A hidden view hides its whole subtree, so nothing under it is collected.
        if (v.getVisibility() != View.VISIBLE) {
            return out;
        }
        // An id of 0 matches any text view; any other id matches only views with that id.
        if (v instanceof TextView && (id == 0 || v.getId() == id)) {
            out.add(((TextView) v).getText().toString());
        }
        // The loop condition ends at once for views that are not groups.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), id, out);
        }
        // Returned so a call can be used inline with a new list.
        return out;
    }

    /** Text of the latest message dialog, or "" while there is none. */
    private static String message() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // A missing dialog, or one without a message view, gives "" instead of calling
        // dialogMessage.
        return d == null || d.findViewById(R.id.message) == null ? "" : Servers.dialogMessage();
    }

    /** The tappable programme item with this title. */
    private static View item(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows come from getView, as in shown, and the first match in adapter order is
            // returned, or null.
            View found = item(list.getAdapter().getView(i, null, list), title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View item(View v, String title) {
        // A match needs all three: a ViewableScheduleItem tag, the same title and a click
        // listener; a tagged view without a listener is passed over and its children are searched.
        if (v.getTag() instanceof ViewableScheduleItem && title.equals(((ViewableScheduleItem) v.getTag()).title) && v.hasOnClickListeners()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = item(((ViewGroup) v).getChildAt(i), title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(SlidingMenuActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Titles from the servers' programme data; the numbers in the names are the ids the tests also
     * use.
     */
    private static final String SESSION_21 = "Секция «Клиническая микробиология»";
    private static final String REPORT_107 = "Антибиотикорезистентность: новые данные 2018 года";
    private static final String REPORT_102 = "Лабораторная медицина 2018: итоги и перспективы";
    private static final String MASTER_CLASS_108 = "Мастер-класс: масс-спектрометрия в микробиологии";

    @Test
    public void programmeShowsOneDayAtATime() {
        SlidingMenuActivity activity = openProgramme();
        ListView list = (ListView) activity.findViewById(R.id.listViewProgram);
        // The programme opens on its last day, showing only that day's rows.
        assertEquals("18 мая 2018", text(activity, R.id.textViewDate));
        // Top-level rows only: a session's reports stay hidden until the session is tapped.
        assertEquals(Arrays.asList(SESSION_21, MASTER_CLASS_108,
                "Закрытие конференции, вручение дипломов"), shown(list));
        activity.findViewById(R.id.imageButtonLeft).performClick();
        idle();
        assertEquals("17 мая 2018", text(activity, R.id.textViewDate));
        assertEquals(Arrays.asList("Регистрация участников, приветственный кофе", "Пленарное заседание", "Кофе-брейк",
                "Секция «Преаналитический этап»", "Мастер-класс: контроль качества в ПЦР-лаборатории"), shown(list));
    }

    /** D6: the rows of an earlier visit belong to its finished screen; a new visit builds its own. */
    @Test
    public void aReportOpensAgainAfterGoingHomeAndBack() {
        SlidingMenuActivity first = openProgramme();
        item((ListView) first.findViewById(R.id.listViewProgram), MASTER_CLASS_108).performClick();
        idle();
        assertTrue(first.getCurrentFragment() instanceof ReportTabFragment);
        // The home label finishes this activity, so the programme is then opened in a new one.
        first.findViewById(R.id.main_menu_label).performClick();
        idle();
        assertTrue(first.isFinishing());
        SlidingMenuActivity second = openProgramme();
        // This row must come from the second activity's own list.
        item((ListView) second.findViewById(R.id.listViewProgram), MASTER_CLASS_108).performClick();
        idle();
        assertTrue(second.getCurrentFragment() instanceof ReportTabFragment);
    }

    @Test
    public void dayArrowsStopAtTheFirstAndLastDay() {
        SlidingMenuActivity activity = openProgramme();
        // Going right from the last day keeps the last day.
        activity.findViewById(R.id.imageButtonRight).performClick();
        idle();
        assertEquals("18 мая 2018", text(activity, R.id.textViewDate));
        // The first press reaches the first day, and the second must leave it there.
        activity.findViewById(R.id.imageButtonLeft).performClick();
        activity.findViewById(R.id.imageButtonLeft).performClick();
        idle();
        assertEquals("17 мая 2018", text(activity, R.id.textViewDate));
    }

    @Test
    public void sessionOpensToItsReportsAndClosesAgain() {
        ListView list = (ListView) openProgramme().findViewById(R.id.listViewProgram);
        // The list changes on the tap itself with no idle: one tap puts the report right under its
        // session, a second hides it and a third shows it again.
        item(list, SESSION_21).performClick();
        assertEquals(Arrays.asList(SESSION_21, REPORT_107), shown(list).subList(0, 2));
        item(list, SESSION_21).performClick();
        assertFalse(shown(list).contains(REPORT_107));
        item(list, SESSION_21).performClick();
        assertTrue(shown(list).contains(REPORT_107));
    }

    @Test
    public void reportsAreGroupedUnderTheirSession() {
        ViewableLists lists = app.getEventInfo().programsCurrent;
        ReportInfo orphan = app.getEventInfo().findReportById(107);
        // Gives report 107 a session id that no session has, then adds it to the schedule again.
        orphan.session_id = 99;
        lists.addToScheduleHelper(ViewableLists.reportToViewableScheduleItem(orphan, false));
        // The entry built at load stays first under session 21 as a subitem, while the added copy
        // goes to the end of the top-level schedule as a non-subitem.
        assertEquals(107, lists.mViewableSessions.get(21).get(0).id);
        assertTrue(lists.mViewableSessions.get(21).get(0).isSubitem);
        ViewableScheduleItem last = lists.mViewableSchedule.get(lists.mViewableSchedule.size() - 1);
        assertEquals(107, last.id);
        assertFalse(last.isSubitem);
    }

    @Test
    public void pullToRefreshShowsTheChangedProgramme() throws Exception {
        SlidingMenuActivity activity = openProgramme();
        // Renames report 108 on the server; the screen only shows the new title after a refresh.
        Servers.admin("POST", "report", "{\"report_id\":108,\"title\":\"Мастер-класс перенесён\"}");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swiperefresh);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A 350-pixel downward drag from near the top of the layout starts the refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 100, 360, 0));
        ListView list = (ListView) activity.findViewById(R.id.listViewProgram);
        // The list is read only after the refresh indicator has stopped.
        Servers.waitUntil(() -> !swipe.isRefreshing());
        assertTrue(shown(list).contains("Мастер-класс перенесён"));
    }

    @Test
    public void tappingAReportOpensItsCardAndItsImageFullScreen() throws Exception {
        SlidingMenuActivity activity = openProgramme();
        ListView list = (ListView) activity.findViewById(R.id.listViewProgram);
        // Goes back to the first day, where the plenary session and its report are listed.
        activity.findViewById(R.id.imageButtonLeft).performClick();
        idle();
        // Expands the session so that its report row exists.
        item(list, "Пленарное заседание").performClick();
        item(list, REPORT_102).performClick();
        idle();
        assertTrue(activity.getCurrentFragment() instanceof ReportTabFragment);
        assertEquals(REPORT_102, text(activity, R.id.textViewTitle));
        assertEquals("10:00 - 10:40", text(activity, R.id.textViewTime));
        WebView description = (WebView) activity.findViewById(R.id.report_description);
        // The description is loaded into the WebView as HTML.
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("Обзор ключевых изменений"));

        String url = "http://127.0.0.1:" + Servers.API_PORT + "/img/avatar_green.png";
        // Calls showImage on the object the page exposes to JavaScript as "Android", as a script
        // in the description would.
        Object page = shadowOf(description).getJavascriptInterface("Android");
        ReflectionHelpers.callInstanceMethod(page, "showImage", ReflectionHelpers.ClassParameter.from(String.class, url));
        idle();
        SubsamplingScaleImageView photo = (SubsamplingScaleImageView) ShadowDialog.getLatestDialog().findViewById(R.id.photo);
        // Waits until the download has filled the full-screen dialog's image view.
        Servers.waitUntil(photo::hasImage);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The file that getBitmap gives for the url must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/api/img/avatar_green.png").toPath()),
                Files.readAllBytes(ViewUtils.getBitmap(url, activity).toPath()));
    }

    @Test
    public void aPhotoCutOffMidDownloadIsFetchedAgainOnTheNextTap() throws Exception {
        byte[] photo = Files.readAllBytes(new File("stubs/api/img/avatar_green.png").toPath());
        // The url comes from Servers.cutOffOnce, and the test expects its first download to break
        // off before the end.
        String url = Servers.cutOffOnce(photo, "photo.png");
        SlidingMenuActivity activity = openReport(102, "Детали");
        // Background AsyncTasks now wait in this executor until runAll, so each tap's download
        // ends before the next tap.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Object page = shadowOf((WebView) activity.findViewById(R.id.report_description)).getJavascriptInterface("Android");
        // Two taps: the first download fails partway, and the second must fetch again rather than
        // keep the broken file.
        for (int tap = 0; tap < 2; tap++) {
            ReflectionHelpers.callInstanceMethod(page, "showImage", ReflectionHelpers.ClassParameter.from(String.class, url));
            idle();
            background.runAll();
            idle();
        }
        assertArrayEquals(photo, Files.readAllBytes(ViewUtils.getBitmap(url, activity).toPath()));
    }

    /** The "N нравится" view of the question with this text, once the list has come. */
    private static TextView likes(SlidingMenuActivity activity, String question) throws Exception {
        ViewGroup questions = (ViewGroup) activity.findViewById(R.id.question_list);
        TextView[] found = new TextView[1];
        // Polls until a row in the question list has exactly this text, rescanning every time
        // because the rows arrive later; when several rows match, the last one wins.
        Servers.waitUntil(() -> {
            for (int i = 0; i < questions.getChildCount(); i++) {
                View row = questions.getChildAt(i);
                if (question.equals(((TextView) row.findViewById(R.id.text)).getText().toString())) {
                    found[0] = (TextView) row.findViewById(R.id.likes_count);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void speakersModeratorsAndQuestionsCanBeLiked() throws Exception {
        SlidingMenuActivity activity = openReport(102, "Спикеры");
        // With every text view collected, index 0 is the first speaker's name, 3 the Moderators
        // header and 4 the first moderator; indexes 1 and 2 are skipped.
        List<String> names = collect(activity.findViewById(R.id.listViewExperts), 0, new ArrayList<>());
        assertEquals(Arrays.asList("Волкова Анна Сергеевна", "Модераторы", "Лебедев Олег Петрович"),
                Arrays.asList(names.get(0), names.get(3), names.get(4)));
        TextView likes = likes(activity, "Когда ожидается новая редакция клинических рекомендаций?");
        assertEquals("2 нравится", likes.getText().toString());
        // The click sends a like, and the count shown goes from 2 to 3 once the server answers.
        likes.performClick();
        Servers.waitUntil(() -> likes.getText().toString().equals("3 нравится"));
    }

    @Test
    public void aLikeCountsOncePerUser() throws Exception {
        TextView likes = likes(openReport(102, "Спикеры"), "Как оценивать экономическую эффективность автоматизации?");
        likes.performClick();
        Servers.waitUntil(() -> likes.getText().toString().equals("1 нравится"));
        // Blanked so the wait below passes only after the second click's answer has rewritten it,
        // and a repeated like must still leave 1.
        likes.setText("");
        likes.performClick();
        Servers.waitUntil(() -> likes.getText().toString().equals("1 нравится"));
    }

    @Test
    public void aQuestionToASpeakerReachesOthersOnceApproved() throws Exception {
        SlidingMenuActivity activity = openReport(102, "Спикеры");
        // Asking starts by choosing a speaker; the first row of the experts list becomes the
        // speaker named on the form.
        activity.findViewById(R.id.askQuestionButton).performClick();
        idle();
        ViewGroup experts = (ViewGroup) activity.findViewById(R.id.listViewExperts);
        experts.getChildAt(0).performClick();
        idle();
        assertEquals("Волкова Анна Сергеевна", text(activity, R.id.fullName));
        ((EditText) activity.findViewById(R.id.question)).setText("Будут ли слайды в открытом доступе?");
        ((CheckBox) activity.findViewById(R.id.anonymous)).setChecked(true);
        // The question is sent with the anonymous box ticked.
        activity.findViewById(R.id.askQuestion).performClick();
        // The reply says the question went to moderation.
        Servers.waitUntil(() -> message().contains("на модерацию"));

        // The new question is taken as the last id in the admin log's pending list, and then
        // approved.
        JSONObject pending = Servers.admin("GET", "log", null).getJSONObject("pending");
        int id = pending.getJSONArray("questions").getInt(pending.getJSONArray("questions").length() - 1);
        Servers.admin("POST", "approve", "{\"question_id\":" + id + "}");
        // Logs in as a different participant, who should now see the approved question.
        app = Servers.loadAs("maria.kuznetsova@example.ru", "maria2018");
        TextView likes = likes(openReport(102, "Спикеры"), "Будут ли слайды в открытом доступе?");
        // The author name is hidden because the question was asked anonymously.
        assertEquals(View.GONE, ((View) likes.getParent()).findViewById(R.id.author_name).getVisibility());
    }

    @Test
    public void aMarkIsSentOnceAndThenShownAsYours() throws Exception {
        SlidingMenuActivity activity = openReport(105, "Оценка");
        ((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(8);
        activity.findViewById(R.id.evaluate).performClick();
        Servers.waitUntil(() -> message().equals("Спасибо, ваша оценка отправлена"));
        // Reloading as the same user fetches the card's state again, so what follows is the
        // server's record of the mark.
        app = Servers.loadAs("ivan.petrov@example.ru", "ivan2018");
        activity = openReport(105, "Оценка");
        assertEquals("Ваша оценка", text(activity, R.id.evaluate_note));
        assertEquals("8 / 10", text(activity, R.id.hint));
        // Once a mark is given, the send button is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.evaluate).getVisibility());
    }

    @Test
    public void aMarkIsRefusedWhereVotingIsNotAllowed() throws Exception {
        SlidingMenuActivity activity = openReport(103, "Оценка");
        // Report 103 does not allow voting, so the card shows the unavailable note and hides the
        // rating controls.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewRatingUnavailable).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutContainer).getVisibility());
        boolean[] refused = new boolean[1];
        // The API call is refused even without the UI; the last argument is the callback that runs
        // on refusal.
        app.getApiService().evaluateExpertWork(103, 5, null, () -> refused[0] = true);
        Servers.waitUntil(() -> refused[0]);
    }

    /** D3: favourites saved with the personal programme come back from the server's copy of it. */
    @Test
    public void favouritesComeBackWithThePersonalProgramme() throws Exception {
        boolean[] done = new boolean[1];
        // Sends 107 as the only personal report and, once that succeeds, fetches the personal
        // programme back; done is set only after both.
        app.getApiService().postPersonalReports(new ArrayList<>(Arrays.asList(107)),
                () -> app.getApiService().getUpdateForMyPrograms(() -> done[0] = true), null);
        Servers.waitUntil(() -> done[0]);
        ViewableLists lists = app.getEventInfo().programsCurrent;
        // Report 107 comes back as a favourite from the server's copy, while 102, which was not
        // sent, does not.
        assertTrue(lists.findByReportId(app.getEventInfo().findReportById(107)).isFavorite);
        assertFalse(lists.findByReportId(app.getEventInfo().findReportById(102)).isFavorite);
    }

    /** D6: without the speakers setting the card has no "Детали" tab and opens on its first one. */
    @Test
    public void aReportOpensWithoutTheSpeakersSetting() {
        // Switched off in the loaded content settings before the card opens.
        app.getEventInfo().contentVisibility.program_experts = false;
        SlidingMenuActivity activity = openReport(105, "Материалы");
        TabWidget tabs = (TabWidget) activity.findViewById(android.R.id.tabs);
        // Without the speakers tab, the rating tab comes first.
        assertEquals("Оценка", ((TextView) tabs.getChildTabViewAt(0)).getText().toString());
        assertEquals("Преаналитика (слайды)", text(activity, R.id.report_title));
    }

    /** D10: a download that ends after the screen turned opens nothing on the screen that is gone. */
    @Test
    public void aDownloadEndingAfterTheScreenTurnedOpensNothing() throws Exception {
        SlidingMenuActivity activity = openReport(105, "Материалы");
        ((ViewGroup) activity.findViewById(R.id.listViewMaterials)).getChildAt(0).performClick();
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        // Clears earlier starts, so any activity found afterwards comes from this download.
        shadowOf(app).clearNextStartedActivities();
        // Recreating replaces the screen that started the download.
        activity.recreate();
        // The progress dialog closing marks the download's end, and no viewer may have been
        // started for it.
        Servers.waitUntil(() -> !progress.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aPresentationFileOpensInAViewer() throws Exception {
        // Registers a viewer for file: PDFs with the package manager, so a view intent for the
        // material can resolve.
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        pdf.addDataScheme("file");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, pdf);

        SlidingMenuActivity activity = openReport(105, "Материалы");
        ViewGroup files = (ViewGroup) activity.findViewById(R.id.listViewMaterials);
        assertEquals("Преаналитика (слайды)", ((TextView) files.getChildAt(0).findViewById(R.id.report_title)).getText().toString());
        shadowOf(app).clearNextStartedActivities();
        files.getChildAt(0).performClick();
        // The file is downloaded first, and the viewer is started only once it is saved.
        Servers.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent view = shadowOf(app).getNextStartedActivity();
        // The viewer gets the type application/pdf and a file whose bytes equal the served
        // presentation.
        assertEquals("application/pdf", view.getType());
        assertArrayEquals(Files.readAllBytes(new File("stubs/api/img/presentation.pdf").toPath()),
                Files.readAllBytes(new File(view.getData().getPath()).toPath()));
    }
}
