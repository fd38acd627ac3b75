/*
 * Builds and maintains the schedule entries shown to the user. Session entries and free-standing
 * reports sit in one top-level list sorted by start time, while each report whose session is known
 * goes into a sublist keyed by session id. The constructor converts the incoming reports and
 * sessions, attaches stored reminders and sorts. Later calls add or remove items, mark favourites
 * or registrations from a chosen program's schedule, or swap in freshly built lists while carrying
 * over per-item flags. Sessions must be keyed before reports are placed, since placement checks
 * whether the report's session key exists.
 */
package ru.telrenor.exhibition.event.model;

import android.content.Context;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.utils.DbHelper;

/**
 * List of this classcontaina a list of all sessions-reports,
 * with states favourite/registered and lists of reports keyed by parent's id-session
 */
public class ViewableLists {
    /**
     * Holds every session entry plus each report whose session_id is not positive or whose session
     * has no key; sorted on construction and after each addToSchedule.
     */
    public ArrayList<ViewableScheduleItem> mViewableSchedule;
    /**
     * Each session passed to the constructor gets a key here, even with no reports; these sublists
     * are never sorted by this class.
     */
    public SparseArray<ArrayList<ViewableScheduleItem>> mViewableSessions;
    private Context mContext;
    /**
     * Taken by replaceWith in addition to the instance monitor, so swaps on different instances
     * also exclude each other.
     */
    public static final Object mStaticLockObj = new Object();

    public void addToSchedule(ViewableScheduleItem f){
        // Duplicates are checked by id against the top-level list and the report's session sublist.
        for(ViewableScheduleItem ff : mViewableSchedule)
            if(ff.id == f.id)
                return;
        if(findByReportId(f) != null)
            return;
        // Only the top-level list is re-sorted, so a report placed in a session sublist keeps its
        // insertion position there.
        addToScheduleHelper(f);
        sortScheduleItems(mViewableSchedule , EventApplication.getInstance().getUserInfo().me);
    }

    /**
     * Picks the list with the same test as addToScheduleHelper; ArrayList.remove matches by equals
     * and does nothing when the item is absent.
     */
    public void removeFromSchedule(ViewableScheduleItem f){
        if(f.session_id >0 && sessionIsPresent(f.session_id))
            mViewableSessions.get(f.session_id).remove(f);
        else
            mViewableSchedule.remove(f);
    }

    /**
     * Example: session_id 7 with no key 7 puts the item in the top-level list and leaves isSubitem
     * false; isSubitem is set only on the sublist path.
     */
    public void addToScheduleHelper(ViewableScheduleItem f)
    {
        if(f.session_id >0 && sessionIsPresent(f.session_id)) {
            f.isSubitem = true;
            mViewableSessions.get(f.session_id).add(f);
        }
        else
            mViewableSchedule.add(f);

    }


    /**
     * Resets isFavorite on items in the top-level list and in every session sublist.
     */
    private void clearFavouriteStatus(){
        clearFavouriteStatusHelper(mViewableSchedule);
        ArrayList<ViewableScheduleItem> arrayList;
        for(int i=0, count = mViewableSessions.size(); i<count; i++) {
            arrayList = mViewableSessions.valueAt(i);
            clearFavouriteStatusHelper(arrayList);
        }
    }

    public void clearFavouriteStatusHelper(ArrayList<ViewableScheduleItem> arrayList)
    {
        for(ViewableScheduleItem f: arrayList) {
            f.isFavorite = false;
        }
    }

    private void clearRegisteredStatus(){
        clearRegisteredStatusHelper(mViewableSchedule);
        ArrayList<ViewableScheduleItem> arrayList;
        for(int i=0, count = mViewableSessions.size(); i<count; i++) {
            arrayList = mViewableSessions.valueAt(i);
            clearRegisteredStatusHelper(arrayList);
        }
    }

