/*
 * Builds a checklist of the activated presentations from the event's non-personal programs, sorted
 * by report date, in which tapping a row downloads that presentation's file and opens it in a
 * viewer app. The send button posts the checked presentations, with their reports, to the server.
 * checkedIds is shared state: the adapter's checkbox listener writes it, getView reads it back
 * when binding rows, and the send click reads it. mProgressDialog is set by downloadFile just
 * before a download starts and is dismissed by DownloadTask when that download ends.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.model.PresentationInfo;
import ru.telrenor.exhibition.event.model.ProgramInfo;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.service.DownloadFileFromURL;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;

public class MaterialsFragment extends BaseItemFragment {

    static final boolean UPDATE_VIA_MARKET = false;
    private static int mItemName = R.string.materials;
    private static int mItemIcon = R.drawable.ic_menu_materials;
    private static int mItemIconSmall = R.drawable.ic_menu_materials_small;

    /**
     * Rebuilt on every onCreateView. The same list backs the adapter and is walked by the send
     * click, so both always see the same items in the same order.
     */
    List<PresentationInfo> presentations;
    /**
     * Ids of checked presentations. It is set up only when the field is initialised, so checks
     * made earlier survive a later onCreateView on the same fragment instance.
     */
    HashSet<Integer> checkedIds = new HashSet<>();
    ProgressDialog mProgressDialog;
    MaterialsListAdapter mListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With a null parent, the inflater returns the layout's root itself and ignores the root's
        // own layout parameters.
        final View out = inflater.inflate(R.layout.slidingmenu_materials, null);

        // filter presentations
        presentations = new ArrayList<>();
        for (ProgramInfo program : getEventInfo().programs) {
            // Personal programs are left out entirely, including every presentation under them.
            if (program.is_personal) {
                continue;
            }
            for (ReportInfo report : program.schedule) {
                for (PresentationInfo item : report.presentation) {
                    // Only activated presentations are listed.
                    if (!item.activated) {
                        continue;
                    }
                    // The item keeps a link to its report. The sort, the row binding and the send
                    // click all read item.report, so every listed item has it set here.
                    item.report = report;
                    // The speaker is found by id in the report's own speaker list, and the first
                    // match wins. With no match, item.speaker is left as it was, and getView hides
                    // the speaker line when it is null.
                    for (ContactInfo speaker : report.speaker_info) {
                        if (speaker.id == item.speaker_id) {
                            item.speaker = speaker;
                            break;
                        }
                    }
                    presentations.add(item);
                }
            }
        }
        // Orders by ascending report date, so every report must have a date. Collections.sort is
        // stable, so presentations of the same report keep the order in which the loops met them.
        Collections.sort(presentations, new Comparator<PresentationInfo>() {
            @Override
            public int compare(PresentationInfo lhs, PresentationInfo rhs) {
                return lhs.report.date.compareTo(rhs.report.date);
            }
        });

        final ListView list = (ListView) out.findViewById(R.id.presentations_list);
        mListAdapter = new MaterialsListAdapter(presentations);
        list.setAdapter(mListAdapter);

        out.findViewById(R.id.send_materials).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // posting list of checkedIds's keys to server
                ArrayList<Integer> report_ids = new ArrayList<>();
                ArrayList<Integer> presentation_ids = new ArrayList<>();
                // Walks the list rather than the set, so the two id lists line up pairwise. For
                // example, with presentations 7 and 9 of report 3 checked, the result is
                // report_ids [3, 3] and presentation_ids [7, 9]. A checked id that is no longer in
                // the list is not sent.
                for (PresentationInfo item : presentations) {
                    if (checkedIds.contains(item.id)) {
                        report_ids.add(item.report.id);
                        presentation_ids.add(item.id);
                    }
                }
                // Nothing here stops a send with nothing checked; it then posts two empty lists
                // and still shows the confirmation.
                getApiService().postEmailReports(report_ids, presentation_ids);
                ViewUtils.createToastDialog(getActivity(), getString(R.string.report_materials_sent),
                        Toast.LENGTH_LONG).show();

            }
        });

        return out;
    }

    public static boolean isVisibleForUser() {
        // The materials flag in the event's content visibility alone decides whether this screen
        // is offered.
        if (!getEventInfo().contentVisibility.getMaterials()) {
            return false;
        }

        return true;
    }

    /**
     * Maps a file type string to its icon by exact, case-sensitive match. Null, "PDF" or any
     * string not listed falls through to the unknown-file icon; for example, "pdf" gives
     * file_icon_pdf.
     */
    public static int getIconByType(String type) {
        int icon = R.drawable.file_icon_unknown;

        if ("unknown".equals(type)) {
            icon = R.drawable.file_icon_unknown;
        } else if ("ppt".equals(type)) {
            icon = R.drawable.file_icon_ppt;
        } else if ("torrent".equals(type)) {
            icon = R.drawable.file_icon_torrent;
        } else if ("fon".equals(type)) {
            icon = R.drawable.file_icon_fon;
        } else if ("xlsx".equals(type)) {
            icon = R.drawable.file_icon_xlsx;
        } else if ("mp3".equals(type)) {
            icon = R.drawable.file_icon_mp3;
        } else if ("ini".equals(type)) {
            icon = R.drawable.file_icon_ini;
        } else if ("pptx".equals(type)) {
            icon = R.drawable.file_icon_pptx;
        } else if ("xls".equals(type)) {
            icon = R.drawable.file_icon_xls;
        } else if ("doc".equals(type)) {
            icon = R.drawable.file_icon_doc;
        } else if ("html".equals(type)) {
            icon = R.drawable.file_icon_html;
        } else if ("rtf".equals(type)) {
            icon = R.drawable.file_icon_rtf;
        } else if ("zip".equals(type)) {
            icon = R.drawable.file_icon_zip;
        } else if ("mov".equals(type)) {
            icon = R.drawable.file_icon_mov;
        } else if ("wmv".equals(type)) {
            icon = R.drawable.file_icon_wmv;
        } else if ("asf".equals(type)) {
            icon = R.drawable.file_icon_asf;
        } else if ("ttf".equals(type)) {
            icon = R.drawable.file_icon_ttf;
        } else if ("txt".equals(type)) {
            icon = R.drawable.file_icon_txt;
        } else if ("m4a".equals(type)) {
            icon = R.drawable.file_icon_m4a;
        } else if ("docx".equals(type)) {
            icon = R.drawable.file_icon_docx;
        } else if ("wma".equals(type)) {
            icon = R.drawable.file_icon_wma;
        } else if ("wri".equals(type)) {
            icon = R.drawable.file_icon_wri;
        } else if ("avi".equals(type)) {
            icon = R.drawable.file_icon_avi;
        } else if ("xsl".equals(type)) {
            icon = R.drawable.file_icon_xsl;
        } else if ("xml".equals(type)) {
            icon = R.drawable.file_icon_xml;
        } else if ("mp4".equals(type)) {
            icon = R.drawable.file_icon_mp4;
        } else if ("mpeg".equals(type)) {
            icon = R.drawable.file_icon_mpeg;
        } else if ("mp2".equals(type)) {
            icon = R.drawable.file_icon_mp2;
        } else if ("pdf".equals(type)) {
            icon = R.drawable.file_icon_pdf;
        } else if ("psd".equals(type)) {
            icon = R.drawable.file_icon_psd;
        } else if ("rar".equals(type)) {
            icon = R.drawable.file_icon_rar;
        } else if ("bin".equals(type)) {
            icon = R.drawable.file_icon_bin;
        } else if ("dvd".equals(type)) {
            icon = R.drawable.file_icon_dvd;
        }

        return icon;
    }

    /**
     * Guesses the file name and MIME type from the URL alone, hands both to a new task along with
     * a fresh progress dialog, then starts the task. The MIME guess is null for an extension the
     * library doesn't know.
     */
    private void downloadFile(String link) {
        DownloadTask downloadTask = new DownloadTask(getActivity());
        String name = URLUtil.guessFileName(link, null, null);
        downloadTask.setFilePrefix(name);
        String fileType = URLConnection.guessContentTypeFromName(link);

        downloadTask.setFileType(fileType);
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Загрузка "+fileType+"\n"+name);
        // The bar starts indeterminate because the file's size is not known yet.
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A cancellable dialog is what lets the listener below stop the download.
        mProgressDialog.setCancelable(true);

        downloadTask.setProgressDialog(mProgressDialog);

        // cancel download task if dialog cancelled
        final DownloadFileFromURL finalDownloadTask = downloadTask;
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finalDownloadTask.cancel(true);
            }
        });
        // start task
        downloadTask.execute(link);
    }

    /**
     * An inner, not static, class, so that when a download ends it can reach the fragment's
     * mProgressDialog, startActivity and getActivity.
     */
    class DownloadTask extends DownloadFileFromURL {
        public DownloadTask(Context context) {
            super(context);
        }

        /**
         * A non-null result is taken as the local file path and handed to a viewer app with the
         * guessed MIME type. NEW_TASK lets the viewer start outside this activity's task. If no
         * installed app opens that type, the user is told so.
         */
        @Override
        protected void onPostExecute(String filePath) {
            // Dismissed before the result is checked, so the dialog closes on a null (failed)
            // result as well.
            mProgressDialog.dismiss();

            if (filePath != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(filePath)), fileType);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ViewUtils.createToastDialog(getActivity(), "Нет приложения для открытия файла", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Rows are recycled, so a checkbox's state is always taken from checkedIds when a row is
     * bound, never from the view. The checkbox tag carries the row's presentation to the listener.
     */
    class MaterialsListAdapter extends ArrayAdapter<PresentationInfo> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {


        public MaterialsListAdapter(List<PresentationInfo> objects) {
            super(getActivity(), R.layout.list_item_presentation, objects);
        }

        @Override
        public void onClick(View view) {
            // Toggling the box this way goes through onCheckedChanged, so checkedIds stays in
            // sync.
            CheckBox cbView = (CheckBox) view.findViewById(R.id.note_checkbox);
            if (cbView.isChecked()) {
                cbView.setChecked(false);
            } else {
                cbView.setChecked(true);
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag is the PresentationInfo that getView set before attaching this listener.
            PresentationInfo presentation = (PresentationInfo) buttonView.getTag();
            if (isChecked) {
                // A set, so checking an id twice, or unchecking one that is absent, changes
                // nothing.
                checkedIds.add(presentation.id);
            } else {
                checkedIds.remove(presentation.id);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // A recycled row still shows its previous item; every text, visibility, checkbox,
            // listener and icon below is set again so nothing stale remains.
            if (convertView != null) {
                view = convertView;
            } else {
                view = View.inflate(getContext(), R.layout.list_item_presentation, null);
            }

            final PresentationInfo presentation = getItem(position);
            ((TextView) view.findViewById(R.id.report_date)).setText(Utils.formatDateHumanEn(presentation.report.date));
            ((TextView) view.findViewById(R.id.presentation_title)).setText(presentation.report.title);
            // Without a matched speaker the line is GONE, so it takes no space in the row.
            if (presentation.speaker != null) {
                ((TextView) view.findViewById(R.id.presentation_speaker)).setText(presentation.speaker.getFullName());
                ((TextView) view.findViewById(R.id.presentation_speaker)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) view.findViewById(R.id.presentation_speaker)).setVisibility(View.GONE);
            }
            ((TextView) view.findViewById(R.id.report_title)).setText(presentation.title);

            CheckBox cbView = (CheckBox) view.findViewById(R.id.note_checkbox);
            cbView.setTag(presentation);
            // Detaching the listener before setChecked keeps the binding from reaching
            // onCheckedChanged, so only the user's taps change checkedIds.
            cbView.setOnCheckedChangeListener(null);
            cbView.setChecked(checkedIds.contains(presentation.id));
            cbView.setOnCheckedChangeListener(this);

            // A new listener on each bind captures this position's presentation, so a recycled row
            // downloads its current item's url.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    downloadFile(presentation.url);
                }
            });

            // change icon
            ImageView fileIcon = (ImageView) view.findViewById(R.id.file_icon);
            // The icon comes from the presentation's type string, with unlisted types getting the
            // unknown icon.
            fileIcon.setImageResource(getIconByType(presentation.type));

            return view;
        }
    }


}
