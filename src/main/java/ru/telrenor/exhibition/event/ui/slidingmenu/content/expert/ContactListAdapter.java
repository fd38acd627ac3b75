/*
 * Backs the experts list with a filterable, name-sorted adapter over contacts. The full list is
 * kept in originalList and the shown subset in mList; applyFilters derives the subset from the
 * lowercase search text and the workgroup, company, city and role sets, and the shared Filter
 * publishes it sorted. Each setter or reset reruns the filter through filterUpdated, and
 * storeState and restoreState save and reload the sets. Roles used for filtering come from
 * setupRoles, which must be rebuilt whenever the contact list changes.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.expert;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.model.ProgramInfo;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.model.UserRole;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.mea.medlab2018.R;

class ContactListAdapter extends ArrayAdapter<ContactInfo> implements Filterable {

	/**
	 * The full sorted contact list every filter pass starts from; only setContacts replaces it.
	 */
	List<ContactInfo> originalList;
	/**
	 * The contacts currently shown; getView and getCount read this, not the ArrayAdapter's own
	 * list.
	 */
	List<ContactInfo> mList;

	/**
	 * Each set restricts results only when non-empty; the sets combine with AND, and within
	 * workgroups any one match is enough.
	 */
	Set<String> mWorkgroups = new HashSet<String>();
	Set<String> mCities = new HashSet<String>();
	Set<String> mRoles = new HashSet<String>();
	Set<String> mCompanies = new HashSet<String>();
	/**
	 * Lowercased search text from the last filter run; never null, since it starts empty and is
	 * set from constraint.toString().
	 */
	String text = "";
	private String mHighlightText = "";
	Locale locale = new Locale("en", "US");
	/**
	 * Locale fixed to US English so name ordering does not depend on the device locale.
	 */
	Collator collator = Collator.getInstance(locale);
	private ExpertsListFragment expertsListFragment;

	ImageLoader imgLoader;
	/**
	 * Maps contact id to role; setupRoles rebuilds it from the event program and originalList.
	 */
	HashMap<Integer, UserRole> realRoles;
	/**
	 * One filter serves every search, so its single worker runs the searches in turn and the
	 * latest one is published last.
	 */
	private Filter mFilter;

	public ContactListAdapter(ExpertsListFragment expertsListFragment,
			List<ContactInfo> contacts) {
		super(expertsListFragment.getActivity(), R.layout.list_item_expert, contacts);

		this.expertsListFragment = expertsListFragment;
		// Sorts the caller's list in place; mList and originalList then share that list until the
		// first filter result replaces mList.
		sort(contacts);
		mList = contacts;
		originalList = contacts;
		setupRoles();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

			View view;
			// Recycled rows are reused, so every field below is reset on each call.
			if (convertView != null) {
				view = convertView;
			} else {
				view = View.inflate(getContext(), R.layout.list_item_expert, null);
			}
			ContactInfo contact = mList.get(position);

			Spannable fullName = new SpannableString(contact.getFullName());
			if (!TextUtils.isEmpty(mHighlightText)) {
				// The match is found in the lowercased name; for example, "Anna Ivanova" with
				// highlight "iva" gives i = 5 and red text over positions 5 to 8.
				int i = contact.getFullName().toLowerCase().indexOf(mHighlightText);
				if (i != -1) {
					int color = view.getResources().getColor(R.color.specific_red);
					fullName.setSpan(new ForegroundColorSpan(color), i, i + mHighlightText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			((TextView) view.findViewById(R.id.fullName)).setText(fullName);
			ImageView image = ((ImageView)view.findViewById(R.id.photo));
			image.setImageResource(R.drawable.ic_profile_no_photo);
			// Clearing the tag before any load keeps a recycled row from holding the previous
			// contact's photo URL.
			image.setTag(null);
			Log.d("SBE/CompanyLogo", "C:" + fullName + ":" + contact.photo_url);
			// Only URLs starting with http are loaded; imgLoader must be set through setImgLoader
			// before such a row is drawn.
			if (contact.photo_url != null && contact.photo_url.startsWith("http")) {
				image.setTag(contact.photo_url);
				imgLoader.DisplayImage(contact.photo_url, R.drawable.ic_profile_no_photo, image);
			}
			view.setTag(contact.id);
			((TextView) view.findViewById(R.id.speaker_job)).setText(contact.job_title);
			((TextView) view.findViewById(R.id.speaker_company)).setText(contact.company_name);
			return view;
	}

	public void setImgLoader(ImageLoader imgLoader) {
		this.imgLoader = imgLoader;
	}

	@Override
	public Filter getFilter() {
		// The filter is created once and reused.
		if (mFilter != null) {
			return mFilter;
		}
		Filter filter = new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Runs on the Filter's worker thread and writes text and mHighlightText there
				// before applyFilters reads the sets.
				text = constraint.toString().toLowerCase();
				mHighlightText = text;
				List<ContactInfo> list = applyFilters();
				FilterResults results = new FilterResults();
				results.values = list;
				results.count = list.size();
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {

				// Sorted and swapped in as mList on the UI thread, then the list view redraws.
				sort((List<ContactInfo>) results.values);
				mList = (List<ContactInfo>) results.values;

				notifyDataSetChanged();

			}
		};

		mFilter = filter;
		return filter;
	}

	private void sort(List<ContactInfo> list) {
		// SECONDARY strength ignores case but not accents, so "anna" and "Anna" compare equal
		// while "Anna" and "Änna" do not.
		collator.setStrength(Collator.SECONDARY);
		Collections.sort(list, new Comparator<ContactInfo>() {
			@Override
			public int compare(ContactInfo lhs, ContactInfo rhs) {
				return collator.compare(lhs.getFullName(), rhs.getFullName());
			}
		});
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	/**
	 * Keeps originalList order. For example, with text "ann", workgroups {A} and no cities, "Anna"
	 * in workgroups [B, A] passes, "Anne" in [B] fails, and the city check is skipped.
	 */
	List<ContactInfo> applyFilters() {
		List<ContactInfo> filtered = new ArrayList<ContactInfo>();

		for (int i = 0; i < originalList.size(); i++) {
			ContactInfo contact = originalList.get(i);
			boolean acceptable = true;
			if (!TextUtils.isEmpty(text)) {
				if (!contact.getFullName().toLowerCase().contains(text)) {
					acceptable = false;
				}
			}
			if (!mWorkgroups.isEmpty() && acceptable) {
				boolean hasWg = false;
				for (String wg : contact.workgroups) {
					if (mWorkgroups.contains(wg)) {
						hasWg = true;
						break;
					}
				}
				if (!hasWg) {
					acceptable = false;
				}
			}
			if (!mCompanies.isEmpty() && acceptable) {
				if (!mCompanies.contains(contact.company_name)) {
					acceptable = false;
				}
			}
			if (!mCities.isEmpty() && acceptable) {
				if (!mCities.contains(contact.company_city)) {
					acceptable = false;
				}
			}
			if (!mRoles.isEmpty() && acceptable) {
				if (!mRoles.contains(getRealRole(contact))) {
					acceptable = false;
				}
			}
			if (acceptable) {
				filtered.add(contact);
			}
		}
		return filtered;
	}

	public void setWorkgroups(List<String> values) {
		// Values are added to the existing set rather than replacing it; only resetFilters or
		// restoreState clear it.
		mWorkgroups.addAll(values);
		filterUpdated();
	}

	public void setCities(List<String> values) {
		mCities.addAll(values);
		filterUpdated();
	}

	public void setCompanies(List<String> values) {
		mCompanies.addAll(values);
		filterUpdated();
	}

	public void setRoles(List<String> values) {
		mRoles.addAll(values);
		filterUpdated();
	}

	public void resetFilters() {
		mCities.clear();
		mWorkgroups.clear();
		mRoles.clear();
		mCompanies.clear();
		filterUpdated();
	}

	void filterUpdated() {
		// Filtering is asynchronous, so the immediate notifyDataSetChanged redraws the old mList
		// with the current highlight, and the new subset arrives later through publishResults.
		mHighlightText = text;
		getFilter().filter(text);
		notifyDataSetChanged();
	}

	public void setContacts(List<ContactInfo> newContacts) {
		// Roles are rebuilt for the new list before filtering, since applyFilters reads them
		// through getRealRole.
		sort(newContacts);
		originalList = newContacts;
		setupRoles();
		filterUpdated();
	}

	public void storeState(Bundle state) {
		state.putString("search", mHighlightText);
		state.putStringArray("wg", mWorkgroups.toArray(new String[0]));
		state.putStringArray("cities", mCities.toArray(new String[0]));
		state.putStringArray("companies", mCompanies.toArray(new String[0]));
		state.putStringArray("roles", mRoles.toArray(new String[0]));
	}

	public void restoreState(Bundle state) {
		// The saved search is neither applied nor highlighted: filterUpdated copies the live
		// `text` back over it. The screen's search field, not this state, holds the search, and
		// the screen applies the field's text again on each resume.
		mHighlightText = state.getString("search");
		restoreArray(mWorkgroups, "wg", state);
		restoreArray(mCities, "cities", state);
		restoreArray(mCompanies, "companies", state);
		restoreArray(mRoles, "roles", state);
		filterUpdated();
	}

	void restoreArray(Set<String> target, String name, Bundle state) {
		// Cleared first, so a key missing from the bundle leaves the set empty, which means no
		// restriction.
		target.clear();
		String[] value = state.getStringArray(name);
		if (value == null) {
			return;
		}
		for (String item: value) {
			target.add(item);
		}
	}

	String getRealRole(ContactInfo contact) {
		// Any contact without an entry counts as a participant.
		UserRole role = realRoles.get(contact.id);
		return role == null ? UserRole.PARTICIPANT.toString(): role.toString();
	}

	// Speakers of any scheduled report count as speakers; other non-speaker contacts become participants.
	void setupRoles() {
		realRoles = new HashMap<Integer, UserRole>();
		for (ProgramInfo prog: EventApplication.getInstance().getEventInfo().programs) {
			for (ReportInfo report: prog.schedule) {
				for (ContactInfo speaker: report.speaker_info) {
					// A speaker id that repeats keeps its first entry.
					if (realRoles.get(speaker.id) == null) {
						realRoles.put(speaker.id, UserRole.SPEAKER);
					}
				}
			}
		}
		for (ContactInfo c: originalList) {
			// Contacts whose own role is speaker are left unmapped here.
			if (realRoles.get(c.id) == null && !UserRole.SPEAKER.equals(c.role)) {
				realRoles.put(c.id, UserRole.PARTICIPANT);
			}
		}
	}
}