    public void clearRegisteredStatusHelper(ArrayList<ViewableScheduleItem> arrayList)
    {
        for(ViewableScheduleItem f: arrayList) {
            f.isRegistered = false;
        }
    }



    /**
     * If several programs share the id, the last one's schedule is used; if none matches, nothing
     * is cleared or set.
     */
    public synchronized void setFavouriteStatusAs(ArrayList<ProgramInfo> programs, int programId){
        ArrayList<ReportInfo> l = null;
        for (ProgramInfo p : programs){
            if(p.id == programId)
                l = p.schedule;
        }
        if(l != null) {
            // All flags are cleared first, so after the call exactly the reports in that
            // program's schedule are favourites.
            clearFavouriteStatus();
            ArrayList<ViewableScheduleItem> arrayList;
            // Cost is the number of program reports times the number of all items, since every list is
            // scanned for each report.
            for (ReportInfo f : l) {
                setFavouriteStatusHelper(mViewableSchedule, f);
                for(int i=0, count = mViewableSessions.size(); i<count; i++) {
                    arrayList = mViewableSessions.valueAt(i);
                    setFavouriteStatusHelper(arrayList, f);
                }
            }
        }
    }




    /**
     * Works like setFavouriteStatusAs on isRegistered, then calls the notifier once; an unmatched
     * program id changes nothing and sends no notification.
     */
    public synchronized void setRegisteredStatusAs(ArrayList<ProgramInfo> programs, int programId){
        ArrayList<ReportInfo> l = null;
        for (ProgramInfo p : programs){
            if(p.id == programId)
                l = p.schedule;
        }
        if(l != null) {
            clearRegisteredStatus();
            ArrayList<ViewableScheduleItem> arrayList;
            for (ReportInfo f : l) {
                setRegisteredStatusHelper(mViewableSchedule, f);
                for (int i = 0, count = mViewableSessions.size(); i < count; i++) {
                    arrayList = mViewableSessions.valueAt(i);
                    setRegisteredStatusHelper(arrayList, f);
                }
            }
            if(mScheduleUpdateNotifier != null)
            {
                mScheduleUpdateNotifier.onDataUpdated();
            }
        }
    }


    /**
     * Every item carrying the report's id is flagged, not just the first.
     */
    public void setFavouriteStatusHelper(ArrayList<ViewableScheduleItem> arrayList, ReportInfo report)
    {
        for(ViewableScheduleItem f: arrayList) {
            if(f.id == report.id){
                f.isFavorite = true;
            }
        }
    }

    public void setRegisteredStatusHelper(ArrayList<ViewableScheduleItem> arrayList, ReportInfo report)
    {
        for(ViewableScheduleItem f: arrayList) {
            if(f.id == report.id){
                f.isRegistered = true;
            }
        }
    }


    /**
     * The context is kept and also used to read stored reminders during list creation.
     */
    public ViewableLists(ArrayList<ReportInfo> schedule, ArrayList<SessionInfo> sessions, boolean favorite, Context context){
        mContext = context;
        createViewableLists(schedule, sessions, favorite, context);
        sortScheduleItems(mViewableSchedule, EventApplication.getInstance().getUserInfo().me);
    }


    /**
     * True for any keyed session, including one whose sublist is empty.
     */
    private boolean sessionIsPresent(int session_id)
    {
        for(int i=0; i<mViewableSessions.size(); i++)
            if(mViewableSessions.keyAt(i) == session_id)
                return true;
        return false;
    }


