/*
 * Robolectric tests that run the app's push, polling, inbox, popup, tray and reminder paths
 * against a local HTTP API and an MQTT broker. The broker starts once per class, and the API
 * starts fresh before every test. Each test logs in as the same participant and starts the push
 * channel in one of two ways: through NotificationsService, or through the boot broadcast. Most
 * tests then cause server-side events and wait for their effects in the local database, the menu
 * counter, dialogs, the tray or alarms. startPush must run before keepAlive, fireKeepAlive or the
 * teardown stop, because all of these act on the mqtt controller it creates.
 */
package ru.telrenor.mea.medlab2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.AnnounceInfo;
import ru.telrenor.exhibition.event.model.Items;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.service.ApiHttpClient;
import ru.telrenor.exhibition.event.service.Notifications.MessageHolder;
import ru.telrenor.exhibition.event.ui.alerts.MessageBox;
import ru.telrenor.exhibition.event.ui.base.BaseArgumens;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.chats.ChatMessagesFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.news.NewsListFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.notifications.NotificationsFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.report.ReportTabFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.voting.PollFormFragment;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.mea.medlab2018.service.MqttService;
import ru.telrenor.mea.medlab2018.service.NotificationsService;
import ru.telrenor.mea.medlab2018.ui.SlidingMenuActivity;

