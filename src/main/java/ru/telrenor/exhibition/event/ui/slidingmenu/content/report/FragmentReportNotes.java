/*
 * Lets the user keep one note per report in the local database, edit it in place and share it. The
 * screen switches between a note view and an editor: showForm(true, …) fills the editor from the
 * stored note, and showForm(false, save) saves through saveNote when asked. It then redraws
 * through showNote, which reads the note again and decides which of the blank slate, note text,
 * add button and action buttons are visible. Reads go through DbHelper.getNoteByReportId, and
 * failures fall back to empty text or the report title.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.report;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.model.ReportNote;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.ui.base.BaseFragmentWithHeader;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;

public class FragmentReportNotes extends BaseFragmentWithHeader {
	private ReportInfo mReport;

	public FragmentReportNotes() {
	}
	
	private final static String NOTES_FILE_NAME = "notes";
	private static int mItemName = R.string.report;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_report_notes, null);

		view.findViewById(R.id.edit).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						createOrEditNote();
					}
				});
		
		view.findViewById(R.id.buttonAddNote).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						createOrEditNote();
					}
				});

		view.findViewById(R.id.send).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// mReport is read when the click happens, after it has been set below, so
						// the listener can be attached before the lookup.
						sendNotes(getReportNotes(mReport.id), getReportNotesTitle(mReport.id));
					}
				});
		
		// fill in report data
		int report_id = getArguments().getInt("report_id");
		// Must be set before showNote, which reads mReport.id.
		mReport = EventApplication.getInstance().getEventInfo().findReportById(report_id);
		
	    showNote(view);
	    
		view.findViewById(R.id.note_button_cancel).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						showForm(false, false);
					}
				});
		view.findViewById(R.id.note_button_save).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						showForm(false, true);
					}
				});

		
		return view;

	}

	/**
	 * Returns the stored body, or an empty string when there is no note or the database read
	 * throws; showForm tests this with TextUtils.isEmpty to decide which buttons to show.
	 */
	private String getReportNotes(int id) {
		String s;
		try {
			ReportNote note = DbHelper.getNoteByReportId(getActivity(), id);
			s = (note == null) ? "" : note.body;
		} catch (Exception ex) {
			s = "";
		}
		return s;
	}
	
	/**
	 * Falls back to the report title when no note exists or the read fails, so the editor and the
	 * mail subject then get the report title.
	 */
	private String getReportNotesTitle(int id) {
		String s;
		try {
			ReportNote note = DbHelper.getNoteByReportId(getActivity(), id);
			s = (note == null) ? mReport.title : note.title;
		} catch (Exception ex) {
			s = mReport.title;
		}
		return s;
	}
	
	void sendNotes(String notes, String title) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		// Notes are typed and stored as plain text, so the body is sent as it is.
		sendIntent.putExtra(Intent.EXTRA_TEXT, notes);
		// message/rfc822 narrows the chooser to apps that declare they handle mail messages.
		sendIntent.setType("message/rfc822");
		startActivity(Intent.createChooser(sendIntent, getString(R.string.news_share)));	
	}

	/**
	 * Sends the body to the server for this report; both hooks only show a toast, and an exception
	 * while showing it, such as when the fragment is no longer attached, is logged instead of
	 * thrown.
	 */
	private void sendNotesApi(String notes) {
		ApiService apiService = EventApplication.getInstance().getApiService();

		final Runnable successHook = new Runnable(){
			@Override
			public void run() {
				try {
					ViewUtils.createToastDialog(getActivity(), getString(R.string.notes_sent_successfully), Toast.LENGTH_LONG).show();
				}catch(Exception ex){
					Log.d("EVT/Error", ex.getMessage(),ex);
				}			
			}
		};

		final Runnable failureHook = new Runnable(){
			@Override
			public void run() {
				try {
					ViewUtils.createToastDialog(getActivity(), getString(R.string.failed_send_notes), Toast.LENGTH_LONG).show();
				}catch(Exception ex){
					Log.d("EVT/Error", ex.getMessage(),ex);
				}			
			}
		};

		apiService.sendNotes(mReport.id, notes, successHook, failureHook);
	}
	
	void createOrEditNote() {
		showForm(true, false);
	}
	
	/**
	 * With doShow true the editor opens prefilled from the stored note; with false it closes,
	 * saves first when doSave is true, and then chooses buttons from what is stored afterwards.
	 */
	void showForm(boolean doShow, boolean doSave) {
		if (doShow) {
			getView().findViewById(R.id.notes_blank_slate).setVisibility(View.GONE);
			getView().findViewById(R.id.note_wrapper).setVisibility(View.GONE);
			getView().findViewById(R.id.note_editor_wrapper).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.buttonAddNote).setVisibility(View.GONE);
			((EditText) getView().findViewById(R.id.note_title_editor)).setText(getReportNotesTitle(mReport.id));
			((EditText) getView().findViewById(R.id.note_body)).setText(getReportNotes(mReport.id));
			getView().findViewById(R.id.editor_actions_wrapper).setVisibility(View.GONE);
		} else {
			getView().findViewById(R.id.note_wrapper).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.note_editor_wrapper).setVisibility(View.GONE);
			if (doSave)
				saveNote(((EditText) getView().findViewById(R.id.note_title_editor)).getText().toString(),
						((EditText) getView().findViewById(R.id.note_body)).getText().toString());
			// Checked after the save, so a note saved with an empty body shows the add button;
			// showNote then deletes that empty note.
			if (TextUtils.isEmpty(getReportNotes(mReport.id))) {
				getView().findViewById(R.id.buttonAddNote).setVisibility(View.VISIBLE);
			} else {
				getView().findViewById(R.id.editor_actions_wrapper).setVisibility(View.VISIBLE);
			}
			showNote(getView());
		}		
	}
	
	void saveNote(String title, String body) {
		try {
			// An empty title is replaced by the report title; an existing note for the report is
			// updated by its id, otherwise a new one is created, so this path keeps one note per
			// report. Database errors are ignored.
			if (TextUtils.isEmpty(title))
				title = mReport.title;
			ReportNote note = DbHelper.getNoteByReportId(getActivity(), mReport.id);
			if (note == null) {
				DbHelper.createOwnNote(getActivity(), title, body, mReport.id);
			} else {
				DbHelper.updateOwnNote(getActivity(), note.id, title, body);
			}
		} catch (Exception ex) {
		}
	}
	
	void showNote(View v) {
		try {
			// выводим примечание, если оно есть
			ReportNote note;
			
			note = DbHelper.getNoteByReportId(getActivity(), mReport.id);
			if (note == null) {
					v.findViewById(R.id.note_wrapper).setVisibility(View.GONE);
					v.findViewById(R.id.buttonAddNote).setVisibility(View.VISIBLE);
					v.findViewById(R.id.notes_blank_slate).setVisibility(View.VISIBLE);
					v.findViewById(R.id.editor_actions_wrapper).setVisibility(View.GONE);
			} else if (TextUtils.isEmpty(note.body)) {
				ArrayList<Integer> ids = new ArrayList<Integer>();
				ids.add(note.id);
				DbHelper.deleteNotes(getActivity(), ids);
				v.findViewById(R.id.note_wrapper).setVisibility(View.GONE);
				v.findViewById(R.id.buttonAddNote).setVisibility(View.VISIBLE);
				v.findViewById(R.id.notes_blank_slate).setVisibility(View.VISIBLE);
				v.findViewById(R.id.editor_actions_wrapper).setVisibility(View.GONE);
			} else {
				v.findViewById(R.id.notes_blank_slate).setVisibility(View.GONE);
				v.findViewById(R.id.note_wrapper).setVisibility(View.VISIBLE);
				v.findViewById(R.id.buttonAddNote).setVisibility(View.GONE);
				v.findViewById(R.id.notes_blank_slate).setVisibility(View.GONE);
				v.findViewById(R.id.editor_actions_wrapper).setVisibility(View.VISIBLE);
				((TextView) v.findViewById(R.id.note_title)).setText(note.title);
				((TextView) v.findViewById(R.id.text)).setText(note.body);
				((TextView) v.findViewById(R.id.note_date)).setText(Utils.formatEventDateTime(Utils.parseDateTimeMinute(note.date)));
			}
		} catch (Exception ex) {
			Log.e("EVT/ReportNotes", ex.getMessage(), ex);
		}
	}
}