    /**
     * Null inputs act as empty lists; sessions are keyed first so each report finds its session
     * whatever the input order.
     */
    private void createViewableLists(ArrayList<ReportInfo> schedule, ArrayList<SessionInfo> sessions, boolean favorite, Context context){
        if(schedule == null)
            schedule = new ArrayList<ReportInfo>();
        if(sessions == null)
            sessions = new ArrayList<SessionInfo>();

        mViewableSchedule = new ArrayList<ViewableScheduleItem>();
        mViewableSessions = new SparseArray<ArrayList<ViewableScheduleItem>>();

        for(SessionInfo s : sessions)
        {
            mViewableSessions.put(s.id, new ArrayList<ViewableScheduleItem>());
            ViewableScheduleItem f = sessionToViewableScheduleItem(s, favorite);
            mViewableSchedule.add(f);
        }
        // Maps item id to reminder minutes; setReminder ignores values other than 0, 15, 30 and
        // 60.
        HashMap<Integer,Integer> remind = DbHelper.readReminders(context);
        for (ReportInfo r : schedule) {
            ViewableScheduleItem f = reportToViewableScheduleItem(r, favorite);
            if(remind.containsKey(f.id)) {
                f.setReminder(remind.get(f.id));
            }
            addToScheduleHelper(f);
        }
    }

    /**
     * isSubitem stays false here; addToScheduleHelper sets it when the report lands in a session
     * sublist.
     */
    public static ViewableScheduleItem reportToViewableScheduleItem(ReportInfo r, boolean favorite)
    {
        ViewableScheduleItem f = new ViewableScheduleItem();
        f.id = r.id;
        f.session_id = r.session_id;
        f.title = r.title;
        f.description = r.description;
        f.place = r.place;
        f.date = r.date;
        f.start_time = r.start_time;
        f.end_time = r.end_time;
        f.isSession = false;
        f.isFavorite = favorite;
        f.is_available = r.is_available;
        f.is_service = r.is_service;
        f.hide_quota = r.hide_quota;
        f.registration_mode = r.registration_mode;
        f.remaining_quota = r.remaining_quota;
        f.speaker_info = r.speaker_info;
        f.hide_time = r.hide_time;
        f.workgroups = r.workgroups;
        f.category_id = r.category_id;
        f.category = r.category;
        f.qr_mode = r.qr_mode;
        f.is_clickable = r.is_clickable;
        return f;
    }

    /**
     * session_id 0 keeps sessions in the top-level list; a null category sorts as position 0 and
     * the empty workgroups array feeds the workgroup tie-break.
     */
    private ViewableScheduleItem sessionToViewableScheduleItem(SessionInfo s, boolean favorite)
    {
        ViewableScheduleItem f = new ViewableScheduleItem();
        f.id = s.id;
        f.title = s.title;
        f.session_id = 0;
        f.place = s.place;
        f.date = s.date;
        f.start_time = s.start_time;
        f.end_time = s.end_time;
        f.hide_time = s.hide_time;
        f.display = s.display;
        f.isSession = true;
        f.isFavorite = favorite;
        f.is_available = true;
        f.is_service = false;
        f.workgroups = new String[0];
        f.category_id = 0;
        f.category = null;
        f.qr_mode = 0;
        f.is_clickable = false;
        return f;
    }

    /**
     * Orders by start time, then category position, then items in the user's own workgroup first.
     * The long difference is reduced to -1, 0 or 1, so start times 3,600,000 ms apart return 1
     * rather than overflowing an int.
     */
    private void sortScheduleItems(ArrayList<ViewableScheduleItem> viewableScheduleItems, final ContactInfo user)
    {
        Collections.sort(viewableScheduleItems, new Comparator<ViewableScheduleItem>() {
            @Override
            public int compare(ViewableScheduleItem f1, ViewableScheduleItem f2) {
                long d = f1.getStartDate() - f2.getStartDate();
                if(d == 0)
                    d = (f1.category == null ? 0 : f1.category.position) - (f2.category == null ? 0 : f2.category.position);
                if(d == 0)
                    d = (f1.isOwnWorkgroup(user) ? 0 : 1) - (f2.isOwnWorkgroup(user) ? 0 : 1);

                if(d<0)
                    return -1;
                else if (d>0)
                    return 1;
                else
                    return 0;
                }
        });

    }

