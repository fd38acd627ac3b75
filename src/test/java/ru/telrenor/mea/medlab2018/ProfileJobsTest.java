/*
 * Drives the profile screen of a running SlidingMenuActivity under Robolectric against the local
 * servers that WithServers provides, and checks what the screen shows and what the server then
 * serves back. Each test logs in through openProfile. It loads the application for a token, starts
 * the activity on the profile item and waits until the user info is replaced by the fetch the
 * screen makes on start. UI steps go through type and click, and click flushes the main looper so
 * handlers run before the next step. Results come back as message dialogs, awaited with
 * waitForDialog, or as activities started for a result, which answer replies to.
 */
package ru.telrenor.mea.medlab2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.model.Items;
import ru.telrenor.exhibition.event.service.ApiHttpClient;
import ru.telrenor.exhibition.event.ui.base.BaseArgumens;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.news.NewsListFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.profile.ChangePasswordFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.profile.FragmentUserSettings;
import ru.telrenor.mea.medlab2018.ui.DataLoadActivity;
import ru.telrenor.mea.medlab2018.ui.SlidingMenuActivity;

/** K1-K7: my profile, photo, password, Facebook, partner QR codes, e-ticket and a guest's registration. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest extends WithServers {

    /**
     * Text of the dialog shown after a successful save; waitForDialog compares against it for
     * exact equality.
     */
    private static final String SAVED = "Изменения сохранены";

    /**
     * Set by openProfile, which every test calls before it touches either field.
     */
    private EventApplication app;
    private SlidingMenuActivity activity;

    /** Logs in, opens "My profile" and waits for the fresh userinfo it fetches on start. */
    private void openProfile(String token) throws Exception {
        // The user info read next is whatever this load left, so the wait below can tell when the
        // screen's own fetch has replaced it.
        app = Servers.load(token);
        ContactInfo before = app.getUserInfo().me;
        // The start fragment is passed as the ordinal of Items.item_profile.
        Intent intent = new Intent(app, SlidingMenuActivity.class).putExtra(BaseArgumens.START_FRAGMENT, Items.item_profile.ordinal());
        activity = Robolectric.buildActivity(SlidingMenuActivity.class, intent).setup().get();
        // Compares by reference, so the wait ends once a new ContactInfo object is in place, even
        // if its fields are unchanged.
        Servers.waitUntil(() -> app.getUserInfo().me != before);
    }

    /**
     * Gets a token for these credentials from the servers and opens the profile with it.
     */
    private void openProfile(String login, String password) throws Exception {
        openProfile(Servers.token(login, password));
    }

    /**
     * Sets the text directly, with no key events and no looper flush; the value is read later,
     * when a click triggers the save.
     */
    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Flushing after the click lets posted work, such as showing a dialog or swapping a
        // fragment, finish before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Passes only when the newest dialog has an R.id.message view whose text equals the string
     * exactly; a list dialog without that view does not count.
     */
    private static void waitForDialog(String message) throws Exception {
        Servers.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null && message.equals(Servers.dialogMessage()));
    }

    /**
     * Reads one contact as the server stores it by fetching the whole contacts list and scanning
     * for the id; returns null when no contact has that id.
     */
    private static JSONObject contactOf(int id) throws Exception {
        // An admin login is used so the check sees the server's data rather than the app's cached
        // user info.
        JSONArray contacts = new ApiHttpClient(Servers.token("admin@medlab.example", "admin2018")).getRequest("contacts").data
                .getJSONArray("data");
        for (int i = 0; i < contacts.length(); i++) {
            if (contacts.getJSONObject(i).getInt("id") == id) {
                return contacts.getJSONObject(i);
            }
        }
        return null;
    }

    /** Answers the newest activity the app started for a result, as the host app would. */
    private IntentForResult answer(Intent result) {
        // Takes the started request off the shadow's queue, so a later call sees the next one,
        // then delivers RESULT_OK with the given data for that request.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        // The flush lets the app's work after onActivityResult, such as starting the crop screen,
        // run before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
        // Returned so callers can check the action or request code of what the app started.
        return started;
    }

    @Test
    public void editedProfileAndPrivacyAreSavedAndServedBack() throws Exception {
        openProfile("ivan.petrov@example.ru", "ivan2018");
        assertEquals("Иван", ((TextView) activity.findViewById(R.id.edit_profile_first_name)).getText().toString());
        // One text field and the phone-visibility box are changed, and a single save must carry
        // both to the server.
        type(R.id.edit_profile_job_title, "Заведующий КДЛ");
        ((CheckBox) activity.findViewById(R.id.edit_profile_show_phone)).setChecked(false);
        click(R.id.profile_perform_save);
        waitForDialog(SAVED);
        // Checked on the server, not on the screen.
        JSONObject served = contactOf(5);
        assertEquals("Заведующий КДЛ", served.getString("job_title"));
        assertFalse(served.getBoolean("show_phone"));
        // With show_phone off, the server returns an empty contact_phone instead of the stored
        // number.
        assertEquals("", served.getString("contact_phone"));
    }

    @Test
    public void firstNameLastNameAndEmailAreRequired() throws Exception {
        openProfile("moderator@medlab.example", "moder2018");
        // A single space must count as empty and refuse the save.
        type(R.id.edit_profile_last_name, " ");
        // Changed as well, so the check below can show that nothing was sent.
        type(R.id.edit_profile_job_title, "Не сохранится");
        click(R.id.profile_perform_save);
        // Asserted with no wait, because the refusal dialog appears during the click's looper
        // flush, without a server round trip.
        assertEquals(activity.getString(R.string.profile_not_all_set), Servers.dialogMessage());
        assertNotNull(((EditText) activity.findViewById(R.id.edit_profile_last_name)).getError());
        // The server still holds the job title from before the edit.
        assertEquals("Модератор программы", contactOf(2).getString("job_title"));
    }

    @Test
    public void leavingWithUnsavedChangesAsksFirst() throws Exception {
        openProfile("moderator@medlab.example", "moder2018");
        type(R.id.edit_profile_about, "Новый текст о себе");
        // Opens the side menu and taps its first entry, which the test expects to lead to the news
        // list.
        activity.toggle();
        ((ListView) activity.findViewById(R.id.listViewMenu)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Данные были изменены.\nСохранить?", Servers.dialogMessage());
        // Answering no drops the edit and lets the navigation go ahead.
        ShadowDialog.getLatestDialog().findViewById(R.id.close_no_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof NewsListFragment);
    }

    @Test
    public void photoFromTheCameraIsCroppedUploadedAndDeleted() throws Exception {
        openProfile("nikolaev@example.ru", "tutor2018");
        click(R.id.edit_photo);
        // In the photo source dialog, item 0 is the camera, item 1 a file and item 2 removal, as
        // this and the next tests use them.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // The camera returns an empty result, after which the app must start the crop screen.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, answer(new Intent()).intent.getAction());
        // Only peeked, so the answer call below takes this same crop request off the queue.
        Intent crop = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.getComponent().getClassName());
        // The crop screen writes to the Uri the app passed, so the test writes a 32x32 JPEG there
        // in its place.
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(cropped.getPath())) {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        answer(new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        click(R.id.profile_perform_save);
        waitForDialog(SAVED);
        // The uploaded photo url is checked both in the app's user info and on the server.
        assertTrue(app.getUserInfo().me.photo_url.contains("/img/upload/u7_"));
        assertTrue(contactOf(7).getString("photo_url").contains("/img/upload/u7_"));

        // Forgets the earlier dialog, so getLatestDialog returns the photo dialog opened next.
        ShadowDialog.reset();
        click(R.id.edit_photo);
        // Item 2 removes the photo, and the save that follows sends the removal.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        click(R.id.profile_perform_save);
        waitForDialog(SAVED);
        assertNull(app.getUserInfo().me.photo_url);
    }

    @Test
    public void aPhotoPickedFromAFileIsCroppedAndTheFileKept() throws Exception {
        openProfile("nikolaev@example.ru", "tutor2018");
        // A 32x32 JPEG on external storage serves as the picked file.
        File picked = new File(Environment.getExternalStorageDirectory(), "IMG_0001.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        click(R.id.edit_photo);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        answer(new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // The crop is started on the picked file itself.
        assertEquals(Uri.fromFile(picked), crop.getData());
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Copies the picked file to the crop output path, as the crop screen would write it.
        Files.copy(picked.toPath(), new File(cropped.getPath()).toPath());
        answer(new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        // After cropping, the app must leave the source file in place.
        assertTrue(picked.exists());
    }

    @Test
    public void passwordIsChangedWithTheOldOne() throws Exception {
        openProfile("smirnova@example.ru", "curator2018");
        click(R.id.profile_change_password);
        // The password form opens as a fragment inside the same activity.
        assertTrue(activity.getCurrentFragment() instanceof ChangePasswordFragment);
        type(R.id.oldPassword, "curator2018");
        type(R.id.newPassword, "curator2019");
        type(R.id.newPassword2, "curator2019");
        click(R.id.save);
        waitForDialog(activity.getString(R.string.password_changed_ok));
        // A non-empty token for the new password shows the server accepted the change.
        assertFalse(Servers.token("smirnova@example.ru", "curator2019").isEmpty());
    }

    @Test
    public void aWrongOldPasswordIsRefused() throws Exception {
        openProfile("morozov@biochemtest.example", "partner2018");
        click(R.id.profile_change_password);
        type(R.id.oldPassword, "wrong");
        type(R.id.newPassword, "partner2019");
        type(R.id.newPassword2, "partner2019");
        click(R.id.save);
        // A wrong old password is answered with the passwords_mismatch text.
        waitForDialog(activity.getString(R.string.passwords_mismatch));
        // Save is enabled again after the refusal, so the user can retry.
        assertTrue(activity.findViewById(R.id.save).isEnabled());
        // The old password still logs in.
        assertFalse(Servers.token("morozov@biochemtest.example", "partner2018").isEmpty());

        // Leaves before the refusal comes; a request sent after it is answered after it.
        click(R.id.save);
        activity.onBackPressed();
        boolean[] later = new boolean[1];
        // Queued after the second save request, so its callback firing means that save's refusal
        // has also arrived.
        app.getApiService().getUpdateForUserInfo(() -> later[0] = true);
        Servers.waitUntil(() -> later[0]);
        // The late refusal must leave the activity on the profile screen that back returned to.
        assertTrue(activity.getCurrentFragment() instanceof FragmentUserSettings);
    }

    @Test
    public void linkingFacebookRunsUpToTheSignInStandIn() throws Exception {
        openProfile("maria.kuznetsova@example.ru", "maria2018");
        CheckBox facebook = (CheckBox) activity.findViewById(R.id.edit_profile_facebook);
        // Clicking the box opens a sign-in dialog and disables the box while the dialog is up.
        facebook.performClick();
        AlertDialog signIn = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(signIn.isShowing());
        assertFalse(facebook.isEnabled());
        // Dismissing without signing in must untick the box and enable it again.
        signIn.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(facebook.isChecked());
        assertTrue(facebook.isEnabled());
    }

    @Test
    public void aPartnerCodeGivesItsPointsOnce() throws Exception {
        openProfile("ivan.petrov@example.ru", "ivan2018");
        // Scans the same partner code twice: the first scan awards the points and the second is
        // told they were already given.
        for (String message : new String[] {"Вам начислено 10 баллов", "Вы уже получили баллы за этот код"}) {
            click(R.id.scan_qr);
            IntentForResult scan = answer(new Intent().putExtra("SCAN_RESULT", "ML18-PARTNER-LABSYS"));
            // Only the low 16 bits are compared, because the support library can use the upper
            // bits of a request code started from a fragment.
            assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode & 0xffff);
            waitForDialog(message);
        }
    }

    @Test
    public void aPartnerSeesTheirOwnQrCode() throws Exception {
        openProfile("morozov@biochemtest.example", "partner2018");
        click(R.id.scan_qr);
        // For a partner account the button starts no scanner and shows the account's own code in a
        // dialog instead.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The dialog's photo view carries the partner_qr_code value as its tag.
        assertEquals(app.getUserInfo().me.partner_qr_code, ShadowDialog.getLatestDialog().findViewById(R.id.photo).getTag());
    }

    @Test
    public void eTicketOpens() throws Exception {
        openProfile("ivan.petrov@example.ru", "ivan2018");
        click(R.id.eticket);
        // The e-ticket is opened as an ACTION_VIEW intent on the user's eticket_url.
        Intent ticket = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ticket.getAction());
        assertEquals(app.getUserInfo().me.eticket_url, ticket.getDataString());
    }

    @Test
    public void aGuestRegistersWithoutTheGuestTokenAndReloads() throws Exception {
        // Gets a guest token straight from the session endpoint, with no app login.
        String guest = new ApiHttpClient(null).postRequest("session", new JSONObject().put("mode", "guest"), false).data
                .getJSONObject("data").getString("token");
        openProfile(guest);
        // With a guest token, the profile screen is titled as registration.
        assertEquals(activity.getString(R.string.login_registration),
                ((TextView) activity.findViewById(R.id.textViewCurrentFragment)).getText().toString());
        type(R.id.edit_profile_first_name, "Ольга");
        type(R.id.edit_profile_last_name, "Зайцева");
        type(R.id.edit_profile_email, "zaitseva@example.ru");
        click(R.id.profile_perform_save);
        // After registering, the activity finishes and starts DataLoadActivity.
        Servers.waitUntil(activity::isFinishing);
        assertEquals(DataLoadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The new account's token is stored under login_token in the default preferences and
        // differs from the guest token.
        String saved = PreferenceManager.getDefaultSharedPreferences(app).getString("login_token", "");
        assertNotEquals(guest, saved);
        // The guest token keeps its guest role, so registering made a new account rather than
        // changing the guest session.
        assertEquals("guest", new ApiHttpClient(guest).getRequest("userinfo").data.getJSONObject("data")
                .getJSONObject("me").getString("role"));

        // Loading with the saved token shows the registered name and makes that token the API
        // client's.
        Servers.load(saved);
        assertEquals("Ольга", app.getUserInfo().me.first_name);
        assertEquals(saved, app.getApiService().getToken());
    }
}