/** J1-J5 and N1-N7: pushes through the real broker, the updates poll, the inbox, popups, tray and reminders. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    /**
     * The application returned by loadAs; it serves as the Context for services, preferences and
     * DbHelper.
     */
    private EventApplication app;
    /**
     * JUnit builds a new instance per test, so this starts null and stays null unless a test
     * creates NotificationsService; teardown then skips destroying it.
     */
    private ServiceController<NotificationsService> notifications;
    /**
     * Set only by startPush; fireKeepAlive and teardown deliver further start commands to this
     * controller.
     */
    private ServiceController<MqttService> mqtt;

    @BeforeClass
    public static void startBroker() throws Exception {
        // The broker lives for the whole class, while the API is restarted per test in
        // loadAsParticipant.
        Servers.startBroker();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        // Stops the API server that the last test's setup started.
        Servers.stopApi();
        Servers.stopBroker();
    }

    /** A fresh server each time (pushes change what it holds); the app starts in the background, no push queued. */
    @Before
    public void loadAsParticipant() throws Exception {
        Servers.startApi();
        // The announce helper targets user id 5, which its own comment ties to this participant.
        app = Servers.loadAs("ivan.petrov@example.ru", "ivan2018");
        app.setCurrentActivity(null);
        // Process-wide state the app keeps over tests: handled push ids and shown popups (a fresh
        // server counts push ids from 1 again), queued messages.
        clearStatic(NotificationsService.class.getSuperclass(), "processedPushes");
        clearStatic(SlidingMenuActivity.class.getSuperclass(), "mAlreadySeenPopups");
        // pollMessage returns null once the queue is empty, which ends the loop.
        while (MessageHolder.getInstance().pollMessage() != null) {
            // drained
        }
    }

    @After
    public void stopServices() throws Exception {
        if (mqtt != null) {
            // actionStop only records a started-service intent under Robolectric. The next line
            // hands that intent to the controller as start id 2, following the 1 used in
            // startPush.
            MqttService.actionStop(app);
            mqtt.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            // The keep-alive alarm disappearing is the sign that the stop command was handled
            // before the next test begins.
            Servers.waitUntil(() -> keepAlive() == null);
        }
        if (notifications != null) {
            notifications.destroy();
        }
        // Drains again so messages queued during this test cannot surface in the next one.
        while (MessageHolder.getInstance().pollMessage() != null) {
            // drained
        }
    }

    /**
     * get(null) works only for static fields. The collection is cleared in place, so code holding
     * a reference to it sees the change. A wrong name throws NoSuchFieldException, and a
     * non-Collection field throws ClassCastException.
     */
    private static void clearStatic(Class<?> owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        ((java.util.Collection<?>) f.get(null)).clear();
    }

    /** An admin command of the server stand-in (what organisers do), e.g. "announce". */
    private static void admin(String command, String json) throws Exception {
        // Posts the JSON body to /admin/<command> on the local API port.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Servers.API_PORT + "/admin/" + command).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws IOException on an error HTTP status, so a rejected command
        // fails the test here, before the status check.
        JSONObject reply = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // The whole reply serves as the failure message, so an unexpected status shows what the
        // server said.
        assertEquals(reply.toString(), "success", reply.getString("status"));
    }

    /** The organisers' announce to Ivan, "popup" or "silent". */
    private static void announce(String title, String mode) throws Exception {
        // The body text is empty, and mode chooses between a popup and a silent push.
        admin("announce", "{\"title\":\"" + title + "\",\"text\":\"\",\"user_ids\":[5],\"mode\":\"" + mode + "\"}");
    }

    /**
     * Starts the push channel as the app does: NotificationsService (DataLoadActivity starts it)
     * starts MqttService; without it, WakeUpReceiver starts MqttService at boot. Returns once subscribed.
     */
    private void startPush(boolean withNotificationsService) throws Exception {
        // Clears earlier records so the getNextStartedService call below sees only the start
        // caused by this step.
        shadowOf(app).clearStartedServices();
        if (withNotificationsService) {
            notifications = Robolectric.buildService(NotificationsService.class).create();
            // Lists NotificationsService as running in the shadow ActivityManager, so any
            // running-services lookup made through ActivityManager finds it.
            ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
            running.service = new ComponentName(app, NotificationsService.class);
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        } else {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            // The broadcast is queued on the main looper; idling delivers it to the registered
            // receivers.
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent start = shadowOf(app).getNextStartedService();
        // Fails the test if the first service started was anything other than MqttService with its
        // START action.
        assertEquals("MqttService.START", start.getAction());
        // The START intent is delivered as start id 1; teardown and fireKeepAlive later use ids 2
        // and 3.
        mqtt = Robolectric.buildService(MqttService.class, start).create().startCommand(0, 1);
        // The comment on keepAlive says the alarm appears only after connecting and subscribing,
        // so this waits for the real broker handshake.
        Servers.waitUntil(() -> keepAlive() != null);
    }

    /** The repeating keep-alive alarm MqttService sets once it is connected and subscribed. */
    private ShadowAlarmManager.ScheduledAlarm keepAlive() {
        // Alarms are matched by the action of the intent saved in each PendingIntent. The first
        // match is returned, or null if none matches.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if ("MqttService.KEEPALIVE".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** The system delivering the keep-alive alarm to the running MqttService. */
    private void fireKeepAlive() {
        ShadowAlarmManager.ScheduledAlarm alarm = keepAlive();
        // A missing alarm, for example after a stop, makes this a no-op.
        if (alarm != null) {
            // The alarm's intent is delivered straight to the service as start id 3, without
            // waiting for any alarm time.
            mqtt.withIntent(shadowOf(alarm.operation).getSavedIntent()).startCommand(0, 3);
        }
    }

    /** NotificationsService's timer firing: one poll of updates. */
    private void pollUpdates() throws Exception {
        // updateTask is declared in the superclass. notifications must already be created, or
        // get() on the null controller throws.
        Field task = NotificationsService.class.getSuperclass().getDeclaredField("updateTask");
        task.setAccessible(true);
        ((TimerTask) task.get(notifications.get())).run();
        // Idling runs whatever the poll posted to the main thread, such as UI updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int unread() {
        // Counted from the local database, not from the server.
        return DbHelper.countUnreadMessages(app);
    }

    private Notification tray() {
        // Every push notification these tests check is posted under MqttService.STATIC_ID. A null
        // result means none is posted, or it was cancelled or cleared.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(MqttService.STATIC_ID);
    }

    private SlidingMenuActivity openSection(Items item) {
        // The START_FRAGMENT extra carries the enum ordinal, which chooses the section the menu
        // screen opens with.
        Intent intent = new Intent(app, SlidingMenuActivity.class).putExtra(BaseArgumens.START_FRAGMENT, item.ordinal());
        // setup() drives the activity through create, start and resume; the idle then flushes work
        // that fragments posted.
        SlidingMenuActivity activity = Robolectric.buildActivity(SlidingMenuActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static int menuPosition(ListView menu, Items item) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Compares by identity, which holds for enum constants. A missing item throws
            // AssertionError instead of returning -1.
            if (menu.getAdapter().getItem(i) == item) {
                return i;
            }
        }
        throw new AssertionError(item + " not in the menu");
    }

    /** The counter the menu row of the inbox shows. */
    private static String inboxCounter(SlidingMenuActivity activity) {
        ListView menu = (ListView) activity.findViewById(R.id.listViewMenu);
        // Builds a new row from the adapter instead of reading the on-screen view, so the counter
        // reflects the adapter's current data.
        View row = menu.getAdapter().getView(menuPosition(menu, Items.item_notifications), null, menu);
        return ((TextView) row.findViewById(R.id.TextViewCounter)).getText().toString();
    }

    private static ExpandableListView inbox(SlidingMenuActivity activity) {
        return (ExpandableListView) activity.findViewById(R.id.notifications_list);
    }

    /** Taps the unread inbox row with this title. */
    private static void openMessage(SlidingMenuActivity activity, String title) {
        ExpandableListView list = inbox(activity);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Group 0 is the unread group, as J1's group titles show. It is expanded so that its
        // children have flat list positions.
        list.expandGroup(0);
        for (int i = 0; i < adapter.getChildrenCount(0); i++) {
            View row = adapter.getChildView(0, i, false, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.notification_list_title)).getText().toString())) {
                // The flat position is derived from the packed child position, so the click
                // listener receives the same position a real tap would give.
                list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, i)), 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached also when the title is present but already read, because only group 0 is
        // searched.
        throw new AssertionError(title + " not unread");
    }

    private static String popupTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Yields null when no dialog was ever shown, when the latest one is dismissed, or when it
        // has no header view.
        TextView header = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.notification_header);
        return header == null ? null : header.getText().toString();
    }

    private String serverReadIds() {
        // The default "" means the request goes out with an empty token if the login never stored
        // one.
        String token = PreferenceManager.getDefaultSharedPreferences(app).getString("login_token", "");
        // Reads data.me.read_message_ids from userinfo as a string, which callers compare with
        // DbHelper.getReadMessageIds.
        return new ApiHttpClient(token).getRequest("userinfo").data.optJSONObject("data").optJSONObject("me").optString("read_message_ids");
    }

    /** J1: an announce pushed through the broker shows in the inbox as unread, and the menu counts it. */
    @Test
    public void pushedMessageReachesTheInbox() throws Exception {
        startPush(true);
        SlidingMenuActivity activity = openSection(Items.item_news);
        // The expected counter is computed before the announce: the current local unread count
        // plus one.
        String unread = String.valueOf(unread() + 1);
        announce("Кофе-брейк продлён", "silent");
        Servers.waitUntil(() -> inboxCounter(activity).equals(unread));
        // Opens the sliding menu before its row is tapped.
        activity.toggle();
        ListView menu = (ListView) activity.findViewById(R.id.listViewMenu);
        // A null view is enough here because only the position is used to pick the item.
        menu.performItemClick(null, menuPosition(menu, Items.item_notifications), 0);
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListAdapter list = inbox(activity).getExpandableListAdapter();
        assertEquals("Непрочитанные (" + unread + ")", list.getGroup(0));
        // Nothing has been opened yet in this test, so the read group is empty.
        assertEquals("Прочитанные (0)", list.getGroup(1));
        assertEquals("Кофе-брейк продлён", ((AnnounceInfo) list.getChild(0, 0)).title);
    }

    /** J2: opening a message marks it read here and on the server; its button leads to the changed report. */
    @Test
    public void readingAMessageMarksItAndJumpsToTheReport() throws Exception {
        startPush(true);
        int unread = unread();
        // A change to report 105 in Зал 3; the resulting message's title is checked below.
        admin("report", "{\"report_id\":105,\"place\":\"Зал 3\"}");
        Servers.waitUntil(() -> unread() == unread + 1);
        SlidingMenuActivity activity = openSection(Items.item_notifications);
        openMessage(activity, "Изменение в программе");
        assertEquals("Изменение в программе", ((TextView) activity.findViewById(R.id.message_title)).getText().toString());
        assertEquals(0, activity.findViewById(R.id.single_message_web).getPaddingLeft());
        // Opening the message brings the counter back to its value before the report change.
        assertEquals(String.valueOf(unread), inboxCounter(activity));
        // Waits until the server's read ids equal the local ones, which shows the read mark was
        // sent.
        Servers.waitUntil(() -> serverReadIds().equals(DbHelper.getReadMessageIds(app)));
        TextView action = (TextView) activity.findViewById(R.id.message_action_button);
        assertEquals("Перейти к мероприятию", action.getText().toString());
        action.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof ReportTabFragment);
        // The button opens the report the push named, with 105 passed in the fragment arguments.
        assertEquals(105, activity.getCurrentFragment().getArguments().getInt("report_id"));
    }

    /** J3: a compulsory poll pops up over the open app with no close button; its button opens the form. */
    @Test
    public void compulsoryPollPopsUpWhileTheAppIsOpen() throws Exception {
        startPush(true);
        SlidingMenuActivity activity = openSection(Items.item_news);
        admin("poll", "{\"poll_id\":3,\"state\":\"closed\"}");
        // The second command sets poll 3 to open after the first set it closed, and the popup is
        // expected on the open state.
        admin("poll", "{\"poll_id\":3,\"state\":\"open\"}");
        Servers.waitUntil(() -> "Доступен опрос".equals(popupTitle()));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, popup.findViewById(R.id.close_button).getVisibility());
        // Without a close button and not cancelable, the popup can only be left through its jump
        // button.
        assertFalse(shadowOf(popup).isCancelable());
        popup.findViewById(R.id.jump_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof PollFormFragment);
        assertEquals(3, activity.getCurrentFragment().getArguments().getInt("poll_id"));
    }

    /** J3 for a report added after the app loaded the programme: the popup's button closes it and opens nothing. */
    @Test
    public void popupOnAReportTheAppLacksOpensNothing() throws Exception {
        startPush(true);
        SlidingMenuActivity activity = openSection(Items.item_news);
        // Id 999 is a report the loaded programme does not contain.
        admin("alert", "{\"user_ids\":[5],\"alert_type\":\"report_changed\",\"id\":999,\"title\":\"Новый доклад\"}");
        Servers.waitUntil(() -> "Новый доклад".equals(popupTitle()));
        ShadowDialog.getLatestDialog().findViewById(R.id.jump_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is dismissed, while the current fragment below is unchanged.
        assertNull(popupTitle());
        assertTrue(activity.getCurrentFragment() instanceof NewsListFragment);
    }

    /** J4: in the background a push posts the tray notification; tapping it opens the inbox with the popup. */
    @Test
    public void trayNotificationOpensTheInboxWithThePopup() throws Exception {
        startPush(true);
        announce("Пресс-подход в 15:00", "popup");
        Servers.waitUntil(() -> tray() != null);
        assertEquals("Сообщение конференции", shadowOf(tray()).getContentTitle().toString());
        assertEquals("Пресс-подход в 15:00", shadowOf(tray()).getContentText().toString());
        // Sending the content intent only records an activity start, so the activity is built from
        // that recorded intent.
        tray().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        SlidingMenuActivity activity = Robolectric.buildActivity(SlidingMenuActivity.class, open).setup().get();
        assertTrue(activity.getCurrentFragment() instanceof NotificationsFragment);
        assertEquals("Пресс-подход в 15:00", popupTitle());
        // Opening the screen from the tray removes the notification.
        assertNull(tray());
    }

    /** J3: a popup that comes while the menu screen is in the background brings that screen back to the front. */
    @Test
    public void popupBringsTheScreenBackFromTheBackground() throws Exception {
        startPush(true);
        Robolectric.buildActivity(SlidingMenuActivity.class, new Intent(app, SlidingMenuActivity.class)
                .putExtra(BaseArgumens.START_FRAGMENT, Items.item_news.ordinal())).setup().pause();
        // Leaves only starts caused by the popup to be recorded.
        shadowOf(app).clearNextStartedActivities();
        announce("Трансфер в 19:00", "popup");
        Servers.waitUntil(() -> tray() != null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent front = shadowOf(app).getNextStartedActivity();
        assertEquals(SlidingMenuActivity.class.getName(), front == null ? null : front.getComponent().getClassName());
    }

    /** J5: a chat message pushed while the chat is open appears in it at once. */
    @Test
    public void pushedChatMessageAppearsInTheOpenChat() throws Exception {
        startPush(true);
        SlidingMenuActivity activity = openSection(Items.item_chats);
        // Puts the chat with chat_id 1 on top, so its message list is the one on screen.
        Servers.putOnTop(activity, new ChatMessagesFragment(), "chat_id", 1);
        ListAdapter messages = ((ListView) activity.findViewById(R.id.chat_messages)).getAdapter();
        int before = messages.getCount();
        String maria = Servers.token("maria.kuznetsova@example.ru", "maria2018");
        // A second participant posts to chat 1 through the API; the push for it is what should
        // update the list.
        new ApiHttpClient(maria).postRequest("chats/1/message", new JSONObject().put("message", "Встретимся у зала 2"), true);
        Servers.waitUntil(() -> messages.getCount() == before + 1);
        // The new message is the row at the old count; to_me is the view used for incoming
        // messages.
        View last = messages.getView(before, null, null);
        assertEquals("Встретимся у зала 2", ((TextView) last.findViewById(R.id.chat_message_text_to_me)).getText().toString());
    }

    /** N1: the timed poll of updates stores the alert and fetches what it names (a newly opened poll). */
    @Test
    public void pollOfUpdatesRefreshesWhatTheAlertNames() throws Exception {
        // The service is created without startPush, so only the poll path delivers the alert, not
        // MQTT.
        notifications = Robolectric.buildService(NotificationsService.class).create();
        int unread = unread();
        admin("poll", "{\"poll_id\":4,\"state\":\"open\"}");
        // Poll 4 is unknown to the app until the poll of updates fetches it.
        assertNull(app.getEventInfo().findPollById(4));
        pollUpdates();
        assertFalse(app.getEventInfo().findPollById(4).isClosedState());
        assertEquals(unread + 1, unread());
    }

    /** N2: MqttService publishes its keep-alive and, after the broker restarts, reconnects and gets pushes again. */
    @Test
    public void mqttKeepsAliveAndReconnects() throws Exception {
        startPush(true);
        AtomicInteger keepAlives = new AtomicInteger();
        // A separate client subscribes to every user's keepalive topic and counts each publish.
        MqttClient watcher = watchKeepAlives(keepAlives);
        fireKeepAlive();
        Servers.waitUntil(() -> keepAlives.get() == 1);
        // Disconnected before the broker restarts, then replaced by a new watcher on the new
        // broker.
        watcher.disconnect();
        Servers.startBroker();
        watcher = watchKeepAlives(keepAlives);
        // Reconnection takes an unknown time, so the alarm is fired repeatedly with a 300 ms pause
        // until a keep-alive reaches the broker.
        Servers.waitUntil(() -> {
            fireKeepAlive();
            Thread.sleep(300);
            return keepAlives.get() > 1;
        });
        watcher.disconnect();
        int unread = unread();
        announce("Снова на связи", "silent");
        // A push after the reconnect must still be stored, which shows the subscription was
        // restored.
        Servers.waitUntil(() -> unread() == unread + 1);
    }

    private static MqttClient watchKeepAlives(AtomicInteger count) throws Exception {
        // The client id is fixed, so only one watcher may be connected at a time; under MQTT the
        // broker drops an earlier session with the same id.
        MqttClient watcher = new MqttClient("tcp://127.0.0.1:" + Servers.MQTT_PORT, "keepalive-watcher", new MemoryPersistence());
        watcher.connect();
        watcher.subscribe("/users/+/keepalive", (topic, message) -> count.incrementAndGet());
        return watcher;
    }

    /** N3+N4: after boot only MqttService runs (WakeUpReceiver starts it); it stores a push and posts the tray notification itself. */
    @Test
    public void afterBootMqttAloneStoresAndNotifies() throws Exception {
        // false takes the boot-broadcast path, so NotificationsService is never created.
        startPush(false);
        int unread = unread();
        announce("Регистрация закрыта", "popup");
        Servers.waitUntil(() -> tray() != null);
        assertEquals("Регистрация закрыта", shadowOf(tray()).getContentText().toString());
        assertEquals(unread + 1, unread());
        // The push leaves nothing in MessageHolder's queue.
        assertFalse(MessageHolder.getInstance().isMessagePresent());
    }

    /** N6: a report reminder's alarm opens MessageBox with the report's time, place and title. */
    @Test
    public void reminderAlarmShowsTheReport() throws Exception {
        ReportInfo report = app.getEventInfo().findReportById(105);
        // Storing the reminder schedules an alarm, which the next line fires by sending its
        // PendingIntent directly.
        DbHelper.updateReminder(app, report.id, 15, report.parseDate(), report.title, report.getFullDate(), report.place);
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent reminder = shadowOf(app).getNextStartedActivity();
        // Builds MessageBox from the activity intent that the alarm recorded.
        MessageBox box = Robolectric.buildActivity(MessageBox.class, reminder).setup().get();
        assertEquals(report.titleForReminder(), ((TextView) box.findViewById(R.id.textViewMessage)).getText().toString());
        box.findViewById(R.id.buttonOk).performClick();
        assertTrue(box.isFinishing());
    }

    /** N7: the menu screen listens for network changes while it lives. */
    @Test
    public void menuScreenListensForNetworkChanges() throws Exception {
        ActivityController<SlidingMenuActivity> screen = Robolectric.buildActivity(SlidingMenuActivity.class,
                new Intent(app, SlidingMenuActivity.class).putExtra(BaseArgumens.START_FRAGMENT, Items.item_news.ordinal())).setup();
        // Registered once setup() finishes; destroying the screen must unregister it.
        assertTrue(networkReceiverRegistered());
        screen.pause().stop().destroy();
        assertFalse(networkReceiverRegistered());
    }

    private static boolean networkReceiverRegistered() {
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Matches on both the connectivity action and the receiver's simple class name, so
            // other receivers for that action are not counted.
            if (w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)
                    && w.broadcastReceiver.getClass().getSimpleName().equals("NetworkChangeReceiver")) {
                return true;
            }
        }
        return false;
    }

    /** A push that came over MQTT and comes again with the next poll (same push id) is handled once. */
    @Test
    public void duplicatePushIdIsIgnored() throws Exception {
        startPush(true);
        int unread = unread();
        announce("Автобус в 18:00", "popup");
        Servers.waitUntil(() -> tray() != null);
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The poll returns the same push id already handled over MQTT; the tray stays empty and
        // the unread count rises only once.
        pollUpdates();
        assertNull(tray());
        assertEquals(unread + 1, unread());
    }

    /** Silent pushes post no tray notification, except chat messages. */
    @Test
    public void silentPushPostsNoNotificationButChatMessagesDo() throws Exception {
        notifications = Robolectric.buildService(NotificationsService.class).create();
        int unread = unread();
        announce("Тихое объявление", "silent");
        pollUpdates();
        assertEquals(unread + 1, unread());
        // A silent announce is stored as unread but posts nothing to the tray.
        assertNull(tray());
        String maria = Servers.token("maria.kuznetsova@example.ru", "maria2018");
        new ApiHttpClient(maria).postRequest("chats/1/message", new JSONObject().put("message", "Вы где?"), true);
        pollUpdates();
        // A chat message posts even when delivered by the poll, with the message at the end of the
        // text.
        assertTrue(shadowOf(tray()).getContentText().toString().endsWith("Вы где?"));
    }

    /** A message read in the app is read again after the local data is lost, once userinfo returns its id. */
    @Test
    public void readMessageStaysReadAfterUserinfo() throws Exception {
        openMessage(openSection(Items.item_notifications), "Добро пожаловать!");
        // The welcome message has id 1, so after opening it the server's read ids are exactly "1".
        Servers.waitUntil(() -> serverReadIds().equals("1"));
        // Wipes local data, so message 1 comes back unread after reloading.
        DbHelper.clearEverything(app);
        Servers.loadAs("ivan.petrov@example.ru", "ivan2018");
        assertFalse(DbHelper.isMessageRead(app, 1));
        notifications = Robolectric.buildService(NotificationsService.class).create();
        // This announce gives the poll something to handle, and that poll restores the read mark
        // from userinfo.
        announce("Ещё объявление", "silent");
        pollUpdates();
        assertTrue(DbHelper.isMessageRead(app, 1));
    }
}
