/*
 * A profile editing screen that shows the signed-in user's contact data in a form, writes the
 * edits back into that same user object and posts them to the server along with an optional new
 * photo. Data flows from getUser() to the widgets in renderContent, back through
 * fillValuesFromForm, and out through postUpdates. Taking or picking a photo, cropping it and
 * scanning QR codes all come back through onActivityResult, which uses the request code to pick
 * the branch. The hasChanges, cancelSave, needBack and backAction fields link the back-press
 * prompt to the save callbacks. Facebook linking and QR redemption each post to the API service
 * and then refresh the user data.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.profile;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.soundcloud.android.crop.CropImageActivity;
import com.obvitia.android.opensource.oauth2login.common.AppContext;
import com.obvitia.android.opensource.oauth2login.common.GenericDialogListener;
import com.obvitia.android.opensource.oauth2login.facebook.FacebookOAuthDialog;

import java.io.File;

import org.json.JSONObject;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.model.UserRole;
import ru.telrenor.exhibition.event.service.ApiHttpClient;
import ru.telrenor.exhibition.event.service.ApiResponseRunnable;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.service.NetworkUtil;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.BackButtonHandler;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.RefreshFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;
import ru.telrenor.mea.medlab2018.ui.DataLoadActivity;

public class FragmentUserSettings extends BaseItemFragment implements BackButtonHandler {
    /**
     * Request codes for the photo flow. The crop result arrives as Crop.REQUEST_CROP (6709), and
     * any other code goes to the QR parser in onActivityResult's default branch, so these values
     * must not clash with either.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int CROP_FROM_CAMERA = 2;
    private static final int PICK_FROM_FILE = 3;

    /**
     * The source image for the next crop. For the camera it is set before the capture starts, and
     * for the gallery it is set from the result. After cropping, it is used to remove the camera's
     * temporary file. It is static, so every instance of this fragment shares it.
     */
    private static Uri mImageCaptureUri;

    private static int mItemName = R.string.item_profile;
    private static int mItemIcon = R.drawable.ic_menu_profile;
    private static int mItemIconSmall = R.drawable.ic_menu_profile_small;
    private ImageView mImageView;
    /**
     * The photo URL as of the last render. It is put back on the user object when the user leaves
     * and discards changes, which undoes a "remove photo" that was never saved.
     */
    String originalPhoto;
    /**
     * Makes sure the server refresh in onStart runs only on the first start of this instance, not
     * each time it returns to the foreground.
     */
    boolean mWasStarted = false;

    /**
     * The navigation deferred when the user picks "save" at the back prompt. It runs only after
     * the save succeeds and the user data has been reloaded.
     */
    Runnable backAction = null;
    /**
     * Set by removing or cropping a photo, which the form-field comparison in allowBackPressed
     * can't detect. It is cleared after a successful save.
     */
    boolean hasChanges = false;

    /**
     * The cropped image waiting to be uploaded with the next save. Null means no new photo is
     * sent.
     */
    File mPhotoFile = null;
    /**
     * Once the user chooses not to save at the back prompt, this makes allowBackPressed always
     * return true.
     */
    boolean cancelSave = false;
    boolean needBack = false;

    /**
     * Tells whether the profile screen should be shown, based on the event's content-visibility
     * setting.
     */
    public static boolean isVisibleForUser() {
        return getEventInfo().contentVisibility.getProfile();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The form is filled from cached user data at once, and onStart later replaces it with
        // fresh server data. setupTakeCrop must run here because it sets mImageView, which the
        // crop result needs.
        View view = inflater.inflate(R.layout.profile_settings, null);
        renderContent(view);
        setupTakeCrop(view);
        view.findViewById(R.id.profile_perform_save).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                postUpdates();
            }
        });
        view.findViewById(R.id.profile_perform_save_2).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                postUpdates();
            }
        });
        // Cancel goes through the activity's back handling, so the unsaved-changes prompt in
        // onBackPressed still applies.
        view.findViewById(R.id.profile_perform_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // Guests get no change-password entry.
        if (getUser().isGuest()) {
            view.findViewById(R.id.profile_change_password).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.profile_change_password).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SlidingMenuActivity) getActivity()).putContentOnTop(new ChangePasswordFragment());
                }
            });
        }
        ContactInfo me = getUser();
        // Guests get no social-linking section at all.
        if (me.isGuest()) {
            view.findViewById(R.id.edit_profile_facebook).setVisibility(View.GONE);
            view.findViewById(R.id.social_header).setVisibility(View.GONE);
        }
        CheckBox cbFacebook = (CheckBox) view.findViewById(R.id.edit_profile_facebook);
        // An account that is already linked shows as checked and locked. This is set before the
        // listener is attached below, so this setChecked call can't start a login.
        if (me.hasFacebookUid()) {
            cbFacebook.setChecked(true);
            cbFacebook.setEnabled(false);
        }
        cbFacebook.setOnCheckedChangeListener(
                new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Only checking the box starts the login. The box is then disabled to
                        // block a second attempt, and the error, cancel and failure paths
                        // re-enable and uncheck it.
                        if (isChecked) {
                            onClick_facebookLogin(buttonView);
                            buttonView.setEnabled(false);
                        }
                    }
                }
        );
        view.findViewById(R.id.photo).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showFullScreenPhoto();
            }
        });
        view.findViewById(R.id.scan_qr).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no partner (id 0), the button starts a scan to redeem a code. Otherwise it
                // shows the partner's QR image, but only when that URL starts with "http:"
                // exactly.
                if (getUser().partner_id == 0) {
                    performQrScan();
                } else {
                    if (getUser().partner_qr_code != null && getUser().partner_qr_code.startsWith("http:"))
                        showFullScreenQr();
                }
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The refresh callback runs later. If the view is gone by then, renderContent throws and
        // the error is only logged.
        if (!mWasStarted) {
            reloadView();
        }
        mWasStarted = true;
    }

    void reloadView() {
        getRealApiService().getUpdateForUserInfo(new Runnable() {

            @Override
            public void run() {
                try {
                    renderContent(getView());
                } catch (Exception ex) {
                    Log.e("SBE/Profile", ex.getMessage(), ex);
                }
            }
        });
    }


    /**
     * Copies each displayed field and privacy flag from the shared user object into the widgets,
     * and records originalPhoto. For guests, setText and setCheckbox blank every field and
     * checkbox no matter what is stored.
     */
    void renderContent(View view) {
        ContactInfo me = getUser();
        originalPhoto = me.photo_url;

        int userRoleId = getActualRoleId(me);
        ((TextView) view.findViewById(R.id.role)).setText(userRoleId == 0 ? "" : getString(userRoleId));
        setText(view, R.id.edit_profile_about, me.about);
        view.findViewById(R.id.edit_profile_about).setVisibility(View.VISIBLE);
        setText(view, R.id.edit_profile_first_name, me.first_name);
        setText(view, R.id.edit_profile_last_name, me.last_name);
        setText(view, R.id.edit_profile_middle_name, me.middle_name);
        setText(view, R.id.edit_profile_company, me.company_name);
        setText(view, R.id.edit_profile_job_title, me.job_title);
        ((TextView) view.findViewById(R.id.profile_score)).setText(String.format("%d баллов", me.score));
        ((TextView) view.findViewById(R.id.team)).setVisibility(View.GONE);
        setText(view, R.id.edit_profile_division, me.division);
        setText(view, R.id.edit_profile_company_address, me.company_address);
        setText(view, R.id.edit_profile_company_city, me.company_city);
        setText(view, R.id.edit_profile_company_zip, me.company_zip);
        setText(view, R.id.edit_profile_company_country, me.company_country);
        setText(view, R.id.edit_profile_company_profile, me.company_profile);
        setText(view, R.id.edit_profile_company_email, me.company_email);
        setText(view, R.id.edit_profile_company_phone, me.company_phone);
        // Shown in formatted form, e.g. "79161234567" becomes "+7(916)123-45-67".
        // fillValuesFromForm reads it back in that formatted form.
        setText(view, R.id.edit_profile_phone, formatPhone(me.contact_phone));
        setText(view, R.id.edit_profile_email, me.contact_email);
        setText(view, R.id.edit_profile_site, me.site);
        setText(view, R.id.edit_profile_food_1, me.food_1 == null ? "" : me.food_1);
        setText(view, R.id.edit_profile_food_2, me.food_2 == null ? "" : me.food_2);

        setCheckbox(view, R.id.edit_profile_show_email, me.show_email);
        setCheckbox(view, R.id.edit_profile_show_phone, me.show_phone);
        setCheckbox(view, R.id.edit_profile_show_site, me.show_site);
        setCheckbox(view, R.id.edit_profile_allow_chat, me.allow_chat);

        setCheckbox(view, R.id.edit_profile_show_company_name, me.show_company_name);
        setCheckbox(view, R.id.edit_profile_show_division, me.show_division);
        setCheckbox(view, R.id.edit_profile_show_job_title, me.show_job_title);
        setCheckbox(view, R.id.edit_profile_show_company_address, me.show_company_address);
        setCheckbox(view, R.id.edit_profile_show_company_profile, me.show_company_profile);
        setCheckbox(view, R.id.edit_profile_show_company_email, me.show_company_email);
        setCheckbox(view, R.id.edit_profile_show_company_phone, me.show_company_phone);
        Log.d("SBE/meRole", "ROLE:" + me.role + ":" + (me.role == UserRole.EXPERT));
        view.findViewById(R.id.privacy_toggle_wrapper).setVisibility(View.VISIBLE);
        view.findViewById(R.id.edit_profile_about).setEnabled(true);
        // Curators and guests can't redeem codes, so their scan button is hidden.
        if (me.role == UserRole.CURATOR || me.role == UserRole.GUEST) {
            view.findViewById(R.id.scan_qr).setVisibility(View.GONE);
            view.findViewById(R.id.profile_score).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.scan_qr).setVisibility(View.VISIBLE);
        }
        view.findViewById(R.id.profile_score).setVisibility(View.GONE);
        // The e-ticket button appears only for an http(s) URL. The click handler captures this
        // render's user object.
        if (me.eticket_url != null && me.eticket_url.startsWith("http")) {
            view.findViewById(R.id.eticket).setVisibility(View.VISIBLE);
            view.findViewById(R.id.eticket).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadEticket(me.eticket_url);
                }
            });
        } else {
            view.findViewById(R.id.eticket).setVisibility(View.GONE);
        }
        // A non-http or null URL leaves the ImageView as it is, such as the placeholder set by
        // "remove photo" or a freshly cropped preview.
        if (me.photo_url != null && me.photo_url.startsWith("http")) {
            ImageLoader imgLoader = EventApplication.getInstance().getImageLoader();
            ImageView image = (ImageView) view.findViewById(R.id.photo);
            image.setTag(me.photo_url);
            imgLoader.DisplayImage(me.photo_url, R.drawable.ic_profile_no_photo, image);
        }
        ImageView companyPhoto = (ImageView) view.findViewById(R.id.company_photo);
        companyPhoto.setVisibility(View.GONE);
    }

    /**
     * Wraps the hint in italics on every call. The concatenation uses the hint's plain text, so
     * repeated renders don't nest tags. Null text becomes an empty field.
     */
    void setText(View view, int id, String text) {
        EditText input = (EditText) view.findViewById(id);
        CharSequence hintText = input.getHint();
        if (hintText != null) input.setHint(Html.fromHtml("<i>" + hintText + "</i>"));
        input.setText(getUser().isGuest() ? "" : (text == null ? "" : text));
        if (TextUtils.isEmpty(text)) {}
    }

    void setCheckbox(View view, int id, boolean checked) {
        CheckBox cb = (CheckBox) view.findViewById(id);
        // Guests always see every checkbox unchecked.
        cb.setChecked(getUser().isGuest() ? false : checked);
    }

    String getTextValue(int id) {
        return getTextValue(id, false);
    }
    /**
     * Returns the raw text without trimming. When required, it sets or clears the field's error
     * marker, so "  " is marked as missing but still returned as is.
     */
    String getTextValue(int id, boolean required) {
        EditText et = (EditText) getView().findViewById(id);
        String t = et.getText().toString();
        if (required && !textPresent(t))
            et.setError(getString(R.string.required_field));
        else
            et.setError(null);
        return t;
    }

    boolean getCheckedValue(int id) {
        return ((CheckBox) getView().findViewById(id)).isChecked();
    }

    public ContactInfo getUser() {
        return getUserInfo().me;
    }

    /**
     * Writes the form straight into the shared user object that other screens read, before the
     * server has accepted anything. The food fields, role and score are not read back.
     */
    void fillValuesFromForm() {
        ContactInfo me = getUser();
        me.about = getTextValue(R.id.edit_profile_about);
        me.first_name = getTextValue(R.id.edit_profile_first_name);
        me.last_name = getTextValue(R.id.edit_profile_last_name);
        me.middle_name = getTextValue(R.id.edit_profile_middle_name);
        me.contact_phone = getTextValue(R.id.edit_profile_phone);
        me.contact_email = getTextValue(R.id.edit_profile_email);
        me.site = getTextValue(R.id.edit_profile_site);

        me.show_email = getCheckedValue(R.id.edit_profile_show_email);
        me.show_phone = getCheckedValue(R.id.edit_profile_show_phone);
        me.show_site = getCheckedValue(R.id.edit_profile_show_site);
        me.allow_chat = getCheckedValue(R.id.edit_profile_allow_chat);

        me.job_title = getTextValue(R.id.edit_profile_job_title);
        me.company_name = getTextValue(R.id.edit_profile_company);
        me.division = getTextValue(R.id.edit_profile_division);
        me.company_address = getTextValue(R.id.edit_profile_company_address);
        me.company_city = getTextValue(R.id.edit_profile_company_city);
        me.company_zip = getTextValue(R.id.edit_profile_company_zip);
        me.company_country = getTextValue(R.id.edit_profile_company_country);
        me.company_profile = getTextValue(R.id.edit_profile_company_profile);
        me.company_email = getTextValue(R.id.edit_profile_company_email);
        me.company_phone = getTextValue(R.id.edit_profile_company_phone);

        me.show_company_name = getCheckedValue(R.id.edit_profile_show_company_name);
        me.show_division = getCheckedValue(R.id.edit_profile_show_division);
        me.show_job_title = getCheckedValue(R.id.edit_profile_show_job_title);
        me.show_company_address = getCheckedValue(R.id.edit_profile_show_company_address);
        me.show_company_profile = getCheckedValue(R.id.edit_profile_show_company_profile);
        me.show_company_email = getCheckedValue(R.id.edit_profile_show_company_email);
        me.show_company_phone = getCheckedValue(R.id.edit_profile_show_company_phone);

    }

    /**
     * Each getTextValue call runs even after an earlier field fails, so all three required fields
     * show their error markers together. Once result is false, it stays false.
     */
    boolean isValid(){
        boolean result = true;
        if( !(textPresent(getTextValue(R.id.edit_profile_first_name, true)) && result) ) result = false;
        if( !(textPresent(getTextValue(R.id.edit_profile_last_name, true)) && result) ) result = false;

        if( !(textPresent(getTextValue(R.id.edit_profile_email, true)) && result) ) result = false;

        return result;
    }


    boolean textPresent(String t) {
        return t != null && t.trim().length() > 0;
    }

    public boolean needUserInfoUpdate() {
        return true;
    }

    /**
     * The order matters. Validation and the connectivity check both run before fillValuesFromForm,
     * so a rejected attempt leaves the user object unchanged.
     */
    void postUpdates() {
        if (!isValid()) {
            ViewUtils.createToastDialog(getActivity(), getString(R.string.profile_not_all_set), Toast.LENGTH_LONG).show();
            return;
        }
        if (NetworkUtil.getConnectivityStatus(getActivity()) == NetworkUtil.TYPE_NOT_CONNECTED) {
            ViewUtils.createToastDialog(getActivity(), getString(R.string.no_network_connection_here), Toast.LENGTH_LONG).show();
            return;
        }

        fillValuesFromForm();

        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.profile_sending_to_server));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        ApiResponseRunnable successHook = new ApiResponseRunnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                String newToken = response.data.optJSONObject("data").optString("token");
                // A new token from the server is saved under "login_token". needUserInfoUpdate
                // always returns true here, so the screen is replaced by RefreshFragment instead
                // of restarting data loading.
                if (newToken != null && !newToken.equals(getRealApiService().getToken())) {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                    sharedPref.edit().putString("login_token", newToken).commit();
                    if(needUserInfoUpdate())
                        ((SlidingMenuActivity) getActivity()).putContentOnTop(new RefreshFragment());
                    else {
                        EventApplication.getInstance().setEventInfo(null);
                        EventApplication.getInstance().setApiService(new ApiService(EventApplication.getInstance(), newToken));
                        getActivity().startActivity(new Intent(getActivity(), DataLoadActivity.class));
                        getActivity().finish();
                    }
                }
                // Reloads the user from the server, then resets hasChanges and re-renders. Only
                // then does it run a back navigation deferred by the save prompt.
                if(needUserInfoUpdate())
                    getRealApiService().getUpdateForUserInfo(new Runnable() {
                        @Override
                        public void run() {
                            Dialog d = ViewUtils.createToastDialog(getActivity(), "Изменения сохранены", Toast.LENGTH_LONG);
                            d.show();
                            hasChanges = false;
                            renderContent(getView());

                            if (needBack && backAction != null) {
                                backAction.run();
                                backAction = null;
                            }
                        }
                    });
            }
        };
        // On failure, hasChanges, needBack and backAction are left as they were, so the user stays
        // on the screen and the next back press prompts again.
        ApiResponseRunnable failureHook = new ApiResponseRunnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                ViewUtils.createToastDialog(getActivity(), getApiMessage(), Toast.LENGTH_LONG).show();
            }
        };

        progressDialog.show();
        // A null mPhotoFile sends the profile without a new image.
        getRealApiService().postRegistration(getUser(), mPhotoFile, successHook, failureHook);

    }

    /**
     * Opens a dismissible popup with the partner QR image as a square 90% of the screen width,
     * e.g. 1080 px wide gives 972×972.
     */
    private void showFullScreenQr() {
        ContactInfo mProfile = getUser();
        View popupView = View.inflate(getActivity(), R.layout.photo_popup, null);
        EventApplication.getInstance().getLargeImageLoader();
        if (mProfile.partner_qr_code != null && mProfile.partner_qr_code.startsWith("http")) {
            ImageLoader imgLoader = EventApplication.getInstance().getLargeImageLoader();
            ImageView image = (ImageView) popupView.findViewById(R.id.photo);

            WindowManager w = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display d = w.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            d.getMetrics(metrics);

            image.getLayoutParams().height =
                    image.getLayoutParams().width = metrics.widthPixels * 90 / 100;
            image.setTag(mProfile.partner_qr_code);
            imgLoader.DisplayImage(mProfile.partner_qr_code, R.drawable.ic_qr_scanner, image);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(true);
            builder.setView(popupView);
            final Dialog dialog = builder.create();

            // A tap anywhere on the popup closes it, just as the cancelable dialog closes on back.
            popupView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    /**
     * Does the same as showFullScreenQr, but for the user's own photo, with the no-photo
     * placeholder while it loads.
     */
    private void showFullScreenPhoto() {
        ContactInfo mProfile = getUser();
        View popupView = View.inflate(getActivity(), R.layout.photo_popup, null);
        EventApplication.getInstance().getLargeImageLoader();
        if (mProfile.photo_url != null && mProfile.photo_url.startsWith("http")) {
            ImageLoader imgLoader = EventApplication.getInstance().getLargeImageLoader();
            ImageView image = (ImageView) popupView.findViewById(R.id.photo);

            WindowManager w = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display d = w.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            d.getMetrics(metrics);

            image.getLayoutParams().height =
                    image.getLayoutParams().width = metrics.widthPixels * 90 / 100;
            image.setTag(mProfile.photo_url);
            imgLoader.DisplayImage(mProfile.photo_url, R.drawable.ic_profile_no_photo, image);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(true);
            builder.setView(popupView);
            final Dialog dialog = builder.create();

            popupView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    public ApiService getRealApiService() {
        return getApiService();
    }


    /**
     * Builds the photo menu once per view. Items 0–2 capture, pick and remove a photo, and item 3
     * has no branch, so choosing it only closes the dialog.
     */
    void setupTakeCrop(View base) {
        final String[] items = new String[]{"Сделать фото", "Выбрать из галереи", "Удалить фото", "Отменить" };

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, items);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Сменить фото");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item ) {
                        if (item == 0) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                            // The "tmp_avatar_" prefix marks the camera file as temporary, and the
                            // crop branch deletes files only when they carry it. The timestamp
                            // keeps the names unique.
                            mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                                    "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));

                            Log.d("SBE/Extra", mImageCaptureUri.toString());
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

                            try {
                                // If no camera app exists, the failure is only printed and nothing
                                // else happens.
                                intent.putExtra("return-data", true);

                                startActivityForResult(intent, PICK_FROM_CAMERA);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }

                        if(item == 1)
                        {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(Intent.createChooser(intent, getString(R.string.complete_using)), PICK_FROM_FILE);
                        }

                        // Removing a photo clears both the pending upload and the stored URL, so
                        // the next save sends no photo. hasChanges makes back-press prompt, since
                        // no form field changed.
                        if(item == 2)
                        {
                            //drop
                            mPhotoFile = null;
                            getUser().photo_url = null;
                            ((ImageView)getView().findViewById(R.id.photo)).setImageResource(R.drawable.ic_profile_no_photo);
                            hasChanges = true;
                        }
                    }
                } );

        final AlertDialog dialog = builder.create();

        // mImageView is kept so the crop result can show its preview after the dialog is gone.
        View button = base.findViewById(R.id.edit_photo);
        mImageView = (ImageView) base.findViewById(R.id.photo);

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            case PICK_FROM_CAMERA:
                doCrop();
                break;

            case PICK_FROM_FILE:
                mImageCaptureUri = data.getData();

                doCrop();
                break;
            // The cropped file becomes the pending upload, and the preview is replaced from it. A
            // preview error is only logged, and mPhotoFile is still set. The camera's temporary file
            // is deleted afterwards; a picked file is the user's own and stays.
            case Crop.REQUEST_CROP:
                mPhotoFile = null;
                Uri bitmapUri = (Uri) data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                Log.d("SBE/Crop", "OUT:" + data + ":" + bitmapUri);
                try {
                    mImageView.setImageDrawable(Drawable.createFromStream(getActivity().getContentResolver().openInputStream(
                            bitmapUri), null));
                } catch (Exception ex) {
                    Log.e("SBE/ERR/Crop", ex.getMessage(), ex);
                }
                mPhotoFile = new File(bitmapUri.getPath());
                File f = new File(mImageCaptureUri.getPath());
                if (f.exists() && f.getName().startsWith("tmp_avatar_")) {
                    f.delete();
                }
                hasChanges = true;
                break;
            // Any other request code goes to the QR parser, which returns null for codes that
            // aren't its own.
            default:
                onQrActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sends mImageCaptureUri to the crop screen with a 1:1 aspect, a 320×320 limit and a
     * timestamped "cropped_avatar_" output file. Starting it through this fragment brings the
     * result back to this fragment's onActivityResult.
     */
    private void doCrop() {
        Uri outputUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                "cropped_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
        Log.d("SBE/doCrop", "IN:" + mImageCaptureUri + ":" + outputUri.toString());
        new Crop(mImageCaptureUri).output(outputUri).asSquare().withMaxSize(320, 320).start(getActivity(), this);

    }

    /**
     * A small builder that collects crop options as extras on one Intent and points that Intent at
     * CropImageActivity when started. The result always comes back as REQUEST_CROP.
     */
    static class Crop {

        public static final int REQUEST_CROP = 6709;
        public static final int REQUEST_PICK = 9162;
        public static final int RESULT_ERROR = 404;
        private Intent cropIntent;

        public Crop(Uri source) {
            cropIntent = new Intent();
            cropIntent.setData(source);
        }

        public Crop output(Uri output) {
            // The "output" key is the same string as MediaStore.EXTRA_OUTPUT, which is why the
            // crop branch reads the result URI with that constant.
            cropIntent.putExtra("output", output);
            return this;
        }

        public Crop withAspect(int x, int y) {
            cropIntent.putExtra(Extra.ASPECT_X, x);
            cropIntent.putExtra(Extra.ASPECT_Y, y);
            return this;
        }

        /**
         * Does the same as withAspect(1, 1).
         */
        public Crop asSquare() {
            cropIntent.putExtra(Extra.ASPECT_X, 1);
            cropIntent.putExtra(Extra.ASPECT_Y, 1);
            return this;
        }

        public Crop withMaxSize(int width, int height) {
            cropIntent.putExtra(Extra.MAX_X, width);
            cropIntent.putExtra(Extra.MAX_Y, height);
            return this;
        }


        public void start(Activity activity) {
            activity.startActivityForResult(getIntent(activity), REQUEST_CROP);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void start(Context context, Fragment fragment) {
            fragment.startActivityForResult(getIntent(context), REQUEST_CROP);
        }

        /**
         * Changes the builder's one Intent and returns it, so each start call reuses the same
         * Intent with all the extras set so far.
         */
        Intent getIntent(Context context) {
            cropIntent.setClass(context, CropImageActivity.class);
            return cropIntent;
        }

        /**
         * The extra keys the crop screen reads. MAX_X and MAX_Y limit the output size in pixels.
         */
        interface Extra {
            public static final String ASPECT_X = "aspect_x";
            public static final String ASPECT_Y = "aspect_y";
            public static final String MAX_X = "max_x";
            public static final String MAX_Y = "max_y";
            public static final String ERROR = "error";
        }
    }


    /**
     * Opens the Facebook OAuth dialog. On success, it fetches the user's Graph /me record in the
     * background, adds the access token to that JSON and passes it to facebookLogin.
     */
    public void onClick_facebookLogin(View v) {
        String authRequestRedirect = AppContext.getFBRedirectURL();
        CookieSyncManager.createInstance(getActivity().getApplicationContext());
        new FacebookOAuthDialog(getActivity(), authRequestRedirect, new GenericDialogListener() {
            public void onComplete(Bundle values) {
                Log.d("SBE/FBLogin", "Bundle keys:" + values.keySet());

                // Syncs the web cookies from the login dialog into the cookie store.
                CookieSyncManager.getInstance().sync();

                final String authToken = values.getString("access_token");
                try {
                    final ProgressDialog dialog = new ProgressDialog(getActivity());
                    dialog.setIndeterminate(true);
                    dialog.setMessage(getString(R.string.loading));
                    dialog.setCancelable(false);
                    AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
                        @Override
                        protected String doInBackground(String... params) {
                            // The network call runs on the background thread, and only the raw
                            // body is passed on to onPostExecute.
                            ApiHttpClient.ApiResponse resp = ApiHttpClient.getSimpleRequest("https://graph.facebook.com/me?access_token=" + params[0]);
                            return resp.raw_content;
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            super.onPostExecute(s);
                            dialog.dismiss();
                            // A null body shows nothing, and a body that isn't valid JSON is only
                            // logged.
                            if (s != null) {
                                try {
                                    JSONObject result = new JSONObject(s);
                                    result.putOpt("access_token", authToken);
                                    facebookLogin(result);
                                } catch (Exception ex) {
                                    Log.w("SBE/FBLogin", ex.toString(), ex);
                                }
                            }
                        }
                    };
                    dialog.show();
                    task.execute(authToken);
                } catch (Exception ex) {
                    Log.w("SBE/FBLogin", ex.toString(), ex);
                }
            }

            // An error or a cancel in the dialog unchecks and re-enables the box, so the user can
            // try again.
            public void onError(String e) {
                CheckBox cbFacebook = (CheckBox) getView().findViewById(R.id.edit_profile_facebook);
                cbFacebook.setChecked(false);
                cbFacebook.setEnabled(true);
            }

            @Override
            public void onCancel() {
                CheckBox cbFacebook = (CheckBox) getView().findViewById(R.id.edit_profile_facebook);
                cbFacebook.setChecked(false);
                cbFacebook.setEnabled(true);
            }

        }).show();
    }

    /**
     * Posts the Facebook profile JSON to the server, with a flag saying whether the current user
     * is a guest. On failure, the checkbox is reset so linking can be retried.
     */
    void facebookLogin(JSONObject data) {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.profile_sending_to_server));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        ContactInfo me = getUserInfo().me;

        ApiResponseRunnable successHook = new ApiResponseRunnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                String newToken = response.data.optJSONObject("data").optString("token");
                // A changed token is saved and the screen is replaced by RefreshFragment. In
                // either case the user data is reloaded without a callback.
                if (!getApiService().getToken().equals(newToken)) {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                    sharedPref.edit().putString("login_token", newToken).commit();
                    ((SlidingMenuActivity) getActivity()).putContentOnTop(new RefreshFragment());
                }
                getApiService().getUpdateForUserInfo(null);
            }
        };
        ApiResponseRunnable failureHook = new ApiResponseRunnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                ViewUtils.createToastDialog(getActivity(), getApiMessage(), Toast.LENGTH_LONG).show();
                CheckBox cbFacebook = (CheckBox) getView().findViewById(R.id.edit_profile_facebook);
                cbFacebook.setChecked(false);
                cbFacebook.setEnabled(true);
            }
        };
        progressDialog.show();
        getApiService().postFacebookRegistration(data, me.isGuest(), successHook, failureHook);

    }

    /**
     * Guests see the login/registration title, and everyone else sees the fixed profile title.
     */
    public String getHeaderTitle(Activity activity) {
        ContactInfo user = getUser();
        return user.isGuest() ? activity.getString(R.string.login_registration) : "Мой профиль";
    }

    /**
     * The header's save control calls the same postUpdates as the two save buttons in the form.
     */
    public View getTopRightView(Activity activity) {
        View v = activity.getLayoutInflater().inflate(R.layout.profile_save_settings, null);
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                postUpdates();
            }
        });
        return v;
    }

    @Override
    public boolean overrideParams() {
        return true;
    }


    /**
     * Returns 0 for a missing role, and renderContent shows 0 as blank text.
     */
    int getActualRoleId(ContactInfo info) {
        return info.role == null ? 0 : info.role.getStringId();
    }


    /**
     * Null equals only null, so a null stored value and an empty field count as different.
     */
    boolean textEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    boolean textEquals(boolean a, boolean b) {
        return a == b;
    }

    /**
     * Checks for unsaved edits by comparing only the "about" text and four privacy checkboxes with
     * the stored user, plus hasChanges for photo edits. Edits to other fields don't make it return
     * false. After the first mismatch, result stays false, and cancelSave overrides everything.
     */
    @Override
    public boolean allowBackPressed() {
        boolean result = true;
        ContactInfo me = getUser();
        if (result && textEquals(me.about, getTextValue(R.id.edit_profile_about)))
            result &= true;
        else
            result &= false;

        if (result && textEquals(me.show_email, getCheckedValue(R.id.edit_profile_show_email)))
            result &= true;
        else
            result &= false;

        if (result && textEquals(me.show_phone, getCheckedValue(R.id.edit_profile_show_phone)))
            result &= true;
        else
            result &= false;

        if (result && textEquals(me.show_site, getCheckedValue(R.id.edit_profile_show_site)))
            result &= true;
        else
            result &= false;

        if (result && textEquals(me.allow_chat, getCheckedValue(R.id.edit_profile_allow_chat)))
            result &= true;
        else
            result &= false;
        if (result && !hasChanges)
            result &= true;
        else
            result &= false;

        return cancelSave ? true : result;
    }

    @Override
    public void onBackPressed(final Runnable action) {
        if (!allowBackPressed()) {
            View sc = getActivity().getLayoutInflater().inflate(R.layout.confirm_dialog, null, false);
            ((TextView)sc.findViewById(R.id.message)).setText("Данные были изменены.\nСохранить?");
            AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
            ab.setCancelable(true);
            ab.setView(sc);
            final AlertDialog d = ab.create();
            sc.findViewById(R.id.close_no_button).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    d.dismiss();
                    cancelSave = true;
                    // "Remove photo" cleared photo_url on the shared user object, so it must be
                    // restored when the user leaves without saving.
                    getUser().photo_url = originalPhoto;
                    action.run();
                }
            });
            sc.findViewById(R.id.close_yes_button).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    d.dismiss();
                    needBack = true;
                    backAction = action;
                    postUpdates();
                }
            });
            d.show();
        }
        else
            action.run();
    }


    /**
     * The scan is started from this fragment, so its result comes back to onActivityResult and
     * reaches the default branch.
     */
    void performQrScan() {
        IntentIntegrator.forSupportFragment(this).initiateScan();
    }

    /**
     * A null result means the request code is not the scanner's, and null contents mean no code
     * was read. Otherwise the code is sent for redemption, and on success the awarded points are
     * shown and the profile is reloaded.
     */
    public void onQrActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() == null) {
            } else {
                final ProgressDialog mProgress = new ProgressDialog(getActivity());
                mProgress.setIndeterminate(true);
                mProgress.setMessage("Проверка кода");
                mProgress.show();
                ApiResponseRunnable successHook = new ApiResponseRunnable() {
                    @Override
                    public void run() {
                        mProgress.dismiss();
                        int points = response.data.optJSONObject("data").optInt("points");
                        ViewUtils.createToastDialog(getActivity(), "Вам начислено " + points + " баллов", Toast.LENGTH_LONG).show();
                        reloadView();
                    }
                };
                ApiResponseRunnable failureHook = new ApiResponseRunnable() {
                    @Override
                    public void run() {
                        mProgress.dismiss();
                        ViewUtils.createToastDialog(getActivity(), getApiMessage(), Toast.LENGTH_LONG).show();
                    }
                };
                getRealApiService().postQrRedeem(result.getContents(), successHook, failureHook);
            }
        }
    }

    public void loadEticket(String url) {
        // Hands the ticket URL to whichever app handles ACTION_VIEW for it.
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(Uri.parse(url));

        startActivity(intent);
    }

    /**
     * Reformats each run of exactly eleven digits as +X(XXX)XXX-XX-XX. A ten-digit number stays as
     * it is, and null is returned unchanged.
     */
    public String formatPhone(String phone) {
        String regex = "([0-9])([0-9]{3})([0-9]{3})([0-9]{2})([0-9]{2})";
        String replacement = "+$1($2)$3-$4-$5";
        return phone != null ? phone.replaceAll(regex, replacement) : phone;
    }
}
