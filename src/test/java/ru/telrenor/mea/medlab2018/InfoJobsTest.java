/*
 * Walks through the information sections of the app, opened from the landing screen, as a
 * participant who is logged in before each test; some tests log in again as a tutor or curator.
 * Tests click rows by their text and read rendered views and WebView pages. They check side
 * effects in the file cache, in started intents, in dialogs and in the server's admin log.
 * Servers.waitUntil is used wherever a download or request finishes off the main thread.
 */
package ru.telrenor.mea.medlab2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.Items;
import ru.telrenor.exhibition.event.model.PresentationInfo;
import ru.telrenor.exhibition.event.service.ApiHttpClient;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.maps.MapViewFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.partners.PartnerDetailsFragment;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.exhibition.event.utils.FileCache;
import ru.telrenor.exhibition.event.utils.SubsamplingScaleImageView;
import ru.telrenor.mea.medlab2018.ui.LandingActivity;
import ru.telrenor.mea.medlab2018.ui.SlidingMenuActivity;

/** L1 and L3-L9: maps, partners, materials, rating, star club, help and about. */
@RunWith(RobolectricTestRunner.class)
public class InfoJobsTest extends WithServers {

    /**
     * The application of the logged-in participant; the tests use its file cache, event data and
     * API token to set up and check state.
     */
    private EventApplication app;

    /**
     * Every test starts logged in as the participant, and tests that need another role log in
     * again on top of that.
     */
    @Before
    public void loadAsParticipant() throws Exception {
        app = Servers.loadAs("ivan.petrov@example.ru", "ivan2018");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String page(WebView view) {
        // Returns the HTML last handed to loadDataWithBaseURL, as Robolectric records it.
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void mapOpensFullScreenInTheZoomableView() throws Exception {
        SlidingMenuActivity activity = Servers.openFromLanding(Items.item_maps);
        Servers.click(activity, "Схема конгресс-центра");
        View picture = activity.findViewById(R.id.mapPicture);
        assertTrue(picture.isShown());
        // Tapping the map opens a dialog with the zoomable view, and the test waits until that
        // view has its image.
        picture.performClick();
        SubsamplingScaleImageView zoomable = (SubsamplingScaleImageView) ShadowDialog.getLatestDialog().findViewById(R.id.photo);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Servers.waitUntil(zoomable::hasImage);
        // The map's tag holds the URL the cache is keyed on, and the cached file must equal the
        // source PNG byte for byte.
        File file = new FileCache(app).getFile((String) picture.getTag());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/api/img/map_grey.png")), Files.readAllBytes(file.toPath()));
    }

    /** L2: a map whose download breaks off halfway is downloaded again when it is opened again. */
    @Test
    public void brokenMapDownloadIsRepeatedOnTheNextOpen() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("stubs/api/img/map_grey.png"));
        SlidingMenuActivity activity = Servers.openFromLanding(Items.item_maps);
        // The PNG is served under a URL whose first download breaks off, and the first map entry
        // is pointed at that URL.
        String url = Servers.cutOffOnce(png, "hall.png");
        app.getEventInfo().maps.get(0).url = url;
        // The map is opened twice: the first open meets the broken download, and the second must
        // fetch it again in full.
        Servers.putOnTop(activity, new MapViewFragment(), "map_position", 0);
        Servers.putOnTop(activity, new MapViewFragment(), "map_position", 0);
        Servers.waitUntil(() -> activity.findViewById(R.id.singleMapImage).isShown());
        // A complete copy in the cache shows that the partial file was not kept as the final one.
        assertArrayEquals(png, Files.readAllBytes(new FileCache(app).getFile(url).toPath()));
    }

