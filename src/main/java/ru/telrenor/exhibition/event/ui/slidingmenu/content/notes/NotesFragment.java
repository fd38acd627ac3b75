/*
 * Lists the user's own notes from the local database, with buttons to create, open and delete
 * them. setupList builds one of two views: a blank slate with a create button when there are no
 * notes, or a list with create and delete buttons. It also resets the set of checked note ids, so
 * running it again after a deletion reloads the rows and clears the ticks. Each row's checkbox
 * adds or removes its note id in mCheckedNotes, which deleteNotes reads. Opening a note is routed
 * by id: id 0 goes to the edit screen for a new note, and any other id goes to the show screen.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.notes;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.model.ReportNote;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.exhibition.event.widget.TypefaceGetter;
import ru.telrenor.mea.medlab2018.R;

public class NotesFragment extends BaseItemFragment {

	private static int mItemName = R.string.item_notes;

	private static int mItemIcon = R.drawable.ic_menu_notes;
	private static int mItemIconSmall = R.drawable.ic_menu_notes_small;

	NotesListAdapter mListAdapter;
	/**
	 * Ids of notes whose row checkbox is ticked; each setupList call recreates it empty.
	 */
	HashSet<Integer> mCheckedNotes;

	public static boolean isVisibleForUser() {
		return getEventInfo().contentVisibility.getNotes();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View out = inflater.inflate(R.layout.slidingmenu_notes, null);
		setupList(out);
		return out;
	}

	void setupList(View out) {
		List<ReportNote> notesList = DbHelper.getOwnNotes(getActivity());

		// An empty list hides both the list and the action buttons, and only the blank-slate
		// create button is wired.
		if (notesList.size() == 0) {
			out.findViewById(R.id.notes_blank_slate).setVisibility(View.VISIBLE);
			out.findViewById(R.id.notes_list).setVisibility(View.GONE);
			out.findViewById(R.id.action_buttons).setVisibility(View.GONE);
			out.findViewById(R.id.create_new_note).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Note id 0 together with report id 0 means a new note with no report
					// attached.
					onNotesDetailsRequested(0, 0);
				}
			});
		} else {
			out.findViewById(R.id.notes_blank_slate).setVisibility(View.GONE);
			out.findViewById(R.id.notes_list).setVisibility(View.VISIBLE);
			out.findViewById(R.id.action_buttons).setVisibility(View.VISIBLE);
			ListView list = (ListView) out.findViewById(R.id.notes_list);
			mListAdapter = new NotesListAdapter(notesList);
			list.setAdapter(mListAdapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ReportNote note = mListAdapter.getItem(position);
					onNotesDetailsRequested(note.id, note.report_id);
				}
			});

			out.findViewById(R.id.note_button_create).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NotesFragment.this.onNotesDetailsRequested(0, 0);
				}
			});
			out.findViewById(R.id.note_button_delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NotesFragment.this.deleteNotes();
				}
			});

		}
		// This runs after both branches, so the selection is cleared whenever the list is rebuilt.
		mCheckedNotes = new HashSet<Integer>();
	}

	public void onNotesDetailsRequested(int note_id, int report_id) {
		// A note id of 0 always opens the editor; the report id is ignored in this branch.
		if (note_id == 0) {
			final Fragment editNoteFragment = new WorkbookEditNote();
			final Bundle params = new Bundle();
			params.putInt("note_id", note_id);
			editNoteFragment.setArguments(params);
			params.putString("header", getString(R.string.new_note_header));
			((SlidingMenuActivity) getActivity()).putContentOnTop(editNoteFragment);
		} else {
			final Fragment showNoteFragment = new WorkbookShowNote();
			final Bundle params = new Bundle();
			params.putInt("note_id", note_id);
			// notes attached to a report get the "edit note" header
			if (report_id != 0) params.putString("header", getString(R.string.edit_note));
			showNoteFragment.setArguments(params);
			((SlidingMenuActivity) getActivity()).putContentOnTop(showNoteFragment);
		}

	}


	public void deleteNotes() {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		// The set is copied into a list for DbHelper.deleteNotes.
		for (Integer noteId : mCheckedNotes) {
			ids.add(noteId);
		}
		if (ids.size() > 0) {
			DbHelper.deleteNotes(getActivity(), ids);
			// The rebuild reloads from the database, switches to the blank slate if every note was
			// deleted, and empties the checked set.
			setupList(getView());
			ViewUtils.createToastDialog(getActivity(), getString(R.string.selected_notes_were_deleted), Toast.LENGTH_LONG).show();
		}
	}


	@Override
	public boolean hasContextMenu() {
		return false;
	}

	@Override
	public MenuRecord[] getContextItems() {
		return new MenuRecord[]{
				new MenuRecord(R.string.delete_note, R.drawable.ic_trash),
				new MenuRecord(R.string.create_note, R.drawable.ic_new_note),
		};
	}

	@Override
	public void handleContextMenuClick(int titleId) {
		Log.d("SBE/handleContextMenu",
			  "TAG:" + titleId + ":2131230843");
		switch (titleId) {
			case R.string.delete_note:
				// The delete screen opens only when the database holds at least one note.
				if (DbHelper.countNotes(getActivity()) != 0)
					((SlidingMenuActivity) getActivity()).putContentOnTop(new NotesDeleteFragment());
				break;
			case R.string.create_note:
				onNotesDetailsRequested(0, 0);
				break;
		}
	}


	/**
	 * Each row shows a title, a checkbox and a date, and the adapter listens to every row's
	 * checkbox.
	 */
	class NotesListAdapter extends ArrayAdapter<ReportNote> implements CompoundButton.OnCheckedChangeListener {
		public NotesListAdapter(List<ReportNote> notes) {
			super(NotesFragment.this.getActivity(), R.layout.list_item_note, notes);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = (convertView != null) ? convertView
					: View.inflate(getContext(), R.layout.list_item_note, null);
			ReportNote note = getItem(position);

			TextView titleView = (TextView) view.findViewById(R.id.note_title);
			final CheckBox iconView = (CheckBox) view.findViewById(R.id.note_icon);
			TextView dateView = (TextView) view.findViewById(R.id.note_date);

			String title = note.title;
			ReportInfo report = getEventInfo().findReportById(note.report_id);
			// A note with an empty title shows the title of its report, when that report is found.
			if (TextUtils.isEmpty(title) && report != null) {
				title = report.title;
			}
			titleView.setText(title);

			// The tag is set before setChecked. If a recycled row still has this listener, the
			// callback fired by setChecked then updates the set for the current note with the
			// state already stored there.
			iconView.setTag(note);
			iconView.setChecked(mCheckedNotes.contains(note.id));
			// On a freshly inflated row the listener is attached after setChecked, so the initial
			// state is not fed back into the set.
			iconView.setOnCheckedChangeListener(this);

			titleView.setTypeface(TypefaceGetter.getTypeface(getActivity(), TypefaceGetter.REGULAR));

			dateView.setText( Utils.formatEventDateTime(Utils.parseDateTimeMinute(note.date)) );

			return view;
		}


		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				// The set ignores duplicate adds and missing removes, so repeated callbacks for
				// the same state change nothing.
				mCheckedNotes.add(((ReportNote) buttonView.getTag()).id);
			} else {
				mCheckedNotes.remove(((ReportNote) buttonView.getTag()).id);
			}
		}
	}


}
