/*
 * Robolectric tests of the people sections against the local servers: experts, participants, their
 * filters, a person's card with its contact intents, and the organisers' question form. Before
 * every test the app logs in as the same participant, and a static temporary state of the base
 * menu activity is reset. Each test then opens a section through SlidingMenuActivity and reads the
 * people list by building row views from its adapter. The activity field is set by open, so open
 * must run before list, names, card or clicked are used.
 */
package ru.telrenor.mea.medlab2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.Items;
import ru.telrenor.exhibition.event.service.ApiHttpClient;
import ru.telrenor.exhibition.event.ui.base.BaseArgumens;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.profile.ProfileFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.report.ReportTabFragment;
import ru.telrenor.mea.medlab2018.ui.SlidingMenuActivity;

/** E1-E5: experts, participants, filters, a person's card and the organisers. */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest extends WithServers {

    private EventApplication app;
    private SlidingMenuActivity activity;

    @Before
    public void loadAsParticipant() throws Exception {
        app = Servers.loadAs("ivan.petrov@example.ru", "ivan2018");
        // The base menu activity shares a simple name with the app's subclass, so it is fully
        // qualified here. Nulling sharedTempState keeps a screen from an earlier test from leaving
        // state behind.
        ReflectionHelpers.setStaticField(ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity.class,
                "sharedTempState", null);
    }

    private void open(Items item) {
        Intent intent = new Intent(app, SlidingMenuActivity.class).putExtra(BaseArgumens.START_FRAGMENT, item.ordinal());
        // setup() drives the activity through create, start and resume, and the idle flushes work
        // the section posted.
        activity = Robolectric.buildActivity(SlidingMenuActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.ListViewExperts);
    }

    private List<String> names() {
        List<String> out = new ArrayList<>();
        // Each row is built fresh from the adapter, so names include rows not laid out on screen,
        // in adapter order.
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            out.add(text(list().getAdapter().getView(i, null, list()), R.id.fullName));
        }
        return out;
    }

    private void search(String text) throws Exception {
        ((EditText) activity.findViewById(R.id.filter)).setText(text);
        // Only the names are lowercased, so the search text must be given in lowercase: "орл"
        // matches "Орлов Дмитрий Иванович". An empty list passes allMatch at once.
        Servers.waitUntil(() -> names().stream().allMatch(n -> n.toLowerCase().contains(text)));
    }

    /** Taps the row of the person and returns their card. */
    private View card(String name) throws Exception {
        // The name must be in the list; otherwise indexOf returns -1 and building that row fails.
        int row = names().indexOf(name);
        list().performItemClick(list().getAdapter().getView(row, null, list()), row, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof ProfileFragment);
        return activity.getCurrentFragment().getView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private Intent clicked(View view, int id) {
        // Clearing first makes the result the intent this click started, or null if it started
        // none.
        shadowOf(app).clearNextStartedActivities();
        view.findViewById(id).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    private static JSONArray adminQuestions() throws Exception {
        // Reads admin_questions from the server's admin log, which is where questions sent to
        // organisers are recorded.
        return ApiHttpClient.getSimpleRequest("http://127.0.0.1:" + Servers.API_PORT + "/admin/log").data
                .getJSONObject("data").getJSONArray("admin_questions");
    }

    @Test
    public void expertsAreSpeakersAndSearchNarrowsThem() throws Exception {
        open(Items.item_experts);
        // Only the two speakers are listed, in this order.
        assertEquals(List.of("Волкова Анна Сергеевна", "Орлов Дмитрий Иванович"), names());
        search("орл");
        assertEquals(List.of("Орлов Дмитрий Иванович"), names());
        assertEquals("Орлов Дмитрий Иванович", text(card("Орлов Дмитрий Иванович"), R.id.lastName));
    }

    @Test
    public void participantsPullToRefreshShowsNewPeople() throws Exception {
        open(Items.item_participants);
        assertTrue(names().contains("Петров Иван Андреевич"));
        assertFalse(names().contains("Зайцева Ольга"));
        // Registers a new person with no token, through the form mode.
        new ApiHttpClient(null).postRequest("register", new JSONObject().put("mode", "form")
                .put("first_name", "Ольга").put("last_name", "Зайцева").put("email", "zaitseva@example.ru"), false);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swiperefresh);
        // The swipe gesture is not simulated, so the layout's refresh listener is read by
        // reflection and called directly.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        Servers.waitUntil(() -> names().contains("Зайцева Ольга"));
    }

    /** The filter bar stays hidden (its toggle is never shown), so its entries are tapped as built. */
    @Test
    public void roleAndCompanyFiltersNarrowTheParticipants() throws Exception {
        open(Items.item_participants);
        ViewGroup bar = (ViewGroup) activity.findViewById(R.id.filters_list);
        bar.getChildAt(0).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ListView choices = (ListView) dialog.findViewById(R.id.selector_wrapper);
        ((CheckBox) choices.getAdapter().getView(2, null, choices)).setChecked(true);
        dialog.findViewById(R.id.jump_button).performClick();
        Servers.waitUntil(() -> names().equals(List.of("Волкова Анна Сергеевна", "Орлов Дмитрий Иванович")));

        // The second entry opens its selector inside the activity, not as a dialog, so it is found
        // through the activity.
        bar.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView companies = (ListView) activity.findViewById(R.id.selector_wrapper);
        for (int i = 0; i < companies.getAdapter().getCount(); i++) {
            if (companies.getAdapter().getItem(i).equals("ГБУЗ «Городская клиническая больница № 7»")) {
                ((CheckBox) companies.getAdapter().getView(i, null, companies)).setChecked(true);
            }
        }
        activity.findViewById(R.id.jump_button).performClick();
        Servers.waitUntil(() -> names().equals(List.of("Орлов Дмитрий Иванович", "Петров Иван Андреевич")));

        // Tapping the fifth entry must widen the list to more than two names again.
        bar.getChildAt(4).performClick();
        Servers.waitUntil(() -> names().size() > 2);
    }

    @Test
    public void personCardShowsContactsAndSendsIntents() throws Exception {
        open(Items.item_experts);
        View card = card("Волкова Анна Сергеевна");
        assertEquals("volkova@nmic-lab.example", text(card, R.id.email));
        assertEquals("ФГБУ «НМИЦ лабораторной медицины»", text(card, R.id.profile_company));
        assertEquals(Intent.ACTION_DIAL, clicked(card, R.id.call_phone).getAction());
        assertEquals("tel:+79032003003", clicked(card, R.id.phone).getDataString());
        // The started intent carries the mail intent in EXTRA_INTENT, so the SENDTO action is read
        // from inside it.
        Intent mail = clicked(card, R.id.call_mail).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("http://volkova-lab.example/", clicked(card, R.id.site).getDataString());
        Intent contact = clicked(card, R.id.add_to_contacts);
        assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
        assertEquals("Волкова Анна Сергеевна", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));

        ViewGroup reports = (ViewGroup) card.findViewById(R.id.profile_wrapper_reports);
        assertTrue(reports.getChildCount() > 0);
        ViewGroup materials = (ViewGroup) card.findViewById(R.id.profile_wrapper_materials);
        shadowOf(app).clearNextStartedActivities();
        materials.getChildAt(0).performClick();
        // The material opens asynchronously, so the test waits for a started activity before
        // reading it.
        Servers.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        reports.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof ReportTabFragment);
    }

    @Test
    public void hiddenEmailAndPhoneAreNeitherShownNorExported() throws Exception {
        open(Items.item_experts);
        View card = card("Орлов Дмитрий Иванович");
        assertEquals(View.GONE, card.findViewById(R.id.email).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.phone).getVisibility());
        ArrayList<ContentValues> data = clicked(card, R.id.add_to_contacts)
                .getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA);
        // Every data row of the contact insert must have a MIME type naming neither email nor
        // phone.
        for (ContentValues row : data) {
            assertFalse(row.getAsString(ContactsContract.Data.MIMETYPE).contains("email")
                    || row.getAsString(ContactsContract.Data.MIMETYPE).contains("phone"));
        }
    }

    @Test
    public void organisersAndAQuestionToThem() throws Exception {
        open(Items.item_contacts);
        ViewGroup orgs = (ViewGroup) activity.findViewById(R.id.org_list);
        assertEquals(2, orgs.getChildCount());
        assertEquals("Соколова", text(orgs.getChildAt(0), R.id.org_last_name));
        assertEquals("Ирина Викторовна", text(orgs.getChildAt(0), R.id.org_name));
        ((EditText) activity.findViewById(R.id.help_question)).setText("Где получить сертификат?");
        activity.findViewById(R.id.help_question_send).performClick();
        // The confirmation dialog appears at once, before the server has logged the question.
        assertEquals(activity.getString(R.string.question_sent_to_organizators), Servers.dialogMessage());
        // Waits until the admin log holds exactly one question, then checks its text.
        Servers.waitUntil(() -> adminQuestions().length() == 1);
        assertEquals("Где получить сертификат?", adminQuestions().getJSONObject(0).getString("question"));
    }
}