    @Test
    public void partnerPageShowsThePartnersText() {
        SlidingMenuActivity activity = Servers.openFromLanding(Items.item_partners);
        ListView list = (ListView) activity.findViewById(R.id.partners_list);
        // Three partners are listed, and clicking the first opens its detail page once the looper
        // drains.
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof PartnerDetailsFragment);
        assertEquals("БиоХимТест", text(activity.findViewById(R.id.content_frame), R.id.partner_title));
        assertTrue(page((WebView) activity.findViewById(R.id.partner_html)).contains("Стенд № 1"));
    }

    private static ListView materials(SlidingMenuActivity activity) {
        return (ListView) activity.findViewById(R.id.presentations_list);
    }

    private static View material(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches on the item's title rather than the row's text, and returns a row built for
            // the match, or null if no listed item has that title.
            if (title.equals(((PresentationInfo) list.getAdapter().getItem(i)).title)) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }

    @Test
    public void presentationIsDownloadedAndOpened() throws Exception {
        SlidingMenuActivity activity = Servers.openFromLanding(Items.item_materials);
        material(materials(activity), "Итоги года (слайды)").performClick();
        // peekNextStartedActivity leaves the intent in place, so the wait does not consume it
        // before getNextStartedActivity reads it.
        Servers.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // The opened file must match the served PDF byte for byte, which shows it was fully
        // downloaded before it was opened.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/api/img/presentation.pdf")),
                Files.readAllBytes(Paths.get(open.getData().getPath())));
    }

    @Test
    public void presentationNoAppOpensIsDownloadedAndTheUserIsTold() throws Exception {
        SlidingMenuActivity activity = Servers.openFromLanding(Items.item_materials);
        // checkActivities(true) makes startActivity fail when nothing resolves the intent, which
        // sends the app down its no-viewer path.
        shadowOf(app).checkActivities(true);
        material(materials(activity), "Итоги года (слайды)").performClick();
        Servers.waitUntil(() -> Servers.dialogMessage().equals("Нет приложения для открытия файла"));
    }

    @Test
    public void onlyActivatedPresentationsAreListedWithTheirSpeakers() {
        ListView list = materials(Servers.openFromLanding(Items.item_materials));
        // Four entries are listed, and the two titles that are not yet available must be absent.
        assertEquals(4, list.getAdapter().getCount());
        assertNull(material(list, "Стандарты (будет доступно после доклада)"));
        assertNull(material(list, "Дополнительные таблицы"));
        View speaker = material(list, "Итоги года (слайды)").findViewById(R.id.presentation_speaker);
        // The speaker line is visible and shows the speaker's full name.
        assertEquals(View.VISIBLE, speaker.getVisibility());
        assertEquals("Волкова Анна Сергеевна", ((TextView) speaker).getText().toString());
    }

    @Test
    public void selectedMaterialsAreMailedWithMyNotes() throws Exception {
        // A note is stored locally beforehand, and its text must appear in the mailed report.
        DbHelper.createOwnNote(app, "", "Уточнить сроки хранения проб", 105);
        SlidingMenuActivity activity = Servers.openFromLanding(Items.item_materials);
        ((CheckBox) material(materials(activity), "Чек-лист преаналитики").findViewById(R.id.note_checkbox)).setChecked(true);
        activity.findViewById(R.id.send_materials).performClick();
        // The confirmation appears at once, before the server has the report, hence the wait on
        // the admin log.
        assertEquals("Материалы отправлены на вашу почту", Servers.dialogMessage());
        Servers.waitUntil(() -> Servers.adminLog().getJSONArray("email_reports").length() == 1);
        JSONObject mail = Servers.adminLog().getJSONArray("email_reports").getJSONObject(0);
        assertEquals("ivan.petrov@example.ru", mail.getString("email"));
        JSONObject item = mail.getJSONArray("reports").getJSONObject(0);
        // The checked material goes out as presentation id 4, with the note attached to it.
        assertEquals(4, item.getInt("presentation_id"));
        assertEquals("Уточнить сроки хранения проб", item.getString("note"));
    }

    @Test
    public void ratingOrdersUsersByPointsAndMarksMe() throws Exception {
        // Redeeming two partner codes raises this user's points to 80, which puts them at the top
        // of the rating.
        for (String code : new String[] {"ML18-PARTNER-BIOCHEMTEST", "ML18-PARTNER-LABSYS"}) {
            new ApiHttpClient(app.getApiService().getToken()).postRequest("qr_redeem", new JSONObject().put("code", code), true);
        }
        SlidingMenuActivity activity = Servers.openFromLanding(Items.item_rating);
        ViewGroup top = (ViewGroup) activity.findViewById(R.id.top_rating_wrapper);
        Servers.waitUntil(() -> text(top.getChildAt(0), R.id.rating_name).equals("Петров Иван"));
        assertEquals("80", text(top.getChildAt(0), R.id.rating_score));
        assertEquals("Кузнецова Мария", text(top.getChildAt(1), R.id.rating_name));
        // The current user's row has the red background, and the next row does not.
        int red = activity.getResources().getColor(R.color.specific_red);
        assertEquals(red, ((ColorDrawable) top.getChildAt(0).getBackground()).getColor());
        assertFalse(red == ((ColorDrawable) top.getChildAt(1).getBackground()).getColor());
        // With the user in the top list, the separate own-rating block is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.my_rating).getVisibility());
    }

    /** Logs in as a tutor or curator and votes in the star club opened from the landing. */
    private static SlidingMenuActivity voteInStarClub(String login, String password, String name) throws Exception {
        Servers.loadAs(login, password);
        // Fills in the name and division, then sends; the activity is returned so that callers can
        // read the dialog or the screen.
        SlidingMenuActivity activity = Servers.openFromLanding(Items.item_star_club);
        ((EditText) activity.findViewById(R.id.vote_name)).setText(name);
        ((EditText) activity.findViewById(R.id.vote_division)).setText("Биохимия");
        activity.findViewById(R.id.help_question_send).performClick();
        return activity;
    }

    /** The star club vote the server recorded for that user, or null. */
    private static JSONObject voteOf(int userId) throws Exception {
        JSONArray votes = Servers.adminLog().getJSONArray("starclub_votes");
        // Scans the admin log and returns the first vote recorded under that user id.
        for (int i = 0; i < votes.length(); i++) {
            if (votes.getJSONObject(i).getInt("user_id") == userId) {
                return votes.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void tutorVotesInTheStarClub() throws Exception {
        voteInStarClub("nikolaev@example.ru", "tutor2018", "Волкова Анна");
        assertEquals("Спасибо за ваш голос", Servers.dialogMessage());
        // The vote reaches the server asynchronously, so the test polls for the record under user
        // id 7.
        Servers.waitUntil(() -> voteOf(7) != null);
        assertEquals("Волкова Анна", voteOf(7).getString("name"));
    }

    @Test
    public void starClubVoteIsKeptOnTheUser() throws Exception {
        voteInStarClub("smirnova@example.ru", "curator2018", "Орлов Дмитрий");
        Servers.waitUntil(() -> voteOf(8) != null);
        // Logging in again reloads the user; the star club then shows the stored vote, with the
        // name field locked against a second vote.
        Servers.loadAs("smirnova@example.ru", "curator2018");
        SlidingMenuActivity activity = Servers.openFromLanding(Items.item_star_club);
        assertEquals("Орлов Дмитрий", text(activity.findViewById(R.id.content_frame), R.id.vote_name));
        assertFalse(activity.findViewById(R.id.vote_name).isEnabled());
        assertTrue(activity.findViewById(R.id.already_voted).isShown());
    }

    /** L7: the tutor's landing names the star club entry once, beside the participants' one. */
    @Test
    public void starClubIsOfferedToTutorsUnderItsOwnName() throws Exception {
        Servers.loadAs("nikolaev@example.ru", "tutor2018");
        // Builds the landing screen for the tutor and collects each row's title.
        ListView list = (ListView) Robolectric.buildActivity(LandingActivity.class).setup().get().findViewById(R.id.listViewLanding);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(text(list.getAdapter().getView(i, null, list), R.id.TextViewTitle));
        }
        assertTrue(titles.contains("Звёздный клуб"));
        // The participants entry must appear exactly once alongside the star club entry.
        assertEquals(1, Collections.frequency(titles, "Участники"));
    }

    @Test
    public void starClubIsNotOfferedToParticipants() {
        // The login from @Before is a participant, whose landing screen must not list the star
        // club item.
        ListView list = (ListView) Robolectric.buildActivity(LandingActivity.class).setup().get().findViewById(R.id.listViewLanding);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertTrue(list.getAdapter().getItem(i) != Items.item_star_club);
        }
    }

    @Test
    public void helpOpensAnAnswerAndFoldsASection() {
        SlidingMenuActivity activity = Servers.openFromLanding(Items.item_help);
        // Clicking a question shows its answer page; clicking its section title then folds the
        // section.
        Servers.click(activity, "Где получить бейдж?");
        WebView answer = (WebView) activity.findViewById(R.id.faq_question_text);
        assertTrue(answer.isShown());
        assertTrue(page(answer).contains("На стойке регистрации"));
        Servers.click(activity, "Регистрация");
        // After the fold, no TextView with the question text remains under the content frame.
        assertNull(Servers.find(activity.findViewById(R.id.content_frame), TextView.class, "Где получить бейдж?"));
    }

    @Test
    public void aboutShowsTheEventAndOpensLinksInTheBrowser() {
        SlidingMenuActivity activity = Servers.openFromLanding(Items.item_about);
        WebView about = (WebView) activity.findViewById(R.id.webViewContent);
        assertTrue(page(about).contains("Всероссийская научно-практическая конференция"));
        // An http link is handed to the system as ACTION_VIEW with the same URL.
        shadowOf(about).getWebViewClient().shouldOverrideUrlLoading(about, "http://127.0.0.1/program");
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1/program", link.getDataString());
        shadowOf(app).checkActivities(true);
        // With no app for the skype scheme, the client must still report the URL as handled.
        assertTrue(shadowOf(about).getWebViewClient().shouldOverrideUrlLoading(about, "skype:medlab2018?call"));
    }
}
