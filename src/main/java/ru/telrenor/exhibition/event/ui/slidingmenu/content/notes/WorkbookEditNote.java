/*
 * Edits a note and saves it to the local database; the note is either an existing one or a new one
 * that may belong to a report. onCreateView resolves which note to show from the note_id and
 * report_id arguments and stores it in mNote. The save button passes the edited fields to
 * onDetailsNoteSaving, which creates or updates the row and then goes back. The header comes from
 * the header argument, with the edit-note string as the default.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.notes;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.model.ReportNote;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;

public class WorkbookEditNote extends BaseItemFragment {

	static final private String NOTE_ID = "note_id";
	static final private String REPORT_ID = "report_id";
	static final private String HEADER = "header";

	private static int mItemName = R.string.edit_note;

	ReportNote mNote;

	public WorkbookEditNote() {
		// do nothing
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		final View out = inflater.inflate(R.layout.fragment_workbook_edit_note, container, false);
		Bundle args = getArguments();


		mNote = null;

		ReportInfo report = null;
		// Bundle.getInt returns 0 for a missing key, so a caller that passes only note_id gets
		// report id 0.
		int report_id = args.getInt(REPORT_ID);
		final int note_id = args.getInt(NOTE_ID);

		// An existing note's own report id overrides the argument.
		if (note_id != 0) {
			mNote = DbHelper.getNote(getActivity(), note_id);
			report_id = mNote.report_id;
		}

		out.findViewById(R.id.report_list_header_date).setVisibility(View.GONE);
		out.findViewById(R.id.note_report_details).setVisibility(View.GONE);

		if (report_id != 0)
			report = getEventInfo().findReportById(report_id);

		// When a report is given but no note id, an existing note for that report is reused rather
		// than a second one being created.
		if (mNote == null && report != null) {
			mNote = DbHelper.getNoteByReportId(getActivity(), report_id);
		}

		// If there is still no note, an unsaved one with id 0 is started, titled after its report
		// when one is found and empty otherwise.
		if (mNote == null) {
			mNote = new ReportNote();
			mNote.id = 0;
			mNote.report_id = args.getInt(REPORT_ID);
			report = getEventInfo().findReportById(mNote.report_id);
			if (report == null) {
				mNote.title = "";
				out.findViewById(R.id.note_report_details).setVisibility(View.GONE);
			} else {
				mNote.title = report.title;
			}
		}

		((EditText) out.findViewById(R.id.note_title)).setText(mNote.title);
		((EditText) out.findViewById(R.id.note_body)).setText(mNote.body);

		setItalicHint(out, R.id.note_title);
		setItalicHint(out, R.id.note_body);

		out.findViewById(R.id.note_button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goBack();
			}
		});

		out.findViewById(R.id.note_button_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onDetailsNoteSaving(
						mNote.id, mNote.report_id,
						((EditText) out.findViewById(R.id.note_title)).getText().toString(),
						((EditText) out.findViewById(R.id.note_body)).getText().toString()
				);
			}
		});


		return out;
	}

	public void onDetailsNoteSaving(int note_id, int report_id, String title, String body) {
		// An empty body blocks saving and shows a toast asking for note text; nothing is written.
		if (TextUtils.isEmpty(body)) {
			ViewUtils.createToastDialog(getActivity(), "Пожалуйста, добавьте текст заметки", Toast.LENGTH_LONG).show();
		} else {
			ReportInfo report = getEventInfo().findReportById(mNote.report_id);
			// An empty title falls back to the report title, matching how the notes list shows
			// such notes.
			if (TextUtils.isEmpty(title) && report != null) {
				title = report.title;
			}
			// Id 0 marks a note that is not yet in the database.
			if (note_id == 0) {
				DbHelper.createOwnNote(getActivity(), title, body, report_id);
			} else {
				DbHelper.updateOwnNote(getActivity(), note_id, title, body);
			}
			goBack();
		}
	}

	void goBack() {
		((SlidingMenuActivity) getActivity()).onBackPressed();
	}

	@Override
	public String getHeaderTitle(Activity activity) {
		// The header argument is used when present, for example the new-note header from
		// NotesFragment; otherwise the edit-note string is used.
		return getArguments().getString(HEADER, activity.getString(R.string.edit_note));
	}

	void setItalicHint(View out, int id) {
		EditText edit = ((EditText) out.findViewById(id));
		// The hint turns grey and italic: the existing hint text is wrapped in <i> tags and parsed
		// as HTML.
		edit.setHintTextColor(Color.rgb(105, 105, 105));
		edit.setHint(Html.fromHtml("<i>" + edit.getHint() + "</i>"));
	}

}
