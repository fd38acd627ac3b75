/*
 * Shows the conference program for one day at a time, stepping between days that have entries with
 * the arrow buttons, and optionally narrowing the list by category. The day is kept in
 * ProgramListAdapter, and every change re-runs the adapter's filter with that day formatted by
 * Utils.formatDate. The "program_type" argument picks the tab; the personal tab hides the top bar
 * that holds the date controls. While resumed, the fragment is registered as the schedule update
 * notifier of programsCurrent, and it unregisters in onStop. A swipe refresh, an update notice and
 * an applied category choice all end in onDataUpdated, which rebuilds the adapter and re-filters
 * on the UI thread.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.program;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.CategoryInfo;
import ru.telrenor.exhibition.event.model.ConferenceInfo;
import ru.telrenor.exhibition.event.model.ViewableLists;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.mea.medlab2018.R;

/**
 * Needs getArguments() with an int "program_type", which ProgramTabFragment.addTab supplies.
 */
public class ProgramFragment extends Fragment implements ViewableLists.ScheduleUpdateNotifier { 

    /**
     * Root view inflated in onCreateView; onResume and initPrevAndNextButtons look up child views
     * through it, so it must be set first.
     */
    private View mParentView;
    /**
     * Created in onCreateView, so onResume, onPause and the dialog assume onCreateView has already
     * run.
     */
    private ProgramListAdapter mAdapter;
    private TextView mTextViewDate;
    SwipeRefreshLayout mySwipeRefreshLayout;
    private final String DATE = "date";
    private boolean mIsFavourite;

    public ProgramFragment() { }

