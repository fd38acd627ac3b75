/*
 * Exercises the news section of the sliding-menu activity against the running API server, as a
 * signed-in participant. Before each test the server is started, the user is loaded and the news
 * section is opened. Helpers read the on-screen feed, open a row by news id, query the server's
 * feed directly with the app's token, and read the admin log of items held for moderation. Some
 * tests replace AsyncTask's executor with a PausedExecutorService to control when background
 * answers arrive.
 */
package ru.telrenor.mea.medlab2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collection;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.Items;
import ru.telrenor.exhibition.event.model.News;
import ru.telrenor.exhibition.event.model.UserRole;
import ru.telrenor.exhibition.event.service.ApiHttpClient;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.news.AddCommentDialog;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.news.LoginToLikeDialog;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.news.NewsComposeFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.news.NewsDatailFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.news.NewsListFragment;
import ru.telrenor.mea.medlab2018.service.NotificationsService;
import ru.telrenor.mea.medlab2018.ui.SlidingMenuActivity;

/** G1-G4: the news feed of the API server stand-in, as a participant reads and writes it. */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest extends WithServers {

    /**
     * Kept across one test so that serverNews can reuse the token of the signed-in user.
     */
    private EventApplication app;
    /**
     * Reassigned whenever a test recreates the activity or reloads the data, because the old
     * instance then no longer shows the screen.
     */
    private SlidingMenuActivity activity;

    /** Each test starts from the data file: reads, likes and posts change the server's state. */
    @Before
    public void openNewsAsParticipant() throws Exception {
        // The server must be up first, because loadAs signs in against it and openSection loads
        // the feed from it.
        Servers.startApi();
        app = Servers.loadAs("ivan.petrov@example.ru", "ivan2018");
        activity = Servers.openSection(Items.item_news);
    }

    private void idle() {
        // Runs pending main-looper work, such as a fragment transaction posted by a click, so the
        // next lookup sees the new screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView feed() {
        return (ListView) activity.findViewById(R.id.list);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the feed row of this news item. */
    private void open(int newsId) {
        // The row is found by the id of its News item, not by a fixed position, since the order
        // depends on pinning and dates. Throws when the id is not listed.
        for (int i = 0; i < feed().getAdapter().getCount(); i++) {
            if (((News) feed().getAdapter().getItem(i)).id == newsId) {
                // Only the position matters to the click, so a null view and id 0 are passed.
                feed().performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("news " + newsId + " is not in the feed");
    }

    /** The news item as the server's feed has it now for this user. */
    private JSONObject serverNews(int newsId) throws Exception {
        // Bypasses the UI and reads the feed as the server now holds it for this token. Returns
        // null when the item is absent, for example while it awaits moderation.
        JSONArray feed = new ApiHttpClient(app.getApiService().getToken()).getRequest("newsfeed").data.getJSONArray("data");
        for (int i = 0; i < feed.length(); i++) {
            if (feed.getJSONObject(i).getInt("id") == newsId) {
                return feed.getJSONObject(i);
            }
        }
        return null;
    }

    /** Items and comments the stand-in holds for moderation. */
    private static JSONObject pending() throws Exception {
        // The admin log is fetched without a token from the API port on the local address. Its
        // pending object holds news and comments arrays.
        return ApiHttpClient.getSimpleRequest("http://127.0.0.1:" + Servers.API_PORT + "/admin/log").data
                .getJSONObject("data").getJSONObject("pending");
    }

    @Test
    public void feedShowsPinnedFirstThenNewestWithUnreadMarks() throws Exception {
        ListView list = feed();
        int[] ids = new int[list.getAdapter().getCount()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((News) list.getAdapter().getItem(i)).id;
        }
        // Pinned item 1 comes first, then the rest newest first, which gives 3 before 2. Two of
        // the three are unread, so the counter is 2, and opening 3 drops it to 1.
        assertEquals("[1, 3, 2]", java.util.Arrays.toString(ids));
        TextView readTime = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.time);
        TextView unreadTime = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.time);
        // A read row's time is black while an unread row's time is in the specific_red color.
        assertEquals(Color.BLACK, readTime.getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.specific_red), unreadTime.getCurrentTextColor());
        assertEquals(2, NewsListFragment.getItemCounter(activity));
        open(3);
        assertTrue(activity.getCurrentFragment() instanceof NewsDatailFragment);
        assertEquals(1, NewsListFragment.getItemCounter(activity));
    }

    /**
     * A news item approved meanwhile reaches the app by a push (a poll of NotificationsService),
     * shows once the feed is pulled down, and its row opens it. The feed's own update is held back.
     */
    @Test
    public void pulledFeedShowsPushedNewsAndItsRowOpensIt() throws Exception {
        // With the paused executor no background AsyncTask runs by itself, so the feed's own
        // update never answers. The section is reopened after the swap so that its tasks go
        // through that executor.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        activity = Servers.openSection(Items.item_news);
        ServiceController<NotificationsService> service = Robolectric.buildService(NotificationsService.class).create();
        // push ids handled in earlier tests of this process; a fresh server counts from 1 again
        ReflectionHelpers.<Collection<?>>getStaticField(NotificationsService.class.getSuperclass(), "processedPushes").clear();
        // Approving news 4 on the server is what the push poll below picks up.
        Servers.admin("POST", "approve", "{\"news_id\": 4}");
        // The timer task is run directly instead of waiting for the timer, so the poll happens on
        // the test thread right now.
        ReflectionHelpers.<TimerTask>getField(service.get(), "updateTask").run();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swiperefresh);
        // Calls the refresh listener as a pull-down gesture would, with no touch events.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        service.destroy();
        // Three rows from the data plus the approved item gives 4. The new item sits at position
        // 1, right after pinned item 1, because it is the newest.
        assertEquals(4, feed().getAdapter().getCount());
        feed().performItemClick(null, 1, 0);
        idle();
        assertEquals(4, activity.getCurrentFragment().getArguments().getInt("news_id"));
    }

    @Test
    public void anOpenItemStaysOpenWhenTheScreenTurns() {
        open(3);
        // Recreation builds a new activity instance, so the current one is fetched from the
        // application afterwards.
        activity.recreate();
        idle();
        activity = (SlidingMenuActivity) app.getCurrentActivity();
        assertEquals(3, activity.getCurrentFragment().getArguments().getInt("news_id"));
    }

    @Test
    public void readStateSurvivesAReload() throws Exception {
        open(2);
        // Marking as read reaches the server in the background, so the test waits for the server's
        // is_read before reloading; otherwise the reload could still see item 2 as unread.
        Servers.waitUntil(() -> serverNews(2).getBoolean("is_read"));
        Servers.loadAs("ivan.petrov@example.ru", "ivan2018");
        activity = Servers.openSection(Items.item_news);
        // Only item 3 remains unread after the reload, so the counter is 1.
        assertEquals(1, NewsListFragment.getItemCounter(activity));
    }

    @Test
    public void likesAnItem() throws Exception {
        open(2);
        activity.findViewById(R.id.likes_count).performClick();
        Servers.waitUntil(() -> text(R.id.likes_count).equals("Нравится: 1"));
        assertEquals(1, serverNews(2).getInt("likes_count"));
    }

    @Test
    public void aSecondLikeOfTheSameUserIsNotCounted() throws Exception {
        open(2);
        JSONObject like = new JSONObject().put("news_id", 2).put("mode", "like");
        // The same user likes item 2 through the API before tapping, which makes the tap a second
        // like from that user.
        new ApiHttpClient(Servers.token("ivan.petrov@example.ru", "ivan2018")).postRequest("newsfeed/2/like", like, true);
        activity.findViewById(R.id.likes_count).performClick();
        // The test waits for the progress dialog to close. The count stays at 1 because the server
        // ignores the repeat.
        Servers.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Нравится: 1", text(R.id.likes_count));
    }

    @Test
    public void guestIsAskedToLogInInsteadOfLiking() throws Exception {
        // Only the local role is changed, not the server account, so the tap is refused on the
        // device before any request.
        app.getUserInfo().me.role = UserRole.GUEST;
        open(2);
        activity.findViewById(R.id.likes_count).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginToLikeDialog);
    }

    @Test
    public void readsCommentsAndSendsOneToModeration() throws Exception {
        open(1);
        activity.findViewById(R.id.comments_count).performClick();
        Servers.waitUntil(() -> activity.findViewById(R.id.commentsWrapper).getVisibility() == View.VISIBLE);
        // Item 1 comes with two comments in the data.
        assertEquals(2, ((ListView) activity.findViewById(R.id.comments_list)).getAdapter().getCount());
        activity.findViewById(R.id.add_comment).performClick();
        AddCommentDialog dialog = (AddCommentDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextComment)).setText("Трансляция будет?");
        // The send button of the comment dialog uses the id buttonRecover.
        dialog.findViewById(R.id.buttonRecover).performClick();
        Servers.waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof AddCommentDialog)
                && Servers.dialogMessage().equals("Ваш комментарий отправлен на модерацию."));
        // One new comment brings the pending list to 2, so one was already waiting. The visible
        // count stays at 2 because pending comments are not shown.
        assertEquals(2, pending().getJSONArray("comments").length());
        assertEquals("Комментарии: 2", text(R.id.comments_count));
    }

    private void compose(String body) {
        // The first entry of the top context menu opens the compose screen. idle applies that
        // fragment change before the assertion.
        activity.findViewById(R.id.top_context_menu_button).performClick();
        ((ViewGroup) activity.findViewById(R.id.top_context_menu_container)).getChildAt(0).performClick();
        idle();
        assertTrue(activity.getCurrentFragment() instanceof NewsComposeFragment);
        ((EditText) activity.findViewById(R.id.note_body)).setText(body);
        activity.findViewById(R.id.note_button_save).performClick();
    }

    @Test
    public void postsAnItemToModeration() throws Exception {
        compose("Кто едет на экскурсию в лабораторию?");
        Servers.waitUntil(() -> Servers.dialogMessage().equals("Ваша новость отправлена на модерацию."));
        // The pending news list grows to 2, and no item 5 appears in this user's feed while the
        // post waits for approval.
        assertEquals(2, pending().getJSONArray("news").length());
        assertNull(serverNews(5));
    }

    @Test
    public void theAnswerToAPostArrivingAfterTheScreenTurnedIsDroppedQuietly() throws Exception {
        // The post is held in the paused executor, the activity is recreated, and only then is the
        // request run. The pending count of 2 shows the post still reached the server, and idle
        // delivers its answer to the old screen without failing the test.
        PausedExecutorService server = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(server);
        compose("Кто едет на экскурсию в лабораторию?");
        activity.recreate();
        server.runAll();
        idle();
        assertEquals(2, pending().getJSONArray("news").length());
    }

    @Test
    public void anEmptyOrOverlongPostIsRefusedByTheForm() throws Exception {
        // A single space counts as empty. A body of exactly 2000 characters is refused too, and
        // the pending count staying at 1 shows that neither attempt reached the server.
        compose(" ");
        assertEquals("Текст новости не должен быть пустым или длиннее 2000 символов", Servers.dialogMessage());
        ((EditText) activity.findViewById(R.id.note_body)).setText(new String(new char[2000]).replace('\0', 'а'));
        activity.findViewById(R.id.note_button_save).performClick();
        assertEquals("Текст новости не должен быть пустым или длиннее 2000 символов", Servers.dialogMessage());
        assertEquals(1, pending().getJSONArray("news").length());
    }
}
