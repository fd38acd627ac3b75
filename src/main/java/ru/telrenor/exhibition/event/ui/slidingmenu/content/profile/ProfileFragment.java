/*
 * Shows a contact's profile screen. With no fragment arguments it shows the signed-in user;
 * otherwise it shows the contact whose id is in the "user_id" argument. onCreateView picks the
 * contact, stores it in mProfile and passes it to fillContent. fillContent sets the text fields
 * and wires the dial, mail, site, add-to-contacts and chat actions. It also builds the event and
 * material rows by hand from the two adapters, then hides empty sections and makes each section
 * header collapse or expand its body. Chat actions and the photo popup read mProfile, so they need
 * onCreateView to have run first; tapping a material downloads it with DownloadTask and opens it
 * in a viewer app.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ChatInfo;
import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.model.PresentationInfo;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.model.UserInfo;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.service.DownloadFileFromURL;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.ExitFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.MaterialsFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.chats.ChatMessagesFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.report.ReportTabFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;

public class ProfileFragment extends BaseItemFragment {

    /**
     * Resource ids for this item's label and its two icon sizes; nothing in this class reassigns
     * them.
     */
    private static int mItemName = R.string.item_profile;
    private static int mItemIcon = R.drawable.ic_menu_profile;
    private static int mItemIconSmall = R.drawable.ic_menu_profile_small;

    ProgressDialog mProgressDialog; // для загрузки файла
    ProgressDialog mDialog;
    /**
     * Contact currently shown, set in onCreateView and read later by showFullScreenPhoto and
     * startChat.
     */
    ContactInfo mProfile;

    /**
     * Reads the event's content-visibility setting for the profile screen; it is static, so it can
     * be checked without an instance of this fragment.
     */
    public static boolean isVisibleForUser() {
        return getEventInfo().contentVisibility.getProfile();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean needEvents = false; // показывать ли список событий

        View view = inflater.inflate(R.layout.profile_fragment, null);

        view.findViewById(R.id.photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFullScreenPhoto();
            }
        });

        // Without arguments the shown contact is the user, so isMe is always true. With arguments
        // the contact comes from "user_id", and isMe is true only when that id equals the user's
        // own id.
        UserInfo user = EventApplication.getInstance().getUserInfo();
        if (getArguments() == null) {
            if (getEventInfo().getExpertEvents(user.me.id).size() > 0) {
                needEvents = true;
            }
            mProfile = user.me;
            fillContent(view, user.me, needEvents, true);
        } else {
            ContactInfo speaker = EventApplication.getInstance().getEventInfo().findContactById(getArguments().getInt("user_id"));
            if (getEventInfo().getExpertEvents(speaker.id).size() > 0) {
                needEvents = true;
            }
            mProfile = speaker;
            fillContent(view, speaker, needEvents, speaker.id == user.me.id);
        }

        return view;
    }

    /**
     * Builds one row per report with its title, a "start - end | date" line and its place;
     * fillContent calls getView directly and adds the rows into a plain layout.
     */
    private class ExpertEventAdapter extends ArrayAdapter<ReportInfo> {
        public ExpertEventAdapter(Context context, List<ReportInfo> events) {
            super(context, R.layout.list_item_expert_event, events);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = View.inflate(getContext(), R.layout.list_item_expert_event, null);
            ReportInfo report = getItem(position);

            ((TextView)view.findViewById(R.id.title)).setText(report.title);
            // The report's date string is parsed and reformatted; e.g. a start of 10:00 and an end
            // of 11:30 give "10:00 - 11:30 | " followed by the formatted date.
            String report_date = Utils.formatDateHumanEn(Utils.parseDate(report.date));
            ((TextView)view.findViewById(R.id.date)).setText(String.format("%s - %s | %s", report.start_time, report.end_time, report_date));
            ((TextView)view.findViewById(R.id.location)).setText(report.place);

            return view;
        }
    }

    /**
     * One row per presentation, showing the speaker's full name and the report title, with the
     * presentation's own title hidden; a tap downloads the presentation's url.
     */
    private class MaterialAdapter extends ArrayAdapter<PresentationInfo> {
        public MaterialAdapter(List<PresentationInfo> presentationInfos) {
            super(getActivity(), R.layout.list_item_presentation, presentationInfos);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if(convertView != null) {
                view = convertView;
            } else {
                view = View.inflate(getContext(), R.layout.list_item_presentation, null);
            }

             final PresentationInfo presentation = getItem(position);
            // In fillContent this list only holds presentations whose speaker_id equals the shown
            // contact's id, so the name shown is that contact's.
            ContactInfo speaker = BaseItemFragment.getEventInfo().findContactById(presentation.speaker_id);
            ((TextView) view.findViewById(R.id.presentation_speaker)).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.presentation_speaker)).setText(speaker.getFullName());
            ((TextView) view.findViewById(R.id.report_title)).setText(presentation.title);
            ((TextView) view.findViewById(R.id.presentation_title)).setVisibility(View.GONE);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileFragment.this.downloadFile(presentation.url);
                }
            });

            ImageView fileIcon = (ImageView)view.findViewById(R.id.file_icon);
            // The file icon is picked from the presentation's type using the mapping kept in
            // MaterialsFragment.
            fileIcon.setImageResource(MaterialsFragment.getIconByType(presentation.type));

            return view;
        }
    }

    /**
     * Shows the photo in a cancelable dialog through the large image loader; when the photo url is
     * null or doesn't start with "http", no dialog appears.
     */
    private void showFullScreenPhoto(){

        View popupView = View.inflate(getActivity(), R.layout.photo_popup, null);

        EventApplication.getInstance().getLargeImageLoader();
        if (mProfile.photo_url == null || !mProfile.photo_url.startsWith("http")) {

        }else {
            ImageLoader imgLoader = EventApplication.getInstance().getLargeImageLoader();
            ImageView image = (ImageView) popupView.findViewById(R.id.photo);

            WindowManager w = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display d = w.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            d.getMetrics(metrics);
            // The image is a square whose side is 90% of the screen width. E.g. a 1080-pixel-wide
            // screen gives 1080 * 90 / 100 = 972 pixels a side. Multiplying before dividing keeps
            // integer math from truncating the ratio.
            image.getLayoutParams().height = image.getLayoutParams().width= metrics.widthPixels * 90 / 100;

            // The url goes into the view's tag before loading, the same way as for the inline
            // photo in fillContent.
            image.setTag(mProfile.photo_url);
            imgLoader.DisplayImage(mProfile.photo_url, R.drawable.ic_profile_no_photo, image);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(true);
            builder.setView(popupView);
            final Dialog dialog = builder.create();
            // Besides back and outside taps, which setCancelable allows, a tap anywhere on the
            // popup closes it.
            popupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Pushes FullscreenPhotoFragment onto the activity's content stack, passing it this fragment's
     * own arguments.
     */
    private void showFullScreenPhotoFragment () {
        ProfileFragment profileFragment = new ProfileFragment();
        FullscreenPhotoFragment fullscreenFragment = new FullscreenPhotoFragment();
        profileFragment.setArguments(getArguments());
        fullscreenFragment.setArguments(getArguments());

        ((SlidingMenuActivity)getActivity()).putContentOnTop(fullscreenFragment);
    }

    /**
     * Returns the string resource id of the contact's role label, or 0 when the contact has no
     * role; fillContent shows an empty role for 0.
     */
    int getActualRoleId(ContactInfo info) {
        return info.role == null ? 0 : info.role.getStringId();
    }

    /**
     * Fills the inflated layout from info. The text fields are set first, so that nothingToShow
     * can judge the contact and company wrappers by what stayed visible. isMe hides the
     * add-to-contacts and chat buttons.
     */
    public void fillContent(View view, ContactInfo info, boolean needEvents, boolean isMe) {
        int userRoleId = getActualRoleId(info);
        setText(view, R.id.role, userRoleId == 0 ? "" : getString(userRoleId));
        setText(view, R.id.lastName, info.getFullName());
        // The full name goes into the lastName view and firstName is blanked, so the name appears
        // once.
        setText(view, R.id.firstName, "");

        // setTextHead hides the value, its head and the value's parent container when the text is
        // empty.
        setTextHead(view, R.id.company_city, info.company_city, R.id.company_city_head);
        setTextHead(view, R.id.email, info.contact_email, R.id.email);

        // The phone is shown in its formatted form; the dial listeners are attached only when the
        // raw phone is non-empty.
        setTextHead(view, R.id.phone, formatPhone(info.contact_phone), R.id.phone_head);
        if (info.contact_phone != null && !TextUtils.isEmpty(info.contact_phone)) {
            View.OnClickListener callListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        // The number is dialled as digits only behind a "+". E.g. "8 (912)
                        // 345-67-89" becomes "tel:+89123456789".
                        intent.setData(Uri.parse("tel:+" + info.contact_phone.replaceAll("[^0-9]", "")));
                        startActivity(intent);
                    } catch (Exception ex) {
                        // Failures such as a missing dialer app are caught and logged, so the tap
                        // does not crash the screen.
                        Log.e("SBE/DIAL", ex.getMessage(), ex);
                    }
                }
            };

            view.findViewById(R.id.call_phone).setOnClickListener(callListener);
            view.findViewById(R.id.phone).setOnClickListener(callListener);
        }
        if (info.contact_email != null && !TextUtils.isEmpty(info.contact_email)) {
            View.OnClickListener mailListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                        emailIntent.setData(Uri.parse("mailto:" + info.contact_email));
                        // A chooser lets the user pick a mail app; its title is the visible
                        // Russian prompt.
                        startActivity(Intent.createChooser(emailIntent, "Отправить email"));
                    } catch (Exception ex) {
                        Log.e("SBE/SENDTO", ex.getMessage(), ex);
                    }
                }
            };
            view.findViewById(R.id.call_mail).setOnClickListener(mailListener);
            view.findViewById(R.id.email).setOnClickListener(mailListener);

        }
        setTextHead(view, R.id.site, info.site, R.id.site_head);

        TextView site = (TextView)view.findViewById(R.id.site);
        String site_url = info.site;
        if (site_url != null) {
            if (!site_url.startsWith("http://") && !site_url.startsWith("https://")) {
                site_url = "http://" + site_url;
            }
            final String open_url = site_url;
            site.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(open_url));
                    startActivity(i);
                }
            });
        }

        setText(view, R.id.profile_job_title, info.job_title);
        setText(view, R.id.profile_company, info.company_name);
        // Uses the long setText form with no prefix, which renders the same as the short form.
        setText(view, R.id.company_profile, info.company_profile, null, false);

        // When the url is null or not "http…", the photo view keeps whatever image the layout
        // gives it.
        if (info.photo_url == null || !info.photo_url.startsWith("http")) {

        }else {
            ImageLoader imgLoader = EventApplication.getInstance().getImageLoader();
            ImageView image = (ImageView) view.findViewById(R.id.photo);
            image.setTag(info.photo_url);
            imgLoader.DisplayImage(info.photo_url, R.drawable.ic_profile_no_photo, image);
        }

        // A wrapper is hidden together with its header when none of its text or layout children is
        // still visible after the fields above were set.
        if (nothingToShow(view.findViewById(R.id.profile_wrapper_contacts))) {
            view.findViewById(R.id.profile_wrapper_contacts).setVisibility(View.GONE);
            view.findViewById(R.id.contacts_header).setVisibility(View.GONE);
        }

        if (nothingToShow(view.findViewById(R.id.profile_wrapper_company))) {
            view.findViewById(R.id.profile_wrapper_company).setVisibility(View.GONE);
            view.findViewById(R.id.company_header).setVisibility(View.GONE);
        }

        // The add-to-contacts and chat actions are offered only for other people's profiles.
        if (!isMe) {
            view.findViewById(R.id.add_to_contacts).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Takes the bitmap currently in the photo view, either the loaded photo or the
                    // placeholder, and encodes it as PNG for the contact's photo row. The drawable
                    // must be a BitmapDrawable for this cast to work.
                    ImageView image = (ImageView) getView().findViewById(R.id.photo);
                    Bitmap bit = ((BitmapDrawable) image.getDrawable()).getBitmap();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bit.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();

                    // These strings are the MIME types of contact data rows for organization,
                    // email and phone, the same values as the CONTENT_ITEM_TYPE constants of those
                    // ContactsContract kinds.
                    final String TYPE_WORK_ALL = "vnd.android.cursor.item/organization";
                    final String TYPE_EMAIL_ALL = "vnd.android.cursor.item/email_v2";
                    final String TYPE_PHONE_ALL = "vnd.android.cursor.item/phone_v2";
                    ArrayList<ContentValues> data = new ArrayList<ContentValues>();
                    ContentValues row = new ContentValues();

                    row.put(ContactsContract.Data.MIMETYPE, TYPE_WORK_ALL);
                    row.put(ContactsContract.CommonDataKinds.Organization.COMPANY, info.company_name);
                    row.put(ContactsContract.CommonDataKinds.Organization.TITLE, info.job_title);
                    data.add(row);

                    // Email and phone rows are added only when the event's visibility settings
                    // show that attribute and the value is non-empty.
                    if (getEventInfo().contentVisibility.getAttrEmail() && info.contact_email != null && !"".equals(info.contact_email)) {
                        row = new ContentValues();
                        row.put(ContactsContract.Data.MIMETYPE, TYPE_EMAIL_ALL);
                        row.put(ContactsContract.CommonDataKinds.Email.DATA, info.contact_email);
                        data.add(row);
                    }

                    if (getEventInfo().contentVisibility.getAttrPhone() && info.contact_phone != null && !"".equals(info.contact_phone)) {
                        row = new ContentValues();
                        row.put(ContactsContract.Data.MIMETYPE, TYPE_PHONE_ALL);
                        row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, info.contact_phone);
                        data.add(row);
                    }

                    if (info.site != null && !"".equals(info.site)) {
                        row = new ContentValues();
                        row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                        row.put(ContactsContract.CommonDataKinds.Website.URL, info.site);
                        data.add(row);
                    }

                    row = new ContentValues();
                    row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                    row.put(ContactsContract.CommonDataKinds.Photo.PHOTO, byteArray);
                    data.add(row);

                    // All rows go to the system's insert-contact screen, pre-filled with the full
                    // name; the user confirms or edits the contact there.
                    Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI
                    );
                    intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

                    intent.putExtra(ContactsContract.Intents.Insert.NAME, info.getFullName());
                    intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
                    getActivity().startActivity(intent);
                }
            });

            // The chat button works only when the event enables chats; otherwise it is hidden.
            if (getEventInfo().contentVisibility.getChats()) {
                view.findViewById(R.id.send_chat_message).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startChat();
                    }
                });
            } else {
                view.findViewById(R.id.send_chat_message).setVisibility(View.GONE);
            }
        } else {
            view.findViewById(R.id.add_to_contacts).setVisibility(View.GONE);
            view.findViewById(R.id.send_chat_message).setVisibility(View.GONE);
        }

        // Hides the chat button whenever chats are off, whichever profile is shown.
        if (!getEventInfo().contentVisibility.getChats()) {
            view.findViewById(R.id.send_chat_message).setVisibility(View.GONE);
        }

        setText(view, R.id.about, info.about);

        // Null or empty about text hides both the text and its header.
        if (TextUtils.isEmpty(info.about)) {
            view.findViewById(R.id.about).setVisibility(View.GONE);
            view.findViewById(R.id.about_header).setVisibility(View.GONE);
        }

        // Gathers the presentations this contact gave in their expert events; presentations by
        // other speakers in the same reports are skipped.
        List<ReportInfo> events = getEventInfo().getExpertEvents(info.id);
        final ArrayList<PresentationInfo> presentations = new ArrayList<>();
        for (ReportInfo report: events) {
            for (PresentationInfo presentation: report.presentation) {
                if (presentation.speaker_id == info.id) {
                    presentations.add(presentation);
                }
            }
        }

        // Rows are added straight into the wrapper with a separator before every row but the
        // first; e.g. three events give row, separator, row, separator, row.
        ExpertEventAdapter mExAdapter = new ExpertEventAdapter(getActivity(), events);
        ViewGroup eventList = (ViewGroup) view.findViewById(R.id.profile_wrapper_reports);
        View.OnClickListener eventClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the report stored when its row was built. Service reports open
                // nothing; other reports open ReportTabFragment with their "report_id".
                ReportInfo report = (ReportInfo) v.getTag();
                Fragment newContent;
                Bundle args = new Bundle();
                args.putInt("report_id", report.id);
                if (!report.is_service) {
                    newContent = new ReportTabFragment();
                    newContent.setArguments(args);
                    ((SlidingMenuActivity) getActivity()).putContentOnTop(newContent);
                }
            }
        };
        for (int i = 0; i < events.size(); i++) {
            if (i > 0) {
                eventList.addView(View.inflate(getActivity(), R.layout.list_separator, null));
            }
            View eventView = mExAdapter.getView(i, null, null);
            eventView.setTag(events.get(i));
            eventView.setOnClickListener(eventClickListener);
            eventList.addView(eventView);
        }

        // The reports header shows only when the contact has at least one event.
        if (events.size() == 0) {
            view.findViewById(R.id.reports_header).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.reports_header).setVisibility(View.VISIBLE);
        }


        // Material rows are built the same way as event rows; the header hides when no
        // presentations were collected.
        MaterialAdapter mAdapter = new MaterialAdapter(presentations);
        ViewGroup materialList = (ViewGroup)view.findViewById(R.id.profile_wrapper_materials);

        for (int i = 0; i < presentations.size(); i++) {
            if (i > 0) {
                materialList.addView(View.inflate(getActivity(), R.layout.list_separator, null));
            }
            View eventView = mAdapter.getView(i, null, null);
            materialList.addView(eventView);
        }

        if (presentations.size() == 0) {
            view.findViewById(R.id.materials_header).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.materials_header).setVisibility(View.VISIBLE);
        }

        // Every section body starts collapsed; tapping its header toggles the body and swaps the
        // plus or minus icon.
        setToggler(view, R.id.about_header, R.id.about);
        setToggler(view, R.id.contacts_header, R.id.profile_wrapper_contacts);
        setToggler(view, R.id.reports_header, R.id.profile_wrapper_reports);
        setToggler(view, R.id.materials_header, R.id.profile_wrapper_materials);
        setToggler(view, R.id.company_header, R.id.profile_wrapper_company);

        // Guests see login and register actions in place of the normal profile info. Login opens
        // ExitFragment, and register opens FragmentUserSettings.
        if (info.isGuest()) {
            view.findViewById(R.id.lastName).setVisibility(View.GONE);
            view.findViewById(R.id.firstName).setVisibility(View.GONE);
            view.findViewById(R.id.normal_user_info).setVisibility(View.GONE);
            view.findViewById(R.id.guest_user_info).setVisibility(View.VISIBLE);

            view.findViewById(R.id.profile_perform_login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SlidingMenuActivity) getActivity()).putContentOnTop(new ExitFragment());
                }
            });

            view.findViewById(R.id.profile_perform_register).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SlidingMenuActivity) getActivity()).putContentOnTop(new FragmentUserSettings());
                }
            });
        } else {
            view.findViewById(R.id.normal_user_info).setVisibility(View.VISIBLE);
            view.findViewById(R.id.guest_user_info).setVisibility(View.GONE);
        }

        // The company photo view is always hidden.
        ImageView image = (ImageView)view.findViewById(R.id.company_photo);
        image.setVisibility(View.GONE);
        image.setVisibility(View.GONE);

    }

    /**
     * Collapses the body immediately. On a header tap, a visible body is hidden and the header
     * gets a plus icon, and a hidden body is shown with a minus icon. The header must be a
     * TextView, since the icon is set as its right compound drawable.
     */
    void setToggler(View view, int headId, final int contentId) {
        view.findViewById(contentId).setVisibility(View.GONE);
        view.findViewById(headId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View dependent = view.findViewById(contentId);
                if (dependent.getVisibility() == View.VISIBLE) {
                    ((TextView)v).setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_plus_gray, 0);
                    dependent.setVisibility(View.GONE);
                } else {
                    dependent.setVisibility(View.VISIBLE);
                    ((TextView)v).setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_minus_gray, 0);
                }
            }
        });
    }

    /**
     * Returns the profile title only when another contact is shown, which is when arguments are
     * present; the user's own profile returns null.
     */
    @Override


    public String getHeaderTitle(Activity activity) {
        if (getArguments() != null) {
            return activity.getString(R.string.profile_title);
        }
        return null;
    }

    /**
     * For another contact, returns a chat icon only when that contact allows chat, has the app
     * installed and the event enables chats; otherwise it returns null. For the user's own
     * profile, returns a settings icon that opens FragmentUserSettings.
     */
    @Override
    public View getTopRightView(Activity activity) {

        View v = null;
        if (getArguments() != null) {
            // Chat icon
            final ContactInfo speaker = EventApplication.getInstance().getEventInfo().findContactById(getArguments().getInt("user_id"));
            if (speaker.allow_chat && speaker.app_installed && EventApplication.getInstance().getEventInfo().contentVisibility.getChats()) {
                v = activity.getLayoutInflater().inflate(R.layout.profile_chat_icon, null);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startChat();
                    }
                });
            }
        } else {
            v = activity.getLayoutInflater().inflate(R.layout.profile_settings_icon, null);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SlidingMenuActivity) getActivity()).putContentOnTop(new FragmentUserSettings());
                }
            });
        }

        return v;
    }

    /**
     * Short form with no prefix, which puts the text in as is.
     */
    void setText(View v, int id, String text) {
        setText(v, id, text, null, false);
    }

    /**
     * With a prefix, the text is rendered as HTML, with the prefix in gray italics and a colon and
     * the text in bold. E.g. prefix "City" and text "Moscow" show "City: Moscow". The view is
     * hidden for null or empty text but never shown again here, so it relies on a freshly inflated
     * layout.
     */
    void setText(View v, int id, String text, String prefix, boolean underline) {
        TextView tv = (TextView)v.findViewById(id);
        tv.setText(prefix == null ? text : Html.fromHtml("<i><font color=\"#606060\">" + prefix + ":</font></i> <b>" + text + "</b>"));
        if (text == null || "".equals(text)) {
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike setText, this also treats the literal string "null" as empty, and then hides the head
     * view and the value's parent container as well.
     */
    void setTextHead(View v, int id, String text, int headId) {
        TextView tv = (TextView)v.findViewById(id);
        TextView headView = (TextView)v.findViewById(headId);
        tv.setText(text);
        if (text == null || "".equals(text) || "null".equals(text)) {
            tv.setVisibility(View.GONE);
            headView.setVisibility(View.GONE);
            ((View) tv.getParent()).setVisibility(View.GONE);
        }
    }

    /**
     * If the contact disallows chat, a toast is shown and nothing else happens. Otherwise an
     * existing chat with this contact is reused: the contact is re-invited and the chat activated
     * for the current user. With no such chat, a new local ChatInfo is added to the user's chats
     * and a start request is posted. Either way the chat screen then opens.
     */
    void startChat() {
        if (!mProfile.allow_chat) {
            ViewUtils.createToastDialog(getActivity(), R.string.chat_not_allowed, Toast.LENGTH_LONG).show();
        } else {
            ApiService api = getApiService();
            ChatInfo chat = getUserInfo().findChatWithContactId(mProfile.id);
            if (chat == null) {
                chat = new ChatInfo(mProfile);
                getUserInfo().chats.add(chat);
                api.postStartChat(chat, mProfile.id);
            } else {
                addContactToChat(chat.id, mProfile.id);
                chat.activate(getUserInfo().me.id);
            }
            switchToChat(chat.id);
        }
    }

    /**
     * The contact is added and the invite posted only when the user already has a chat with this
     * id; an unknown id does nothing.
     */
    void addContactToChat(int chat_id, int contact_id) {
        ChatInfo chat = getUserInfo().findChatById(chat_id);
        if (chat != null) {
            ContactInfo contact = getEventInfo().findContactById(contact_id);
            chat.addContact(contact);
            getApiService().postChatInvite(chat_id, contact_id);
        }
    }

    /**
     * Puts ChatMessagesFragment on top of the content, passing "chat_id".
     */
    void switchToChat(int chat_id) {
        Fragment chatFragment = new ChatMessagesFragment();
        Bundle args = new Bundle();
        args.putInt("chat_id", chat_id);
        chatFragment.setArguments(args);
        ((SlidingMenuActivity) getActivity()).putContentOnTop(chatFragment);
    }

    /**
     * Returns true when none of the direct children, Buttons excluded, is a visible LinearLayout
     * or TextView. Button extends TextView, hence the explicit exclusion; e.g. a wrapper holding
     * only a visible call button counts as empty. Only direct children are checked.
     */
    boolean nothingToShow(View v) {
        ViewGroup group = (ViewGroup)v;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (!(child instanceof Button) && ((child instanceof LinearLayout && child.getVisibility() == View.VISIBLE) || (child instanceof TextView && child.getVisibility() == View.VISIBLE))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Download task bound to this fragment. When it finishes, it closes the progress dialog and
     * opens the file with an app matching fileType. If no app matches, it shows a toast and opens
     * originalUrl instead; fileType and originalUrl are inherited fields.
     */
    class DownloadTask extends DownloadFileFromURL {
        public DownloadTask(Context context) {
            super(context);
        }
        @Override
        protected void onPostExecute(String filePath) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            // Nothing is opened once the user has left the screen.
            if (filePath != null && getActivity() != null) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.fromFile(new File(filePath)), fileType);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PackageManager pm = getActivity().getPackageManager();
                // Checking resolveActivity first avoids starting an intent that no installed app
                // can handle.
                if (i.resolveActivity(pm) != null) {
                    ProfileFragment.this.startActivity(i);
                } else {
                    ViewUtils.createToastDialog(getActivity(), "Нет приложения для открытия файла", Toast.LENGTH_LONG).show();
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(originalUrl));
                    ProfileFragment.this.startActivity(urlIntent);
                }
            }
        }
    }
    /**
     * The file name and MIME type are guessed from the url. E.g. ".../slides.pdf" gives
     * "slides.pdf" and "application/pdf". For an unknown extension the MIME type can be null, and
     * the progress message then shows it as "null".
     */
    private void downloadFile(String url) {

        final DownloadTask downloadTask = new DownloadTask(getActivity());
        String fname = URLUtil.guessFileName(url, null, null);
        downloadTask.setFilePrefix(fname);
        String mime = URLConnection.guessContentTypeFromName(url);
        downloadTask.setFileType(mime);

        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Загрузка " + mime + "\n" + fname);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);
        downloadTask.setProgressDialog(mProgressDialog);
        // Cancelling the progress dialog cancels the task and allows its thread to be interrupted.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloadTask.cancel(true);
            }
        });
        // Starts the download asynchronously; the result arrives in DownloadTask.onPostExecute.
        downloadTask.execute(url);
    }
    /**
     * Formats each run of eleven consecutive digits as +D(DDD)DDD-DD-DD; e.g. "79123456789"
     * becomes "+7(912)345-67-89". Numbers with separators between the digits don't match and stay
     * unchanged, and null is returned as null.
     */
    public String formatPhone(String phone) {
        return phone != null ? phone.replaceAll("([0-9])([0-9]{3})([0-9]{3})([0-9]{2})([0-9]{2})", "+$1($2)$3-$4-$5") : phone;
    }
}
