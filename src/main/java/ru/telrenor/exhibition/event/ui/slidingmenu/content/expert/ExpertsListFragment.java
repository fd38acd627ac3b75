/*
 * Shows the event's experts in a searchable list and narrows it with a text query and four
 * attribute filters: role, company, workgroup and city. The filter values live in a
 * ContactListAdapter, which saves them to and loads them from the SlidingMenuActivity's temporary
 * state bundle. Typing reaches onTextChanged, which calls performSearch, which passes the field's
 * text to the adapter's Filter. Role and workgroup are picked in a dialog from
 * buildSelectorDialog. Company and city open a FilterSelectorFragment, whose result goes into the
 * same temporary bundle and is read back by restoreFilters in onResume. Pull-to-refresh and
 * onResume both fetch a contact update, then rebuild the adapter and rerun the search.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.expert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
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
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.profile.ProfileFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.mea.medlab2018.R;

/**
 * The fragment is its own click listener, text watcher and list item listener, so the search field
 * and the list register it directly.
 */
public class ExpertsListFragment extends BaseItemFragment implements View.OnClickListener,
        TextWatcher, AdapterView.OnItemClickListener {
    
    private static int mItemName = R.string.item_experts;
    private static int mItemIcon = R.drawable.ic_menu_experts;
    private static int mItemIconSmall = R.drawable.ic_menu_experts_small;
    private ContactListAdapter mAdapter;
    SwipeRefreshLayout mySwipeRefreshLayout;
    
    /**
     * Used only to sort company and city names, and each sort first sets SECONDARY strength, so
     * case is ignored but accents still count.
     */
    Locale locale = new Locale("en", "US");
    Collator collator = Collator.getInstance(locale);

    /**
     * Static, so it needs no fragment instance; the answer comes straight from the event's
     * content-visibility settings.
     */
    public static boolean isVisibleForUser() {
        return getEventInfo().
                contentVisibility.getExperts();
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflator.inflate(R.layout.fragment_experts, null);
        
        //поле поиска
        final EditText filterText = (EditText)view.findViewById(R.id.filter);
        // Every edit reaches onTextChanged, which shows or hides the clear icon and refilters on
        // each keystroke.
        filterText.addTextChangedListener(this);

        //по действию клавиатуры выполним поиск по контактам
        filterText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, including the keyboard's search or done key, reruns the
                // filter; returning true consumes the action.
                performSearch();
                return true;
            }

        });
        
        filterText.setHint(Html.fromHtml("<i>Поиск</i>"));
        ListView listViewExperts = (ListView) view.findViewById(R.id.ListViewExperts);
        
        // The adapter must exist before restoreFilters below runs, because restoring writes the
        // saved filters into it.
        mAdapter = new ContactListAdapter(this, getContacts());
        ImageLoader imgLoader = EventApplication.getInstance().getLargeImageLoader();
        mAdapter.setImgLoader(imgLoader);
        
        listViewExperts.setAdapter(mAdapter);
        listViewExperts.setOnItemClickListener(this);
        
        //восстановим сохранённые фильтры
        restoreFilters();   
        
        view.findViewById(R.id.search_close_icon).setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // setText("") already fires onTextChanged, which refilters; the explicit
                        // performSearch(true) runs the filter again and also hides the soft
                        // keyboard.
                        v.setVisibility(View.GONE);
                        filterText.setText("");
                        performSearch(true);
                    }
                });
               
        // Builds the filter panel and stores it in mFilterList, which hideFilters and
        // showFilterPopup later depend on.
        setupFilterList(getActivity(), view);
        
        mySwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        backgroundLoadContacts();
                    }
                }
        );
        
        return view;
    }
    
    /**
     * Asks the API service for fresh contacts and passes a callback to run afterwards. The spinner
     * is stopped before reloading, so it stops even if reloading throws. Any Throwable raised in
     * the callback is logged and swallowed.
     */
    void backgroundLoadContacts() {
        getApiService().getUpdateForContacts(
                        new Runnable() { 
                            @Override 
                            public void run() {
                                try {
                                    mySwipeRefreshLayout.setRefreshing(false);
                                    reloadContacts();
                                } catch(Throwable ex) {
                                    Log.e("SBE/Experts", ex.getMessage(), ex);
                                }
                            }
                        }
                );
    }
    
    /**
     * Re-reads the experts and reapplies the current search text, so the refreshed list stays
     * filtered the same way.
     */
    void reloadContacts() {
        mAdapter.setContacts(getContacts());
        performSearch();
    }

    public List<ContactInfo> getContacts() {
        return getEventInfo().getExperts();
    }
    
    @Override
    public void onClick(View v) {
        // Only the find button is handled; clicks from any other view id are ignored.
        switch (v.getId()) {
            case R.id.find: {
                performSearch();
                break;
            }
        }
    }
    
    void performSearch() {
        performSearch(false);
    }

    /**
     * Reads the query from the fragment's view, so it needs getView() to be non-null. Android's
     * Filter runs asynchronously, so the list updates after this returns. Keyboard hiding fails
     * quietly, for example when no view has focus and getCurrentFocus() returns null.
     */
    void performSearch(boolean hideKeyboard) {
        String text = ((EditText)getView().findViewById(R.id.filter)).getText().toString();
        mAdapter.getFilter().filter(text);

        if (hideKeyboard) {
            try {
                InputMethodManager inputMethodManager = 
                        (InputMethodManager)  getActivity().getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(getActivity().
                        getCurrentFocus().getWindowToken(), 0);
            } catch(Exception ex) {
            }
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //открываем карточку контакта, передаём в неё id пользователя
        Bundle args = new Bundle();
        // The row's tag is cast to Integer and passed as "user_id"; the cast throws if a row
        // carries any other tag.
        args.putInt("user_id", (Integer)view.getTag());
        Fragment expertDetailFragment = new ProfileFragment();
        SlidingMenuActivity sma = SlidingMenuActivity.getSlidingMenuActivity(getActivity());
        // The profile opens only when the host resolves to a SlidingMenuActivity; otherwise the
        // tap does nothing.
        if (null != sma && null != expertDetailFragment) {
            expertDetailFragment.setArguments(args);
            sma.putContentOnTop(expertDetailFragment);
        }
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String text = s.toString().toLowerCase();

        // Empty text hides the clear icon; any character shows it.
        if (text.length() > 0 ) {
            getView().findViewById(R.id.search_close_icon).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.search_close_icon).setVisibility(View.GONE);
        }
        performSearch();
    }


    @Override
    public void afterTextChanged(Editable s) {
    }

    //показ меню сортировок и фильтров
    @Override
    public View getTopRightView(Activity activity) {
        View v = View.inflate(activity, R.layout.user_list_filter, null);
        
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { 
                showFilterPopup();
            }
        });
        
        return null;
    }

    //Верхняя панель с фильтрами по ролям, компаниям, рабочим группам и городам
    ViewGroup mFilterList = null;

    /**
     * The five entries are added in a fixed order: role, company, workgroup, city, reset.
     * showFilterPopup relies on this, because its highlight indices 0 to 3 match these child
     * positions.
     */
    void setupFilterList(Activity activity, View out) {
        ViewGroup filterList = (ViewGroup) out.findViewById(R.id.filters_list);
        mFilterList = filterList;
        //Добавим фильтры
        addFilter(activity, filterList, "Фильтровать по участникам",
               R.drawable.ic_filter_role, new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                        // Collapses the panel and highlights the tapped entry before the chosen
                        // filter runs.
                        hideFilters(v);
                        filterByRole();
                   }  
               });

        addFilter(activity, filterList, "Фильтровать по компаниям",
                R.drawable.ic_filter_company, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideFilters(v);
                        filterByCompany();
                    }  
                });
        
        addFilter(activity, filterList, "Фильтровать по рабочей группе",
                R.drawable.ic_filter_wg, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideFilters(v);
                        filterByWg();
                    }  
                });
        
        addFilter(activity, filterList, "Фильтровать по городам",
                R.drawable.ic_filter_city, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideFilters(v);
                        filterByCity();
                    }  
                });

        addFilter(activity, filterList, "Сбросить фильтр",
                R.drawable.ic_filter_reset, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passing null collapses the panel with no entry highlighted.
                        hideFilters(null);
                        resetFilters();
                    }  
                });
    }

    /**
     * Builds the arguments for FilterSelectorFragment. "key" names the temporary-state entry it
     * will write, "what" completes its empty-selection prompt, "selected" preselects the current
     * companies, and "values" lists the distinct non-empty company names. For example, companies
     * "b", "A", "b" and "" become ["A", "b"].
     */
    void filterByCompany() {
        Bundle newArgs = new Bundle();
        newArgs.putString("key", "companies");
        newArgs.putString("title", "Фильтр по компании");
        newArgs.putString("what", "одну компанию");
        newArgs.putStringArray("selected", mAdapter.mCompanies.toArray(new String[0]));
        // The set removes duplicates; the list keeps one copy of each name for sorting.
        HashSet<String> _uniq = new HashSet<String>();
        ArrayList<String> companies = new ArrayList<String>();
        for (ContactInfo c: getContacts()) {
            if (c.company_name != null && !TextUtils.isEmpty(c.company_name)) { 
                if (!_uniq.contains(c.company_name)) {
                    _uniq.add(c.company_name);
                    companies.add(c.company_name);
                }  
            }
        }
        collator.setStrength(Collator.SECONDARY);
        Collections.sort(companies, collator);
        
        newArgs.putStringArray("values", companies.toArray(new String[0]));
        Fragment nextFragment = new FilterSelectorFragment();
        nextFragment.setArguments(newArgs);
        ((SlidingMenuActivity)getActivity()).putContentOnTop(nextFragment);
    }
    /**
     * Turns the adapter's role codes into dialog labels, preselecting "Все" when no role is
     * stored. On confirm the labels go back to codes. If "Все" is among the picks the list is
     * emptied, meaning no role restriction. The adapter is reset before it gets the new roles, and
     * the result is saved.
     */
    void filterByRole() {
        HashSet<String> _selected = new HashSet<String>();
        if (mAdapter.mRoles.contains("PARTICIPANT")) {
            _selected.add("Участники");
        }
        if (mAdapter.mRoles.contains("SPEAKER")) {
            _selected.add("Спикеры");
        }
        if (mAdapter.mRoles.isEmpty()) {
            _selected.add("Все");
        }

        // Only the two role labels are passed; buildSelectorDialog adds "Все" at the top itself.
        final Dialog d = buildSelectorDialog(
                new String[] { "Участники", "Спикеры", }, 
                "Фильтровать по участникам", _selected, 
                new SelectorRunnable() {
                    @Override public void run(Set<String> items) {
                        ArrayList<String> roles = new ArrayList<String>();
                        if (items.contains("Участники")) { 
                            roles.add("PARTICIPANT"); 
                        }
                        if (items.contains("Спикеры")) { 
                            roles.add("SPEAKER"); 
                        }
                        if (items.contains("Все")) {
                            roles.clear();
                        }
                        mAdapter.resetFilters();
                        mAdapter.setRoles(roles);
                        storeFilters();
                    }
                }
        );
        d.show();
    }
    
    /**
     * Works like filterByCompany but uses company_city and pins two cities to the front.
     * Santkt-Peterburg moves first, then Moscow, so Moscow ends up first. For example, sorted
     * [Казань, Москва, Санкт-Петербург] becomes [Санкт-Петербург, Казань, Москва] and then
     * [Москва, Санкт-Петербург, Казань].
     */
    void filterByCity() {
        Bundle newArgs = new Bundle();
        newArgs.putString("key", "cities");
        newArgs.putString("title", "Фильтр по городу");
        newArgs.putString("what", "один город");
        newArgs.putStringArray("selected", mAdapter.mCities.toArray(new String[0]));
        HashSet<String> _uniq = new HashSet<String>();
        ArrayList<String> cities = new ArrayList<String>();
        for (ContactInfo c: getContacts()) {
            if (c.company_city != null && !TextUtils.isEmpty(c.company_city)) {
                if (!_uniq.contains(c.company_city)) {
                    _uniq.add(c.company_city);
                    cities.add(c.company_city);
                }
            }
        }
        collator.setStrength(Collator.SECONDARY);
        Collections.sort(cities, collator);
        String pinnedCity = "Санкт-Петербург";
        if (cities.contains(pinnedCity)) {
            cities.remove(pinnedCity);
            cities.add(0, pinnedCity);
        }
        pinnedCity = "Москва";
        if (cities.contains(pinnedCity)) {
            cities.remove(pinnedCity);
            cities.add(0, pinnedCity);
        }
        newArgs.putStringArray("values", cities.toArray(new String[0]));
        Fragment nextFragment = new FilterSelectorFragment();
        nextFragment.setArguments(newArgs);
        ((SlidingMenuActivity)getActivity()).putContentOnTop(nextFragment);
    }
    /**
     * Both helpers cast the host to SlidingMenuActivity, so this fragment must sit in that
     * activity.
     */
    void storeFilters() {
        mAdapter.storeState(((SlidingMenuActivity)getActivity()).getTemporaryState());
    }
    void restoreFilters() {
        mAdapter.restoreState(((SlidingMenuActivity)getActivity()).getTemporaryState());
    }

    /**
     * Preselects the current workgroups, or "Все" when there are none. The dialog lists every
     * distinct non-null workgroup name among the experts. "Эксперт" counts only for contacts who
     * speak in at least one report of some program.
     */
    void filterByWg() {
        HashSet<String> _uniq = new HashSet<String>();
        Set<String> wgList = new HashSet<String>();
        
        for (String s: mAdapter.mWorkgroups) {
            wgList.add(s);
        }
        // Used only as a set of speaker ids; each id is put once, the first time it is found as a
        // report speaker.
        HashMap<Integer, UserRole> realRoles = new HashMap<Integer, UserRole>();
        // get REAL speakers from their reports
        for (ProgramInfo prog : EventApplication.getInstance().getEventInfo().programs) {
            for (ReportInfo report : prog.schedule) {
                for (ContactInfo speaker : report.speaker_info) {
                    if (realRoles.get(speaker.id) == null) {
                        realRoles.put(speaker.id, UserRole.SPEAKER);
                    }
                }
            }
        }
        
        
        if (mAdapter.mWorkgroups.isEmpty()) {
            wgList.add("Все");
        }
        
        for (ContactInfo c: getContacts()) {
            for (String s : c.workgroups) {
                // A speaker-less contact still adds its other workgroups. "Эксперт" is listed only
                // if some speaking contact has it.
                if ("Эксперт".equals(s)) {
                    if (realRoles.get(c.id) == null) {
                        continue; //skip experts without reports
                    } 
                }
                if (s != null) {
                    _uniq.add(s);
                }
            }
        }
        
        ArrayList<String> workgroups = new ArrayList<String>();
        workgroups.addAll(_uniq);
        // Plain String order here, not the collator used for companies and cities.
        Collections.sort(workgroups);
        final Dialog d = buildSelectorDialog(workgroups.toArray(new String[0]),
                "Фильтровать по рабочей группе", wgList, new SelectorRunnable() {
                    @Override public void run(Set<String> items) {
                        ArrayList<String> workgroups = new ArrayList<String>();
                        workgroups.addAll(items);
                        // Choosing "Все" stores an empty list, meaning no workgroup restriction,
                        // whatever else was ticked.
                        if (items.contains("Все")) {
                            workgroups.clear();
                        }
                        mAdapter.resetFilters();
                        mAdapter.setWorkgroups(workgroups);
                        storeFilters();
                    }
                });
        
        d.show();
    }
    
    /**
     * Saving the cleared state stops restoreFilters in the next onResume from bringing back the
     * old filters.
     */
    void resetFilters() {
        mAdapter.resetFilters();
        storeFilters();
    }
    
    /**
     * The entry equal to v gets the gray highlight and every other entry the default selector; a
     * null v highlights none.
     */
    void hideFilters(View v) {
        mFilterList.setVisibility(View.GONE);
        for (int i = 0 ; i < mFilterList.getChildCount(); i ++) {
            View filterEntry = mFilterList.getChildAt(i);
            if (filterEntry == v) {
                filterEntry.setBackgroundResource(R.color.head_gray);
            } else {
                filterEntry.setBackgroundResource(R.drawable.selector_tab_rectangle_grey);
            }
        }
    }
    
    /**
     * Does nothing before onCreateView has set mFilterList. The highlight goes to the last
     * non-empty filter in the order roles, companies, workgroups, cities. For example, roles and
     * cities both set gives index 3, the city entry. With no filter set the index stays -1, and
     * the reset entry at index 4 is never highlighted here.
     */
    void showFilterPopup() {
        if (mFilterList != null) {
            if (mFilterList.getVisibility() == View.GONE) {
                mFilterList.setVisibility(View.VISIBLE);
            } else {
                mFilterList.setVisibility(View.GONE);
            }
            // находим активный фильтр и подсвечиваем
            int highlightIndex = -1;
            if (mAdapter.mRoles.size() > 0) {
                highlightIndex = 0;
            }
            if (mAdapter.mCompanies.size() > 0) {
                highlightIndex = 1;
            }
            if (mAdapter.mWorkgroups.size() > 0) {
                highlightIndex = 2;
            }
            if (mAdapter.mCities.size() > 0) {
                highlightIndex = 3;
            }
            for (int i = 0 ; i < mFilterList.getChildCount(); i ++) {
                View filterEntry = mFilterList.getChildAt(i);
                if (i == highlightIndex) {
                    filterEntry.setBackgroundResource(R.color.head_gray);
                } else {
                    filterEntry.setBackgroundResource(R.drawable.selector_tab_rectangle_grey);
                }
            }
            
        }
    }

    /**
     * Each call appends one full-width row tagged with its title, so the order of calls sets the
     * child indices.
     */
    void addFilter(Activity activity, ViewGroup container, String title, int drawable, View.OnClickListener listener) {
        View v = activity.getLayoutInflater().inflate(R.layout.list_item_top_menu, null);
        TextView t = (TextView)v.findViewById(R.id.tcm_title);
        t.setText(title);
        t.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ImageView iv = (ImageView)v.findViewById(R.id.tcm_icon);
        iv.setImageResource(drawable);

        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        v.setOnClickListener(listener);
        v.setTag(title);

        container.addView(v);
    }
    
    /**
     * The list is "Все" followed by _values. Close dismisses without calling jumpHook. Jump
     * dismisses, then hands jumpHook the adapter's own selectedItems set. The caller must call
     * show() on the returned dialog.
     */
    Dialog buildSelectorDialog(String[] _values, String title, Set<String> _selected, final SelectorRunnable jumpHook) {
        View sc = getActivity().getLayoutInflater().inflate(R.layout.choice_dialog, null, false);
        ((TextView)sc.findViewById(R.id.notification_header)).setText(title);

        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        ArrayList<String> items = new ArrayList<String>();
        items.add("Все");
        for (String s : _values) { items.add(s); }
        ab.setView(sc);
        ab.setCancelable(true);

        final Dialog d = ab.create();

        final SelectorListAdapter subAdapter = new SelectorListAdapter(getActivity(), items);
        // The preselection is copied element by element, so ticking in the dialog never changes
        // the caller's _selected set.
        for(String s : _selected) { subAdapter.selectedItems.add(s); }

        ListView lv = (ListView)sc.findViewById(R.id.selector_wrapper);
        lv.setAdapter(subAdapter);

        sc.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //закрыть диалог
                d.dismiss();
            }
        });
        
        sc.findViewById(R.id.jump_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //закрыть диалог
                d.dismiss();
                //передать выбранные элементы обработчику
                jumpHook.run(subAdapter.selectedItems);
            }
        });
        
        return d;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        restoreFilters();
        backgroundLoadContacts();
    }
}
