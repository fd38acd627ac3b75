/*
 * Lets the user tick some of their own notes and delete them from the local database. The notes
 * are read once from DbHelper.getOwnNotes when the view is built. The adapter records ticks in a
 * SparseBooleanArray keyed by note id, and the delete button reads that array to collect the ids
 * to remove. Both buttons end by replacing this screen with NotesFragment, which reloads the notes
 * from the database.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.notes;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.telrenor.exhibition.event.model.ReportNote;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.exhibition.event.widget.TypefaceGetter;
import ru.telrenor.mea.medlab2018.R;

public class NotesDeleteFragment extends BaseItemFragment {

	private static int mItemName = R.string.delete_note;

	private static int mItemIcon = R.drawable.ic_menu_notes;
	private static int mItemIconSmall = R.drawable.ic_menu_notes_small;

	NotesDeleteListAdapter mListAdapter;

	public static boolean isVisibleForUser() {
		return getEventInfo().contentVisibility.getNotes();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View out = inflater.inflate(R.layout.slidingmenu_notes_delete, null);
		List<ReportNote> notesList = DbHelper.getOwnNotes(getActivity());
		ListView list = (ListView) out.findViewById(R.id.notes_list);
		mListAdapter = new NotesDeleteListAdapter(notesList);
		list.setAdapter(mListAdapter);

		// Cancel leaves the screen without touching the database.
		out.findViewById(R.id.cancelDeleteNotes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SlidingMenuActivity) getActivity()).replaceContentOnTop(new NotesFragment());
			}
		});

		out.findViewById(R.id.deleteNotes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ArrayList<Integer> ids = new ArrayList<Integer>();
				// Unticking deletes the key, so the array holds only ticked ids; the value test
				// keeps only true entries either way.
				int count = mListAdapter.booleanArray.size();
				for (int i = 0; i < count; i++) {
					int id = mListAdapter.booleanArray.keyAt(i);
					boolean val = mListAdapter.booleanArray.valueAt(i);
					if (val) {
						ids.add(id);
					}
				}

				// With nothing ticked, no delete and no toast happen, but the screen still returns
				// to the notes list.
				if (ids.size() > 0) {
					DbHelper.deleteNotes(getActivity(), ids);
					ViewUtils.createToastDialog(getActivity(), getString(R.string.selected_notes_were_deleted), Toast.LENGTH_LONG).show();
				}

				((SlidingMenuActivity) getActivity()).replaceContentOnTop(new NotesFragment());

			}
		});

		return out;
	}


	/**
	 * The adapter is also each row's click listener, so a tap anywhere on a row toggles that row's
	 * box.
	 */
	class NotesDeleteListAdapter extends ArrayAdapter<ReportNote> implements View.OnClickListener {
		/**
		 * Maps note id to true for ticked notes only; an absent id reads as false in getView.
		 */
		SparseBooleanArray booleanArray = new SparseBooleanArray();

		public NotesDeleteListAdapter(List<ReportNote> notes) {
			super(NotesDeleteFragment.this.getActivity(), R.layout.list_item_note_delete, notes);
		}

		public void onClick(View view) {
			final CheckBox cbView = (CheckBox) view.findViewById(R.id.note_checkbox);
			// The tag holds the note id that getView set, unboxed from Integer.
			int id = (int) cbView.getTag();
			// The box state is read before it is flipped: a ticked box is cleared and its id
			// removed, while an unticked box is ticked and its id stored.
			if (cbView.isChecked()) {
				booleanArray.delete(id);
				cbView.setChecked(false);
			} else {
				booleanArray.put(id, true);
				cbView.setChecked(true);
			}
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = (convertView != null) ? convertView
					: View.inflate(getContext(), R.layout.list_item_note_delete, null);
			ReportNote note = getItem(position);
			TextView titleView = (TextView) view.findViewById(R.id.note_title);
			final CheckBox cbView = (CheckBox) view.findViewById(R.id.note_checkbox);

			// The tag and the tick are reset on each bind, because recycled rows would otherwise
			// keep the previous note's id and tick.
			cbView.setTag(note.id);
			cbView.setChecked(booleanArray.get(note.id));
			view.setOnClickListener(this);

			TextView dateView = (TextView) view.findViewById(R.id.note_date);
			titleView.setText(note.title);
			// A note with report_id 0 is standalone. Notes tied to a report get the MEDIUM typeface
			// instead of REGULAR.
			if (note.report_id == 0) {
				titleView.setTypeface(TypefaceGetter.getTypeface(getActivity(), TypefaceGetter.REGULAR));
			} else {
				titleView.setTypeface(TypefaceGetter.getTypeface(getActivity(), TypefaceGetter.MEDIUM));
			}
			// note.date is parsed at minute precision and then formatted for display.
			dateView.setText(Utils.formatEventDateTime(Utils.parseDateTimeMinute(note.date)));

			return view;
		}

	}


}
