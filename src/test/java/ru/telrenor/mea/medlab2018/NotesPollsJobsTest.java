/*
 * Covers notes kept on the device and polls answered on the server, signed in as a participant
 * loaded before each test. Note tests build their state through the UI: notesWithOne opens the
 * notes screen from the landing and saves one note, and notesWithTwo adds a second one from the
 * editor. Poll tests navigate by visible text with Servers.click, answer through answer(), and
 * check the text of the latest dialog. collectBars walks the statistics view tree to read option
 * labels and bar widths in layout order.
 */
package ru.telrenor.mea.medlab2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.Items;
import ru.telrenor.exhibition.event.model.PollInfo;
import ru.telrenor.exhibition.event.model.ReportNote;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.notes.NotesDeleteFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.voting.PollStatsFragment;
import ru.telrenor.mea.medlab2018.ui.SlidingMenuActivity;

/** H1-H2 and I1-I2: own notes on the device, polls answered on the server. */
@RunWith(RobolectricTestRunner.class)
public class NotesPollsJobsTest extends WithServers {

    @Before
    public void loadAsParticipant() throws Exception {
        // Tests that need another user call loadAs again themselves, which replaces this
        // participant.
        Servers.loadAs("ivan.petrov@example.ru", "ivan2018");
    }

    private static void idle() {
        // Clicks post their fragment changes to the main looper, so the helpers idle before
        // reading views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(SlidingMenuActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Fills the open note editor and saves. */
    private static void writeNote(SlidingMenuActivity activity, String title, String body) {
        ((EditText) activity.findViewById(R.id.note_title)).setText(title);
        ((EditText) activity.findViewById(R.id.note_body)).setText(body);
        // Idles after saving so the following lookups see the screen that the save shows.
        activity.findViewById(R.id.note_button_save).performClick();
        idle();
    }

    /** Opens the empty notes screen from the landing and writes the first note. */
    private static SlidingMenuActivity notesWithOne(String title, String body) {
        SlidingMenuActivity activity = Servers.openFromLanding(Items.item_notes);
        // The empty notes screen offers create_new_note to open the editor.
        activity.findViewById(R.id.create_new_note).performClick();
        idle();
        writeNote(activity, title, body);
        return activity;
    }

    /** Writes the notes "Первая" and "Вторая". */
    private static SlidingMenuActivity notesWithTwo() {
        SlidingMenuActivity activity = notesWithOne("Первая", "раз");
        // The second note is started from the screen left after the first save, using
        // note_button_create.
        activity.findViewById(R.id.note_button_create).performClick();
        idle();
        writeNote(activity, "Вторая", "два");
        return activity;
    }

    private static ListView notes(SlidingMenuActivity activity) {
        return (ListView) activity.findViewById(R.id.notes_list);
    }

    /**
     * Returns -1 when no note has that title, so a missing note fails any check that expects
     * position 0.
     */
    private static int position(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((ReportNote) list.getAdapter().getItem(i)).title)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void noteIsWrittenViewedEditedAndSharedByMail() {
        SlidingMenuActivity activity = notesWithOne("Вопросы", "Спросить про ИСО 15189");
        ListView list = notes(activity);
        assertEquals(1, list.getAdapter().getCount());
        // Tapping the only row opens the note's view, where note_body shows its text.
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals("Спросить про ИСО 15189", text(activity, R.id.note_body));
        activity.findViewById(R.id.note_button_edit).performClick();
        idle();
        writeNote(activity, "Вопросы", "Спросить про ГОСТ\nи про сроки");
        assertEquals("Спросить про ГОСТ\nи про сроки", text(activity, R.id.note_body));
        activity.findViewById(R.id.note_button_email).performClick();
        // The email button starts a chooser, and the actual send intent is inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", send.getType());
        assertEquals("Вопросы", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Спросить про ГОСТ\nи про сроки", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    @Test
    public void notesSurviveARestartOfTheActivity() {
        SlidingMenuActivity activity = notesWithOne("На завтра", "Зайти на стенд № 4");
        // The activity is finished and the notes are reopened from the landing, so finding the
        // note at position 0 shows it was kept outside the activity.
        activity.finish();
        assertEquals(0, position(notes(Servers.openFromLanding(Items.item_notes)), "На завтра"));
    }

    @Test
    public void tickedNotesAreDeleted() {
        SlidingMenuActivity activity = notesWithTwo();
        ListView list = notes(activity);
        // A row is built for the note titled Первая and its icon checkbox is ticked. The delete
        // button then acts on that tick.
        View row = list.getAdapter().getView(position(list, "Первая"), null, list);
        ((CheckBox) row.findViewById(R.id.note_icon)).setChecked(true);
        activity.findViewById(R.id.note_button_delete).performClick();
        assertEquals("Выбранные заметки удалены", Servers.dialogMessage());
        // After deleting one of two notes, one remains and it is Вторая.
        assertEquals(1, notes(activity).getAdapter().getCount());
        assertEquals(0, position(notes(activity), "Вторая"));
    }

    /** H2 on its own screen: a reused row shows the tick of its own note. */
    @Test
    public void deleteScreenShowsEachNotesOwnTick() {
        SlidingMenuActivity activity = notesWithTwo();
        activity.putContentOnTop(new NotesDeleteFragment());
        idle();
        ListView list = notes(activity);
        View row = list.getAdapter().getView(position(list, "Первая"), null, list);
        row.performClick();
        // The same row view is passed back as convertView, so the reused view must show Вторая
        // unticked even though it was just ticked for Первая, and show the tick again when rebound
        // to Первая.
        row = list.getAdapter().getView(position(list, "Вторая"), row, list);
        assertFalse(((CheckBox) row.findViewById(R.id.note_checkbox)).isChecked());
        row = list.getAdapter().getView(position(list, "Первая"), row, list);
        assertTrue(((CheckBox) row.findViewById(R.id.note_checkbox)).isChecked());
    }

    /** Opens the open poll of that title and answers it: one choice per question, then the text. */
    private static void answer(SlidingMenuActivity activity, String poll, String[] choices, String text) {
        Servers.click(activity, poll);
        // Servers.click finds each button by its visible text, so these steps follow the poll's
        // wording.
        Servers.click(activity, "Начать опрос");
        for (String choice : choices) {
            Servers.click(activity, choice);
            Servers.click(activity, "Далее");
        }
        // The free-text answer field is found by its type under content_frame.
        Servers.find(activity.findViewById(R.id.content_frame), EditText.class, null).setText(text);
        Servers.click(activity, "Проголосовать");
    }

    private static void waitForReply() throws Exception {
        // A ProgressDialog is shown while the answer is sent, and the reply is ready once the
        // latest dialog is no longer one.
        Servers.waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
    }

    @Test
    public void participantAnswersAPollAndIsToldTheBonusPoints() throws Exception {
        SlidingMenuActivity activity = Servers.openFromLanding(Items.item_votings);
        answer(activity, "Оценка организации конференции", new String[] {"Хорошо", "Мастер-классы"}, "Больше перерывов");
        waitForReply();
        assertEquals("Спасибо за участие.\nВам начислено 5 баллов", Servers.dialogMessage());
    }

    @Test
    public void unansweredQuestionBlocksTheSubmit() {
        SlidingMenuActivity activity = Servers.openFromLanding(Items.item_votings);
        Servers.click(activity, "Анкета участника (обязательная)");
        Servers.click(activity, "Начать опрос");
        // Pressing next with no choice is refused. After one choice the last page is reached, and
        // submitting with the text field empty is refused with a different message.
        Servers.click(activity, "Далее");
        assertEquals("Пожалуйста, выберите один вариант ответа", Servers.dialogMessage());
        Servers.click(activity, "Бактериология");
        Servers.click(activity, "Далее");
        Servers.click(activity, "Проголосовать");
        assertEquals("Пожалуйста, ответьте на все вопросы", Servers.dialogMessage());
    }

    @Test
    public void pollAnsweredOnceShowsAsAnswered() throws Exception {
        // A different user is loaded for this test, so answering here does not affect the
        // participant's polls.
        Servers.loadAs("nikolaev@example.ru", "tutor2018");
        SlidingMenuActivity activity = Servers.openFromLanding(Items.item_votings);
        answer(activity, "Анкета участника (обязательная)", new String[] {"Другое"}, "12");
        waitForReply();
        assertEquals("Спасибо за участие.", Servers.dialogMessage());
        // The data is reloaded from the server, so the answered state comes from the server and
        // not from the earlier screen.
        Servers.loadAs("nikolaev@example.ru", "tutor2018");
        Servers.click(Servers.openFromLanding(Items.item_votings), "Анкета участника (обязательная)");
        assertEquals("Вы уже приняли участие в этом опросе", Servers.dialogMessage());
    }

    /** A closed poll the loaded data didn't have yet shows once the screen has fetched the polls. */
    @Test
    public void aPollFetchedByTheScreenIsShownInItsSection() throws Exception {
        // Closed polls are removed from the loaded data, so the title can only appear through the
        // poll screen's own fetch.
        EventApplication.getInstance().getEventInfo().polls.removeIf(PollInfo::isClosedState);
        SlidingMenuActivity activity = Servers.openFromLanding(Items.item_votings);
        Servers.waitUntil(() -> Servers.find(activity.findViewById(R.id.content_frame), TextView.class,
                "Тест по докладу «Лабораторная медицина 2018»") != null);
    }

    @Test
    public void closedPollShowsStatisticsOfAllAnswers() {
        SlidingMenuActivity activity = Servers.openFromLanding(Items.item_votings);
        Servers.click(activity, "Тест по докладу «Лабораторная медицина 2018»");
        assertTrue(activity.getCurrentFragment() instanceof PollStatsFragment);
        List<String> options = new ArrayList<>();
        List<Integer> bars = new ArrayList<>();
        collectBars(activity.findViewById(R.id.poll_list_body), options, bars);
        assertEquals(List.of("ГОСТ Р ИСО 15189", "ГОСТ Р ИСО 9001", "Внутренний контроль качества",
                "Реклама лаборатории", "Внешняя оценка качества"), options);
        // The first bar must be three times as wide as the second, within one pixel of rounding;
        // with a second bar of 100 the first may be 299 to 301.
        assertEquals(bars.get(1) * 3, (int) bars.get(0), 1);
    }

    private static void collectBars(View view, List<String> options, List<Integer> bars) {
        // Views are visited depth first in child order, so labels and widths are collected in the
        // order they are laid out on screen.
        if (view.getId() == R.id.option_text) {
            options.add(((TextView) view).getText().toString());
        } else if (view.getId() == R.id.option_total) {
            bars.add(view.getLayoutParams().width);
        }
        // The instanceof test in the loop condition makes leaf views run no iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectBars(((ViewGroup) view).getChildAt(i), options, bars);
        }
    }
}
