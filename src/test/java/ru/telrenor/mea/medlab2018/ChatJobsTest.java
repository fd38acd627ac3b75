/*
 * Drives the chats section of the app in Robolectric and checks the results against the API server
 * through separate HTTP clients logged in as other users. Each test logs in and opens the chats
 * section. It then clicks rows, buttons and picker entries, draining the main looper after each
 * click so that fragments and callbacks settle. Effects on the server are polled with
 * Servers.waitUntil, which re-fetches a chat as another user until it matches. Some tests swap the
 * AsyncTask executor for a paused one, so requests queue up and run only when the test releases
 * them; this fixes the order of local and server events.
 */
package ru.telrenor.mea.medlab2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ChatInfo;
import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.model.Items;
import ru.telrenor.exhibition.event.service.ApiHttpClient;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.chats.ChatInviteFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.chats.ChatMessagesFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.chats.ChatRenameFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.profile.ProfileFragment;
import ru.telrenor.mea.medlab2018.ui.SlidingMenuActivity;

/** F1-F6: chats between users of the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest extends WithServers {

    /**
     * Set by openChatsAs; it holds the logged-in user's chat list, which the assertions read.
     */
    private EventApplication app;
    /**
     * The activity that shows the chats section for the current login; each openChatsAs call
     * replaces it.
     */
    private SlidingMenuActivity activity;

    /** Each test starts from the data file: chats change the server's state. */
    @Before
    public void freshServer() throws Exception {
        Servers.startApi();
    }

    private void openChatsAs(String login, String password) throws Exception {
        app = Servers.loadAs(login, password);
        activity = Servers.openSection(Items.item_chats);
    }

    private void idle() {
        // Runs the queued main-looper tasks so that clicks, fragment transactions and posted
        // callbacks finish before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ViewGroup chatRows() {
        // Its children are the rendered chat rows, so getChildCount is the number of chats shown.
        return (ViewGroup) activity.findViewById(R.id.personal_chats_list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The chat as another user gets it from the server on their next GET. */
    private static ChatInfo serverChat(String login, String password, int id) throws Exception {
        // A fresh client with the other user's token reads the chat from the server, bypassing the
        // app's local copy; the chat sits under the response's data key.
        return new ChatInfo(new ApiHttpClient(Servers.token(login, password)).getRequest("chats/" + id).data.getJSONObject("data"));
    }

    private void openRow(int index) {
        // Rows are clicked as views, not through an adapter, so the index is a position among the
        // rendered children.
        chatRows().getChildAt(index).performClick();
        idle();
    }

    /** Clicks the picker row of the contact with this last name, once the picker offers it. */
    private void pickContact(String lastName) throws Exception {
        final ListView list = (ListView) activity.findViewById(R.id.list);
        // The picker fills asynchronously, so the test polls until the row exists before clicking
        // it.
        Servers.waitUntil(() -> row(list, lastName) != null);
        list.performItemClick(row(list, lastName), 0, 0);
        idle();
    }

    private static View row(ListView list, String lastName) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter and identified by the contact stored in its
            // tag, matched on last name; the first match wins, and null means the contact is not
            // listed yet.
            View row = list.getAdapter().getView(i, null, list);
            if (((ContactInfo) row.getTag()).last_name.equals(lastName)) {
                return row;
            }
        }
        return null;
    }

    /** The chat the app added last, with its local id until the server answers. */
    private ChatInfo newestChat() {
        // New chats are appended, so the last entry is the one just created; its id stays negative
        // until the server assigns one, which is what the waits on id > 0 rely on.
        return app.getUserInfo().chats.get(app.getUserInfo().chats.size() - 1);
    }

    /**
     * Fills the message box and taps send; delivery happens asynchronously, which is why callers
     * then wait on the server.
     */
    private void send(String message) {
        ((EditText) activity.findViewById(R.id.chat_message_body)).setText(message);
        activity.findViewById(R.id.chat_send_message).performClick();
        idle();
    }

    @Test
    public void chatListShowsMyChatsWithUnreadCounts() throws Exception {
        openChatsAs("maria.kuznetsova@example.ru", "maria2018");
        // The first participant sees exactly one chat, its counter shows one unread message, and
        // the user-level total agrees.
        assertEquals(1, chatRows().getChildCount());
        assertEquals("Петров Иван", text(chatRows().getChildAt(0), R.id.chat_name));
        assertEquals("1", text(chatRows().getChildAt(0), R.id.message_counter));
        assertEquals(1, app.getUserInfo().unreadChatCounter());
    }

    @Test
    public void openingAChatShowsItsMessagesAndSendsMine() throws Exception {
        openChatsAs("maria.kuznetsova@example.ru", "maria2018");
        openRow(0);
        assertTrue(activity.getCurrentFragment() instanceof ChatMessagesFragment);
        // The chat starts with three messages, so after the send the server copy must reach four,
        // with the new message last.
        assertEquals(3, ((ListView) activity.findViewById(R.id.chat_messages)).getAdapter().getCount());
        send("Буду в 15:00");
        Servers.waitUntil(() -> serverChat("ivan.petrov@example.ru", "ivan2018", 1).messages.size() == 4);
        // The chat is read back as the other member, which shows the message reached the server
        // and not just the local list.
        ChatInfo ivans = serverChat("ivan.petrov@example.ru", "ivan2018", 1);
        assertEquals("Буду в 15:00", ivans.messages.get(3).message);
        assertEquals(1, ivans.getUnreadCount(5));
    }

    @Test
    public void unreadCountFallsAfterReadingAndStaysAfterReload() throws Exception {
        openChatsAs("maria.kuznetsova@example.ru", "maria2018");
        openRow(0);
        // Leaving the chat must mark it read on the server before the reload checks that the
        // counter is hidden.
        activity.onBackPressed();
        idle();
        Servers.waitUntil(() -> serverChat("maria.kuznetsova@example.ru", "maria2018", 1).getUnreadCount(6) == 0);
        // Logging in again re-reads the chats, so the zero count shows the read state was stored
        // on the server and not only in memory.
        Servers.loadAs("maria.kuznetsova@example.ru", "maria2018");
        activity = Servers.openSection(Items.item_chats);
        assertEquals(View.GONE, chatRows().getChildAt(0).findViewById(R.id.message_counter).getVisibility());
        assertEquals(0, EventApplication.getInstance().getUserInfo().unreadChatCounter());
    }

    @Test
    public void aMessageFetchedAfterLeavingTheChatStaysUnread() throws Exception {
        openChatsAs("maria.kuznetsova@example.ru", "maria2018");
        openRow(0);
        // A paused executor queues AsyncTask work instead of running it, so the refresh below
        // stays pending.
        PausedExecutorService server = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(server);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swiperefresh);
        // Calls the private listener of the SwipeRefreshLayout directly, acting as a
        // pull-to-refresh gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // The other member posts while the refresh is still queued, so the fetch will include this
        // fourth message.
        new ApiHttpClient(Servers.token("ivan.petrov@example.ru", "ivan2018")).postRequest("chats/1/message",
                new JSONObject().put("message", "Вы где?"), true);
        // Leaving before the fetch runs means the message arrives for a chat that is no longer
        // open.
        activity.onBackPressed();
        idle();
        final ChatInfo chat = app.getUserInfo().findChatById(1);
        Servers.waitUntil(() -> {
            // Each poll releases the queued tasks; once the fourth message is in the local chat,
            // the counter must count it as unread.
            server.runAll();
            return chat.messages.size() == 4;
        });
        assertEquals(1, app.getUserInfo().unreadChatCounter());
    }

    @Test
    public void startsAPersonalChatFromTheContactPicker() throws Exception {
        openChatsAs("ivan.petrov@example.ru", "ivan2018");
        ((ViewGroup) activity.findViewById(R.id.top_right_custom_container)).getChildAt(0).performClick();
        idle();
        assertTrue(activity.getCurrentFragment() instanceof ChatInviteFragment);
        pickContact("Волкова");
        assertTrue(activity.getCurrentFragment() instanceof ChatMessagesFragment);
        final ChatInfo chat = newestChat();
        Servers.waitUntil(() -> chat.id > 0);
        // The server lists two users: the one who started the chat and the picked contact.
        assertEquals(2, serverChat("volkova@nmic-lab.example", "speaker2018", chat.id).users.size());
    }

    /** Starts a chat from the user's card, as its chat button does, and returns the chat the app added. */
    private ChatInfo chatFromCard(int userId) {
        // Pushes a profile fragment for that user id on top, then taps its chat button as a user
        // would.
        Servers.putOnTop(activity, new ProfileFragment(), "user_id", userId);
        activity.findViewById(R.id.send_chat_message).performClick();
        idle();
        return newestChat();
    }

    @Test
    public void personalChatsStartedBackToBackEachGetTheirOwnMessages() throws Exception {
        openChatsAs("volkova@nmic-lab.example", "speaker2018");
        // Two chats are started one after another from different cards, and each first message
        // must land only in its own chat.
        final ChatInfo first = chatFromCard(9);
        send("Добрый день, Алексей");
        Servers.waitUntil(() -> first.id > 0 && serverChat("morozov@biochemtest.example", "partner2018", first.id).messages.size() == 1);
        final ChatInfo second = chatFromCard(5);
        send("Добрый день, Иван");
        Servers.waitUntil(() -> second.id > 0 && serverChat("ivan.petrov@example.ru", "ivan2018", second.id).messages.size() == 1);
        assertEquals("Добрый день, Иван", serverChat("ivan.petrov@example.ru", "ivan2018", second.id).messages.get(0).message);
        // The first chat still has one message, so the second send did not go into it.
        assertEquals(1, serverChat("morozov@biochemtest.example", "partner2018", first.id).messages.size());
    }

    @Test
    public void aChatWithAContactWhoLeftTakesThemBackOnce() throws Exception {
        // Before the app loads, the other member leaves chat 1 through the API.
        new ApiHttpClient(Servers.token("maria.kuznetsova@example.ru", "maria2018")).postRequest("chats/1/leave", new JSONObject(), true);
        openChatsAs("ivan.petrov@example.ru", "ivan2018");
        chatFromCard(6);
        // Chat 1 must then list two users with user 6 active again, so the returning member is not
        // added twice.
        ChatInfo chat = app.getUserInfo().findChatById(1);
        assertEquals(2, chat.users.size());
        assertTrue(chat.userIsActive(6));
    }

    @Test
    public void messagesTypedBeforeTheServerAnswersAreSentAfterIt() throws Exception {
        openChatsAs("ivan.petrov@example.ru", "ivan2018");
        PausedExecutorService server = new PausedExecutorService();
        // With requests paused, the chat created next keeps its negative local id while the
        // message is typed.
        ShadowPausedAsyncTask.overrideExecutor(server);
        final ChatInfo chat = chatFromCard(4);
        assertTrue(chat.id < 0);
        send("Здравствуйте!");
        Servers.waitUntil(() -> {
            // Releasing the queue lets the chat creation and then the message go out; the message
            // must end up in the server chat under the new id.
            server.runAll();
            return chat.id > 0 && serverChat("orlov@gkb7.example", "speaker2018b", chat.id).messages.size() == 1;
        });
        assertEquals("Здравствуйте!", serverChat("orlov@gkb7.example", "speaker2018b", chat.id).messages.get(0).message);
    }

    @Test
    public void onlyGroupCapableRolesAreOfferedForGroupChats() throws Exception {
        openChatsAs("ivan.petrov@example.ru", "ivan2018");
        // A participant gets no tabs, while a speaker gets the tab bar.
        assertEquals(View.GONE, activity.findViewById(android.R.id.tabs).getVisibility());
        openChatsAs("volkova@nmic-lab.example", "speaker2018");
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.tabs).getVisibility());
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        idle();
        // On tab 1 the create button opens a picker, and every entry in it must have a role that
        // allows group chats.
        activity.findViewById(R.id.do_create_new_chat).performClick();
        idle();
        ListView list = (ListView) activity.findViewById(R.id.list);
        Servers.waitUntil(() -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertTrue(((ContactInfo) list.getAdapter().getView(i, null, list).getTag()).role.canGroupChat());
        }
    }

    /** Creates a group chat as a speaker and waits until the chat has the server's id. */
    private ChatInfo createGroupChatWith(String... lastNames) throws Exception {
        openChatsAs("volkova@nmic-lab.example", "speaker2018");
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        idle();
        ((ViewGroup) activity.findViewById(R.id.top_right_custom_container)).getChildAt(0).performClick();
        idle();
        // Each picked contact joins the selection before the start button creates the chat.
        for (String lastName : lastNames) {
            pickContact(lastName);
        }
        activity.findViewById(R.id.start_new_chat).performClick();
        idle();
        assertTrue(activity.getCurrentFragment() instanceof ChatMessagesFragment);
        final ChatInfo chat = newestChat();
        // Returns only after the server id arrives, so callers can query the server chat right
        // away.
        Servers.waitUntil(() -> chat.id > 0);
        return chat;
    }

    @Test
    public void createsAGroupChat() throws Exception {
        // The server lists three users, the creator and the two picked contacts, and is_personal
        // is false.
        ChatInfo orlovs = serverChat("orlov@gkb7.example", "speaker2018b", createGroupChatWith("Лебедев", "Орлов").id);
        assertFalse(orlovs.is_personal);
        assertEquals(3, orlovs.users.size());
    }

    @Test
    public void invitesPeopleIntoANewGroupChat() throws Exception {
        ChatInfo chat = createGroupChatWith("Лебедев");
        // Switches to the participants view and opens the picker to add one more member.
        activity.findViewById(R.id.chat_switch_participants).performClick();
        activity.findViewById(R.id.add_more).performClick();
        idle();
        pickContact("Соколова");
        activity.findViewById(R.id.start_new_chat).performClick();
        idle();
        // The message box being present shows that the app went back to the messages view.
        assertNotNull(activity.findViewById(R.id.chat_message_body));
        // The server must list three users: the creator, the first member and the one just
        // invited.
        Servers.waitUntil(() -> serverChat("admin@medlab.example", "admin2018", chat.id).users.size() == 3);
    }

    @Test
    public void renamesAChatOnlyOnThisDevice() throws Exception {
        openChatsAs("moderator@medlab.example", "moder2018");
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        idle();
        // For this login, the first row on tab 1 is the chat to rename.
        openRow(0);
        ((ViewGroup) activity.findViewById(R.id.top_right_custom_container)).getChildAt(0).performClick();
        idle();
        assertTrue(activity.getCurrentFragment() instanceof ChatRenameFragment);
        ((EditText) activity.findViewById(R.id.new_chat_title)).setText("Организаторы");
        // Saves the new title; after going back, the list row must show it.
        activity.findViewById(R.id.save).performClick();
        idle();
        activity.onBackPressed();
        idle();
        assertEquals("Организаторы", text(chatRows().getChildAt(0), R.id.chat_name));
    }
}