    @Override
    public void onResume() {
        super.onResume();
        ConferenceInfo conf = EventApplication.getInstance().getEventInfo();
        conf.programsCurrent.setScheduleUpdateNotifier(this);
        // NEAREST moves the adapter's current day to the closest day it offers, so each resume
        // lands on a valid day before the list is bound.
        applyFilter(ProgramListAdapter.Direction.NEAREST);
//      обновим адаптер
        ListView listView = (ListView) mParentView.findViewById(R.id.listViewProgram);
        // Re-binding the adapter on every resume makes the ListView show the list that applyFilter
        // just filtered.
        listView.setAdapter(mAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParentView = inflater.inflate(R.layout.fragment_program, null);
        mTextViewDate = (TextView) mParentView.findViewById(R.id.textViewDate);
        // The int is an ordinal of ProgramTabFragment.TABS: 0 gives programs_all and 1 gives
        // programs_my; any other value throws ArrayIndexOutOfBoundsException at the next line.
        int typeValue = getArguments().getInt("program_type");
        ProgramTabFragment.TABS tab = ProgramTabFragment.TABS.values()[typeValue];
        if(tab == ProgramTabFragment.TABS.programs_my) {
            mIsFavourite = true;
            mParentView.findViewById(R.id.linearLayoutTop).setVisibility(View.GONE);
        } else {
            mIsFavourite = false;
            mParentView.findViewById(R.id.linearLayoutTop).setVisibility(View.VISIBLE);
        }
        mAdapter = new ProgramListAdapter(this,tab);

        mySwipeRefreshLayout = (SwipeRefreshLayout) mParentView.findViewById(R.id.swiperefresh);
        mySwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The update callback may run on any thread; onDataUpdated moves the work onto the
                // UI thread itself.
                EventApplication.getInstance().getApiService().getUpdateForPrograms(new Runnable() {
                    @Override
                    public void run() {
                        onDataUpdated();
                    }
                });
            }
        });

        initPrevAndNextButtons();

        return mParentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Copies the adapter's current day into its date field when the fragment pauses.
        mAdapter.date = mAdapter.getCurrentDate();
    }

    @Override
    public void onStop() {
        super.onStop();
        ConferenceInfo conf = EventApplication.getInstance().getEventInfo();
        // Guards against the event info being absent when the fragment stops, so unregistering
        // cannot fail on a null.
        if (conf!=null) {
            conf.programsCurrent.setScheduleUpdateNotifier(null);
        }
    }

    /**
     * Shared step for resume and both arrow buttons: moves the adapter to the nearest day in the
     * given direction, shows that day in human-readable English in the header, then filters the
     * list to the day's formatted string.
     */
    private void applyFilter(ProgramListAdapter.Direction direction) {
        Date newDate = mAdapter.getNearestDate(mAdapter.getCurrentDate(), direction);

        mAdapter.setCurrentDate(newDate);

        String date = Utils.formatDate(newDate);
        String dateHumanEn = Utils.formatDateHumanEn(newDate);
        mTextViewDate.setText(dateHumanEn);
        // Invalidating first stops the list from drawing stale rows while the asynchronous filter
        // is still running.
        mAdapter.notifyDataSetInvalidated();
        mAdapter.getFilter().filter(date);
        mAdapter.notifyDataSetChanged();
    }

    private void initPrevAndNextButtons() {
        ImageView imageButtonLeft = (ImageView) mParentView.findViewById(R.id.imageButtonLeft);
        ImageView imageButtonRight = (ImageView) mParentView.findViewById(R.id.imageButtonRight);
        imageButtonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyFilter(ProgramListAdapter.Direction.NEAREST_PREVIOUS);
            }
        });

        imageButtonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyFilter(ProgramListAdapter.Direction.NEAREST_NEXT);
            }
        });

    }

    /**
     * Called as the schedule notifier, after a swipe refresh, and after the category dialog
     * applies a choice.
     */
    @Override
    public void onDataUpdated() {
        // getActivity() is null once the fragment is detached; a refresh response that arrives
        // after that has no list to update.
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Lets the adapter reload its data before the list is notified and re-filtered.
                mAdapter.onDataUpdated();
                mAdapter.notifyDataSetChanged();

                // Re-applies the current day's filter so reloaded data stays limited to the day on
                // screen.
                mAdapter.getFilter().filter(Utils.formatDate(mAdapter.getCurrentDate()));

                // Ends the swipe spinner; when no refresh is running, as after the category
                // dialog, this changes nothing.
                mySwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Builds a checkbox list of categories headed by a select-all entry with id 0, pre-checks the
     * ids already in the adapter's categoriesFilter, and on the jump button hands the checked ids
     * to the adapter and rebuilds the list.
     */
    void showCategoriesFilter() {
        final View contentView = getActivity().getLayoutInflater().inflate(R.layout.category_choice_dialog, null, false);
        contentView.findViewById(R.id.notification_title).setVisibility(View.GONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        CategoryInfo zeroCategory  = new CategoryInfo();
        zeroCategory.id = 0;
        zeroCategory.name = "Выбрать все";

        final List<CategoryInfo> categories = new ArrayList<>();
        categories.add(zeroCategory);
        // The real categories follow the select-all entry, so list position 0 always means
        // select-all.
        categories.addAll(EventApplication.getInstance().getEventInfo().categories);

        builder.setView(contentView);
        builder.setCancelable(true);
        final Dialog dialog = builder.create();

        final SelectorListAdapter adapter = new SelectorListAdapter(getActivity(), categories);
        if (mAdapter.categoriesFilter!=null) {
            for( Integer cat : mAdapter.categoriesFilter) {
                adapter.selectedItems.add(cat);
            }
        }
        ListView listView = (ListView)contentView.findViewById(R.id.selector_wrapper);
        listView.setAdapter(adapter);

        contentView.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        contentView.findViewById(R.id.jump_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mAdapter.setCategoriesFilter(adapter.selectedItems);
                onDataUpdated();
            }
        });

        dialog.show();
    }

    /**
     * Holds the checked category ids in selectedItems while the dialog is open; the CheckBox tag
     * carries the row position so the shared listener can find the category.
     */
    class SelectorListAdapter extends ArrayAdapter<CategoryInfo> implements CompoundButton.OnCheckedChangeListener {
        public Set<Integer> selectedItems = new HashSet<>();

        public SelectorListAdapter(Context context, List<CategoryInfo> objects) {
            super(context, R.layout.list_item_workgroup_filter, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View wrapperView = convertView != null ? convertView : View.inflate(getContext(), R.layout.list_item_category, null);
            CheckBox view = (CheckBox) wrapperView.findViewById(R.id.checkbox_view);
            // Rows are recycled, so the tag is rewritten on every bind to point at this row's
            // position.
            view.setTag(position);


            // The listener is detached before setChecked so that restoring a recycled row's state
            // does not fire onCheckedChanged and change selectedItems.
            view.setOnCheckedChangeListener(null);
            view.setChecked(selectedItems.contains(getItem(position).id));
            view.setText(getItem(position).name);
            view.setOnCheckedChangeListener(this);

            View color_marker = wrapperView.findViewById(R.id.color_view);
            if(position == 0) {
                color_marker.setBackgroundResource(R.drawable.ic_color_all);
            } else {
                // Color.parseColor throws IllegalArgumentException when the category's color
                // string cannot be parsed.
                color_marker.setBackgroundColor(Color.parseColor(getItem(position).color));
            }

            wrapperView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forwards a tap anywhere on the row to the checkbox, so the whole row toggles
                    // it.
                    v.findViewById(R.id.checkbox_view).performClick();
                }
            });

            return wrapperView;
        }


        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Example: with {0} selected, checking id 7 gives {7}; then checking select-all gives
            // {0} again, and unchecking a box removes only its own id.
            int pos = (int) buttonView.getTag();
  
            // position 0 is the "select all" entry and excludes the individual categories
            if(isChecked) {
                if(pos == 0) {
                    selectedItems.clear();
                    selectedItems.add(0);
                    // Redraw is needed here because the other rows' boxes must show that they were
                    // cleared.
                    notifyDataSetChanged();
                } else {
                    selectedItems.remove(0);
                    selectedItems.add(getItem(pos).id);
                    notifyDataSetChanged();
                }
            } else {
                selectedItems.remove(getItem(pos).id);
            }
        }
    }
}