    /**
     * Collects ids flagged registered, favourite or opened, refills this object from
     * newViewableLists, then sets those flags on items with matching ids. Flags are only ever set
     * to true, so items keep flags they already carry. The session sublists are stored as the same
     * list objects, so both instances then share them.
     */
    public synchronized void replaceWith(ViewableLists newViewableLists){
        // Held on the instance, as the status updates are, and on the shared static lock, so swaps
        // from any instance are serialized with each other.
        synchronized (mStaticLockObj) {
            if(mViewableSessions == null)
                mViewableSessions = new SparseArray<ArrayList<ViewableScheduleItem>>();
            if(mViewableSchedule == null)
                mViewableSchedule = new ArrayList<ViewableScheduleItem>();
            HashSet<Integer>openItems = new HashSet<Integer>();
            HashSet<Integer>favoriteItems = new HashSet<Integer>();
            HashSet<Integer>registeredItems = new HashSet<Integer>();
            for(ViewableScheduleItem f : mViewableSchedule){
                if(f.isRegistered)
                    registeredItems.add(f.id);
                if(f.isFavorite)
                    favoriteItems.add(f.id);
                if(f.isOpened)
                    openItems.add(f.id);
            }
            for(int i=0;i<mViewableSessions.size();++i){
                ArrayList<ViewableScheduleItem> it = mViewableSessions.valueAt(i);
                for(ViewableScheduleItem f : it){
                    if(f.isRegistered)
                        registeredItems.add(f.id);
                    if(f.isFavorite)
                        favoriteItems.add(f.id);
                    if(f.isOpened)
                        openItems.add(f.id);
                }
            }

            // Refilled in place rather than reassigned, so holders of the mViewableSchedule
            // reference see the new items.
            mViewableSchedule.clear();
            mViewableSchedule.addAll(newViewableLists.mViewableSchedule);

            mViewableSessions.clear();
            for (int i = 0;i<newViewableLists.mViewableSessions.size();++i)
            {
                int key = newViewableLists.mViewableSessions.keyAt(i);
                ArrayList<ViewableScheduleItem> sessionItems = newViewableLists.mViewableSessions.valueAt(i);
                mViewableSessions.put(key, sessionItems);
            }

            for(ViewableScheduleItem f : mViewableSchedule){
                if(registeredItems.contains(f.id))
                    f.isRegistered = true;
                if(favoriteItems.contains(f.id))
                    f.isFavorite = true;
                if(openItems.contains(f.id))
                    f.isOpened = true;
            }
            for(int i=0;i<mViewableSessions.size();++i){
                ArrayList<ViewableScheduleItem> it = mViewableSessions.valueAt(i);
                for(ViewableScheduleItem f : it){
                    if(registeredItems.contains(f.id))
                        f.isRegistered = true;
                    if(favoriteItems.contains(f.id))
                        f.isFavorite = true;
                    if(openItems.contains(f.id))
                        f.isOpened = true;
                }
            }
        }
    }

    /**
     * A top-level match wins, so a session entry sharing the report's id is returned before the
     * sublist is searched; null when neither holds it.
     */
    public ViewableScheduleItem findByReportId(ReportInfo r){
        for(ViewableScheduleItem f : mViewableSchedule)
            if(f.id == r.id)
                return f;
        if(r.session_id >0 && sessionIsPresent(r.session_id))
            for(ViewableScheduleItem fi : mViewableSessions.get(r.session_id)){
                if(fi.id == r.id)
                    return fi;
            }
        return null;
    }

    /**
     * Called only from setRegisteredStatusAs, after registration flags change.
     */
    public interface ScheduleUpdateNotifier
    {
        void onDataUpdated();
    }

    private ScheduleUpdateNotifier mScheduleUpdateNotifier = null;

    /**
     * One listener at a time; a new one replaces the old, and null turns notification off.
     */
    public void setScheduleUpdateNotifier(ScheduleUpdateNotifier handler)
    {
        mScheduleUpdateNotifier = handler;
    }

}
