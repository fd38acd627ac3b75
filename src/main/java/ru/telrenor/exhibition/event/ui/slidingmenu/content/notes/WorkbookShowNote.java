/*
 * Displays one saved note, chosen by the note_id argument, with its date, title and body. It
 * offers two actions: sharing the note through the system send chooser, and opening it in
 * WorkbookEditNote for editing. onCreateView loads the note from DbHelper and wires both buttons.
 * The click handlers and doSendNote read the mNote field that onCreateView sets, so they only act
 * on a note that was found there. The header title comes from the optional header argument and
 * falls back to the generic note header.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.notes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.model.ReportNote;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;

public class WorkbookShowNote extends BaseItemFragment {
    
    /**
     * Argument keys. NOTE_ID and HEADER are also written into the edit fragment's arguments, so
     * both screens share the same key names.
     */
    private static final String HEADER = "header"; 
    private static final String REPORT_ID = "report_id";
    private static final String NOTE_ID = "note_id";
    
	private static int mItemName = R.string.show_note;
    
    /**
     * Set in onCreateView and read later by the button handlers and doSendNote.
     */
    ReportNote mNote;
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View out = inflater.inflate(R.layout.fragment_workbook_note, container, false);
    	Bundle args = getArguments();
    	
    	// Cleared on every view creation. With a note_id of 0 the note stays null, so the layout
    	// is returned unfilled and neither button gets a listener.
    	mNote = null;
    	int report_id = args.getInt(REPORT_ID);
    	int note_id = args.getInt(NOTE_ID);
    	
    	if (note_id != 0) {
    		mNote = DbHelper.getNote(getActivity(), note_id);
    		// A loaded note's own report id overrides the report_id argument.
    		report_id = mNote.report_id;
    	}
    	
    	if (mNote != null) {
    		// The note is always shown without the linked report details
    		report_id = 0;
    		TextView view = (TextView)out.findViewById(R.id.note_date);
    		view.setText(Utils.formatEventDateTime(Utils.parseDateTimeMinute(mNote.date)));
    		
    		if (report_id != 0) {
    			ReportInfo report = getEventInfo().findReportById(report_id);
    			view = (TextView)out.findViewById(R.id.report_list_header_date);
    			view.setText(report.getFullDate());
    			
    			view = (TextView)out.findViewById(R.id.note_report_title);
    			view.setText(report.title);
    			
    			out.findViewById(R.id.note_title).setVisibility(View.GONE);
    		} else {
    			// Hides the report header date and the report details block, and makes sure the
    			// note's own date row is shown instead.
    			out.findViewById(R.id.report_list_header_date).setVisibility(View.GONE);
    			out.findViewById(R.id.note_report_details).setVisibility(View.GONE);
    			out.findViewById(R.id.note_date).setVisibility(View.VISIBLE);
    		}
    		
    		String title = mNote.title;
    		// Title fallback: a note with an empty title that is linked to a report the event info
    		// still knows shows that report's title. Otherwise the stored title, possibly empty,
    		// is shown.
    		ReportInfo linkedReport = getEventInfo().findReportById(mNote.report_id);
    		if (TextUtils.isEmpty(title) && linkedReport != null) title = linkedReport.title;
    		view = (TextView)out.findViewById(R.id.note_title);
    		view.setText(title);
    		
    		view = (TextView)out.findViewById(R.id.note_body);
    		view.setText(mNote.body);
    		
    		out.findViewById(R.id.note_button_email).setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				doSendNote();
    			}
    		});
    		out.findViewById(R.id.note_button_edit).setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				// The edit screen always gets the note id. It gets the edit-event header only
    				// when the note is tied to a report, so an unlinked note edits under
    				// WorkbookEditNote's own default header.
    				WorkbookEditNote item = new WorkbookEditNote();
					Bundle args = new Bundle();
					args.putInt(NOTE_ID, mNote.id);
					if (mNote.report_id != 0) {
						args.putString(HEADER, getString(R.string.edit_event_note));
					}
					item.setArguments(args);
					((SlidingMenuActivity) getActivity()).putContentOnTop(item);
    			}
    		});
    		
    	}
    	
		return out;
	}
    
    /**
     * Sends only this note's id through postOwnNotes as a one-element list. It then shows a long
     * toast and replaces the content with the notes list, without checking the outcome of the API
     * call first.
     */
    void doEmailNote() {
    	List<Integer> single = new ArrayList<Integer>();
    	single.add(mNote.id);
    	ApiService api = ((SlidingMenuActivity) getActivity()).getApiService();
		api.postOwnNotes(single);
		ViewUtils.createToastDialog(getActivity(), getString(R.string.notes_were_sent), Toast.LENGTH_LONG).show();
		((SlidingMenuActivity) getActivity()).replaceContentOnTop(new NotesFragment());
		
    }
    
    
	@Override
	public String getHeaderTitle(Activity activity) {
		// Bundle.getString with a default returns the generic note header whenever the header key
		// is absent, as it is for notes opened without one.
		return getArguments().getString(HEADER, activity.getString(R.string.note_header));
	}
	
	void doSendNote() {
		// Builds an ACTION_SEND intent with the note title as subject. The message/rfc822 type
		// limits the chooser to apps that handle email-style messages.
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, mNote.title);
		// The body is stored as the plain text typed in the editor, so it is sent as it is.
		sendIntent.putExtra(Intent.EXTRA_TEXT, mNote.body);
		sendIntent.setType("message/rfc822");
		startActivity(Intent.createChooser(sendIntent, getString(R.string.news_share)));
	}
}
