/*
 * Backs the conference program list, one row per schedule item, in one of two modes fixed at
 * construction: favourites (selected plain items plus favourite reports lifted out of their
 * sessions) or the whole schedule. The constructor reads the shared schedule and session lists
 * from the application's event info, builds the mode's item list and a map of every schedule date,
 * and picks a start date. getFilter narrows that list to one date string and the static category
 * set. getView builds each row once and wires listeners that open sessions, open reports, store
 * reminders, and toggle favourite or registration through ApiService.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.program;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ConferenceInfo;
import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.model.ViewableLists;
import ru.telrenor.exhibition.event.model.ViewableScheduleItem;
import ru.telrenor.exhibition.event.service.ApiResponseRunnable;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.service.NetworkUtil;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.report.ReportTabFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;

/**
 * Registered as a ScheduleUpdateNotifier so onDataUpdated can rebuild the lists after the shared
 * schedule changes; the ArrayAdapter's own storage is not used, since getCount and getView read
 * mViewableSchedule.
 */
public class ProgramListAdapter extends ArrayAdapter<ViewableScheduleItem>
                                implements  Filterable, ViewableLists.ScheduleUpdateNotifier
{
	// ///////////////////////////////////////////////////////////////////////////////
	// Public types
	// ///////////////////////////////////////////////////////////////////////////////

	public interface OnSubitemsListener
	{
		/**
		 * Session rows get an implementation in getView; both handlers cast the view's tag to
		 * ViewableScheduleItem, so the view passed in must carry its item as tag.
		 */
		public void onOpenSubitems(View view);
		public void onCloseSubitems(View view);
	}

	public interface OnItemClickListener
	{
		/**
		 * Used for plain rows and for reports inside an opened session; the handler reads the item
		 * from the view's tag.
		 */
		public void onItemClick(View view);
	}

	public interface OnReminderChangeListener
	{
		public void onReminderChanged(View view);
	}

	public interface OnFavoriteChangeListener
	{
		/**
		 * The pager adapter is passed along so applyChanges can refresh the row through it after
		 * the flag flips.
		 */
		public void onFavoriteChanged(ListItemPagerAdapter adapter, View view);
	}

    /**
     * Chooses how getNearestDate picks among known schedule dates: closest strictly earlier,
     * closest in either direction, or closest strictly later.
     */
    public static enum Direction
    {
        NEAREST_PREVIOUS,
        NEAREST,
        NEAREST_NEXT
    }

	// ///////////////////////////////////////////////////////////////////////////////
	// Private fields
	// ///////////////////////////////////////////////////////////////////////////////

	private Context                                mContext;
	private LayoutInflater                         mInflater;
    private Fragment                               mParentFragment;
    private boolean                                mIsFavouriteFragment;

	/**
	 * Reports of each session, keyed by the session's id; the same object the event info holds.
	 */
	private SparseArray<ArrayList<ViewableScheduleItem>> mAllViewableSessions;
	/**
	 * The full shared schedule; both modes derive their list from it and favourite lists are built
	 * from it.
	 */
	private ArrayList<ViewableScheduleItem> mAllViewableSchedule;
	/**
	 * Maps each distinct date string of the schedule to its parsed Date, so ten items spread over
	 * two days give two entries.
	 */
	private HashMap<String, Date> mAllDates;

    /**
     * The mode's item list before date and category filtering; applyFilters reads it and
     * applyChanges removes from it.
     */
    private ArrayList<ViewableScheduleItem>           mOriginalViewableSchedule;
    /**
     * What the list shows: getCount and getView index it, publishResults replaces it, and until
     * the first filter run it is the same object as mOriginalViewableSchedule.
     */
    private ArrayList<ViewableScheduleItem>           mViewableSchedule;
    private Date                                   mCurrentDate;

    /**
     * Static, so every adapter instance shares it; null, empty, or containing 0 lets every
     * category through in applyFilters.
     */
    public static Set<Integer>                        categoriesFilter;
    /**
     * When non-null, the constructor starts on this date instead of the one nearest to now.
     */
    public static Date date                        = null;

	// ///////////////////////////////////////////////////////////////////////////////
	// Constructor
	// ///////////////////////////////////////////////////////////////////////////////

	public ProgramListAdapter(Fragment parentFragment, ProgramTabFragment.TABS program)
	{
		super(parentFragment.getActivity(), R.layout.program_list_item_main);
		mContext = parentFragment.getActivity();
		mParentFragment = parentFragment;
		// The mode is fixed here; every later branch on mIsFavouriteFragment reads this value.
		mIsFavouriteFragment = program == ProgramTabFragment.TABS.programs_my;
		ConferenceInfo conferenceInfo = EventApplication.getInstance().getEventInfo();

        mAllViewableSchedule = conferenceInfo.programsCurrent.mViewableSchedule;
        mAllViewableSessions = conferenceInfo.programsCurrent.mViewableSessions;

		// Favourites mode lists selected plain items and favourite reports lifted out of their
		// sessions; the other mode lists the whole schedule, selected items included, since the
		// favourites tab is hidden.
		mOriginalViewableSchedule = mIsFavouriteFragment ? filterFavouriteSchedule(mAllViewableSchedule) :
                                                            filterNonFavouriteSchedule(mAllViewableSchedule);
		mViewableSchedule = mOriginalViewableSchedule;
		// Dates come from the whole schedule, not the mode's list, so date navigation also reaches
		// days with no favourites.
		mAllDates = getAllDates(mAllViewableSchedule);

		if(date != null)
			mCurrentDate = date;
		else
			mCurrentDate = getNearestDate(new Date(), Direction.NEAREST);
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// Public methods
	// ///////////////////////////////////////////////////////////////////////////////



    public Date earliestDate()
    {
        // Returns the earliest known date. Collections.min throws
        // NoSuchElementException when the schedule is empty.
        return (Collections.min(mAllDates.values()));
    }

    public Date getCurrentDate()
	{
		return(mCurrentDate);
	}

	public void setCurrentDate(Date date)
	{
		mCurrentDate = date;
	}

	/**
	 * In favourites mode the direction is ignored and the earliest schedule date is returned, or
	 * the given date while the schedule is empty. Otherwise the chosen candidate is formatted to
	 * a string and parsed back, so the result carries only what Utils.formatDate keeps.
	 */
	public Date getNearestDate(Date date, Direction direction)
	{
		Date result;

		if(mIsFavouriteFragment)
		{
		    // With an empty date map earliestDate would throw, hence the fallback to the given
		    // date.
		    result = mAllDates.isEmpty() ? date : earliestDate();
        }
		else
		{
            String newDate = "";

            // Each helper returns the given date itself when no candidate qualifies, so the result
            // is never empty.
            switch(direction)
            {
                case NEAREST_PREVIOUS:
                    newDate = getPreviousNearestDate(date, mAllDates.values());
                    break;
                case NEAREST:
                    newDate = getNearestDate(date, mAllDates.values());
                    break;
                case NEAREST_NEXT:
                    newDate = getNextNearestDate(date, mAllDates.values());
                    break;
            }

    		// Round-trips through the date string format so the result matches the keys compared
    		// in applyFilters.
    		result = Utils.parseDate(newDate);
        }

		return result;
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// Private methods
	// ///////////////////////////////////////////////////////////////////////////////

	private ArrayList<ViewableScheduleItem> filterFavouriteSchedule(ArrayList<ViewableScheduleItem> schedule)
	{
        ArrayList<ViewableScheduleItem> filteredSchedule = new ArrayList<ViewableScheduleItem>() {};

        for(ViewableScheduleItem item : schedule)
        {
            Log.d("SBE/filterFav", "Item:" + item.id + ":" + item.isFavorite + ":" + item.isSession + ":" + item.isRegistered);

            // Plain items are kept only when selected; a session is never listed itself, only its
            // favourite reports.
            if(!item.isSession)
            {
                if(item.isSelected())
                    filteredSchedule.add(item);
            }
            else
            {
                // The session's mark is first recomputed from its reports' isSelected, then forced
                // true if any report is a favourite.
                item.isFavorite = isSessionFavourite(item);
                // Relies on mAllViewableSessions holding an entry for every session id in the
                // schedule.
                ArrayList<ViewableScheduleItem> reports = mAllViewableSessions.get(item.id);

                for(ViewableScheduleItem report : reports)
                {
                    if(report.isFavorite)
                    {
                        filteredSchedule.add(report);
                        // The back link lets applyItemToggle recompute the session's mark when
                        // this report is later deselected.
                        report.parentItem = item;
                        item.isFavorite = true;
                    }
                }
            }
        }

        return(filteredSchedule);
	}

	/**
	 * Returns a new list so removals in applyChanges leave the shared schedule untouched.
	 */
	private ArrayList<ViewableScheduleItem> filterNonFavouriteSchedule(ArrayList<ViewableScheduleItem> schedule)
	{
        ArrayList<ViewableScheduleItem> filteredSchedule = new ArrayList<ViewableScheduleItem>() {};

        for(ViewableScheduleItem item : schedule)
        {
            Log.d("SBE/filterFav", "Item:" + item.id + ":" + item.isFavorite + ":" + item.isSession + ":" + item.isRegistered);

            // Selected items are listed here too: the favourites tab that shows them is hidden.
            filteredSchedule.add(item);
        }

        return(filteredSchedule);
	}

	/**
	 * Holds ViewableLists.mStaticLockObj while iterating, the lock shared with other code touching
	 * the schedule; duplicate date strings overwrite the same key.
	 */
	private HashMap<String, Date> getAllDates(ArrayList<ViewableScheduleItem> viewableScheduleItems)
	{
		HashMap<String, Date> dates = new HashMap<String,Date>() {};

		synchronized (ViewableLists.mStaticLockObj)
		{
			for(ViewableScheduleItem item : viewableScheduleItems)
				dates.put(item.date, Utils.parseDate(item.date));
		}

		return(dates);
	}

	/**
	 * Returns at once on the first candidate falling on the same calendar day, using the local
	 * day, month and year fields; otherwise the candidate with the smallest absolute time gap.
	 * Example: date 12th 15:00, candidates 10th and 13th at midnight give gaps of 2 days 15 hours
	 * and 9 hours, so the 13th wins.
	 */
	private String getNearestDate(Date date, Collection<Date> dates)
	{
		Date    result = date;
		// Starting at Long.MAX_VALUE makes the first candidate always win the first comparison.
		long    delta = Long.MAX_VALUE;

		for(Date date_tmp : dates)
		{
			if(date_tmp.getDate() == date.getDate() && date_tmp.getMonth() == date.getMonth() && date_tmp.getYear() == date.getYear())
			{
				result = date_tmp;
				break;
			}

			long delta_tmp = date.getTime() - date_tmp.getTime();
			if(Math.abs(delta_tmp) < Math.abs(delta))
			{
				delta = delta_tmp;
				result = date_tmp;
			}
		}

		return(Utils.formatDate(result));
	}

    /**
     * Only candidates strictly after the date qualify (negative gap), and the smallest gap wins.
     * Example: date the 12th, candidates 10th, 13th and 15th give the 13th; with only the 10th,
     * the date itself comes back.
     */
    private String getNextNearestDate(Date date, Collection<Date> dates)
    {
        Date    result = date;
        long    delta = Long.MAX_VALUE;

        for(Date date_tmp : dates)
        {
            long delta_tmp = date.getTime() - date_tmp.getTime();

            if(delta_tmp < 0 && Math.abs(delta_tmp) < Math.abs(delta))
            {
                delta = delta_tmp;
                result = date_tmp;
            }
		}

        return(Utils.formatDate(result));
    }

    /**
     * The mirror of getNextNearestDate: only candidates strictly before the date qualify, so with
     * candidates 10th and 13th and date the 12th the result is the 10th.
     */
    private String getPreviousNearestDate(Date date, Collection<Date> dates)
    {
        Date    result = date;
        long    delta = Long.MAX_VALUE;

        for(Date date_tmp : dates)
        {
            long delta_tmp = date.getTime() - date_tmp.getTime();
            if(delta_tmp > 0 && Math.abs(delta_tmp) < Math.abs(delta))
            {
                delta = delta_tmp;
                result = date_tmp;
            }
        }

        return(Utils.formatDate(result));
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View result;
		// Rows are cached on the item itself and never on convertView, so each item keeps one view
		// for the screen's lifetime and convertView is ignored; another screen builds its own.
		ViewableScheduleItem item = mViewableSchedule.get(position);

		Log.d("SBE/getPLView", "POS:" + position + ":item:" + item.id);

		if(mInflater == null)
			mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A view built under another context belongs to another screen, so the row is rebuilt for
		// this one.
		if(item.scheduleView != null && item.scheduleView.getContext() == mContext)
		{
            // Reuse the view already built for this item
            result = item.scheduleView;
		}
		else
		{
			ViewableScheduleItem prevItem = null;
			// Row 0 of the current list is the reference: each new row and its predecessor get its
			// hours as slot start.
			ViewableScheduleItem startItem = mViewableSchedule.get(0);

			result = mInflater.inflate(R.layout.program_list_item_pager, null, false);

			item.setSlotStart(startItem.getHours());
			result.setTag(item);

			// Assigned before openSubitemsHelper runs below, since that helper finds the subitems
			// container through item.scheduleView.
			item.scheduleView = result;

			if(position > 0)
				prevItem = mViewableSchedule.get(position - 1);

            if(prevItem != null)
                prevItem.setSlotStart(startItem.getHours());

			// The third argument is 1 only for a favourite that is not a service item, otherwise
			// 0.
			ListItemPagerAdapter viewPagerAdapter = new ListItemPagerAdapter(mContext, item, item.isFavorite && !item.is_service ? 1 : 0, mIsFavouriteFragment, prevItem);
			ViewGroup             viewGroup       = (ViewGroup)result.findViewById(R.id.linearLayoutContainer);
            ViewGroup             vgContainer     = (ViewGroup)result.findViewById(R.id.viewPagerContainer);

            viewPagerAdapter.setPrevItem(prevItem);
            vgContainer.addView(viewPagerAdapter.initItemMain());

            if ( item.isFavorite && mIsFavouriteFragment )
			{
			}

			// A session left open is reopened on its fresh row; the new view's subitems container
			// is empty, so its reports are inflated again. Favourites mode never opens sessions.
			if(item.isSession && item.isOpened && !mIsFavouriteFragment )
			{
				item.isOpened = false;
				openSubitemsHelper(viewGroup, item);
			}

			// Sessions get only the open/close listener and other rows only the click listener, so
			// tapping a session never opens a report screen.
			if(item.isSession)
				viewPagerAdapter.setOnSubitemsListener(new OnSubitemsListener()
				{

					@Override
					public void onOpenSubitems(View view)
					{
						ViewableScheduleItem item = (ViewableScheduleItem)view.getTag();
						openSubitemsHelper(getContainer(view), item);
					}

					@Override
					public void onCloseSubitems(View view)
					{
						ViewableScheduleItem item = (ViewableScheduleItem)view.getTag();
						// Closes through the item's cached row rather than the passed view, so it
						// works wherever the tap came from.
						closeSubitemsHelper((ViewGroup)item.scheduleView.findViewById(R.id.subitems), item);
					}

				});
			else
				viewPagerAdapter.setOnItemClickListener(new OnItemClickListener()
				{
					@Override
					public void onItemClick(View view)
					{
						onItemClickListenerHelper(view);
					}
				});

			viewPagerAdapter.setOnReminderChangeListener(new OnReminderChangeListener()
			{
				@Override
				public void onReminderChanged(View view)
				{
					ViewableScheduleItem item = (ViewableScheduleItem)view.getTag();
					onReminderChangedHelper(item);
				}
			});

			viewPagerAdapter.setOnFavoriteChangeListener(new OnFavoriteChangeListener()
			{
				@Override
				public void onFavoriteChanged(ListItemPagerAdapter adapter, View view)
				{
					onFavoriteChangedHelper(adapter, view);
				}});
		}

		return(result);
	}

    /**
     * The timer fires once after 500 ms, posts the swipe to the Handler's thread, then cancel()
     * stops the 10 s repeat. The Handler is bound to the calling thread, so this must be called
     * from a thread with a Looper, such as the UI thread.
     */
    private void swipeViewPager(ListItemViewPager viewPagerContainer, int page, View view)
    {
        final Handler handler = new Handler();

        final Runnable Update = new Runnable()
        {
            public void run()
            {
                viewPagerContainer.setCurrentItem(page, true);
                onFavoriteChangedHelper((ListItemPagerAdapter) viewPagerContainer.getAdapter(), view);
            }
        };

        Timer swipeTimer = new Timer();
        swipeTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                handler.post(Update);
                cancel();
            }
        }, 500, 10000);
    }

    /**
     * Opens the report screen on top of the sliding menu with the item's id and service flag;
     * service or non-clickable items do nothing.
     */
    private void onItemClickListenerHelper(View view)
	{
		ViewableScheduleItem item = (ViewableScheduleItem)view.getTag();

		if(!item.is_service && item.is_clickable)
		{
			Bundle args = new Bundle();

			args.putInt("report_id", item.id);
			args.putBoolean("is_service", item.is_service);

			Fragment reportTabFragment = new ReportTabFragment();

			SlidingMenuActivity slidingMenuActivity = SlidingMenuActivity.getSlidingMenuActivity(mContext);

			if(slidingMenuActivity != null && reportTabFragment != null)
			{
				reportTabFragment.setArguments(args);
				slidingMenuActivity.putContentOnTop(reportTabFragment);
			}
		}
	}

	/**
	 * Climbs two parents from the tapped view and searches for the row container there; any
	 * failure along the way, such as a missing parent, yields null.
	 */
	private ViewGroup getContainer(View view)
	{
		ViewGroup viewGroup;

		try
		{
			viewGroup = (ViewGroup)((View)view.getParent().getParent()).findViewById(R.id.linearLayoutContainer);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			viewGroup = null;
		}

		return(viewGroup);
	}

	/**
	 * Reports are inflated only while the subitems container is empty, so reopening a session only
	 * shows the rows built earlier. Each report row keeps its own listeners and caches its view on
	 * the report item.
	 */
	private void openSubitemsHelper(ViewGroup viewGroup, ViewableScheduleItem item)
	{
		item.isOpened = true;

		ViewGroup viewGroupSubitems = (ViewGroup)item.scheduleView.findViewById(R.id.subitems);

		if(viewGroupSubitems != null && viewGroupSubitems.getChildCount() == 0)
		{
			ArrayList<ViewableScheduleItem> reports = mAllViewableSessions.get(item.id);

			for(ViewableScheduleItem reportInfo : reports)
			{
				View view = mInflater.inflate(R.layout.program_list_item_pager, null, false);

				view.setTag(reportInfo);

				reportInfo.scheduleView = view;

				ListItemPagerAdapter viewPagerAdapter = new ListItemPagerAdapter(mContext, reportInfo, reportInfo.is_service ? 0 : 1, mIsFavouriteFragment, reportInfo);

				viewGroupSubitems.addView(viewPagerAdapter.initItemMain());

				if(!reportInfo.is_service)
				{
				}

				viewPagerAdapter.setOnReminderChangeListener(new OnReminderChangeListener()
				{
					@Override
					public void onReminderChanged(View view)
					{
						ViewableScheduleItem item = (ViewableScheduleItem)view.getTag();
						onReminderChangedHelper(item);
					}
				});

				viewPagerAdapter.setOnItemClickListener(new OnItemClickListener()
				{
					@Override
					public void onItemClick(View view)
					{
						onItemClickListenerHelper(view);
					}
				});

				viewPagerAdapter.setOnFavoriteChangeListener(new OnFavoriteChangeListener()
				{
					@Override
					public void onFavoriteChanged(ListItemPagerAdapter adapter, View view)
					{
						onFavoriteChangedHelper(adapter, view);
					}});
			}
		}
		viewGroupSubitems.setVisibility(View.VISIBLE);
	}

	/**
	 * Only hides the container; the inflated report rows stay and are reused by the next open.
	 */
	private void closeSubitemsHelper(ViewGroup viewGroup, ViewableScheduleItem item)
	{
		item.isOpened = false;

        if(viewGroup != null)
		    viewGroup.setVisibility(View.GONE);
	}

	/**
	 * Stores the reminder for the item through DbHelper, passing its interval, parsed date, title,
	 * full date and place.
	 */
	private void onReminderChangedHelper(ViewableScheduleItem item)
	{
		DbHelper.updateReminder(mContext, item.id, item.timeInterval(), item.parseDate(), item.title, item.getFullDate(), item.place);
	}

	/**
	 * True when any report of the session is selected; a session without a reports list is never
	 * favourite.
	 */
	private boolean isSessionFavourite(ViewableScheduleItem session)
	{
		boolean result = false;

		ArrayList<ViewableScheduleItem> itemsOfSession = mAllViewableSessions.get(session.id);
		if(itemsOfSession != null)
		{
			for(ViewableScheduleItem currentItem : itemsOfSession)
			{
				if ( currentItem.isSelected() )
				{
                    result = true;
					break;
				}
			}
		}

		return(result);
	}

	/**
	 * Looks up the item's own session by session_id, unmarks every other selected report in it and
	 * returns them.
	 */
	private ArrayList<ViewableScheduleItem> clearFavouriteInSession(ViewableScheduleItem item)
	{
		ArrayList<ViewableScheduleItem> cleared = new ArrayList<ViewableScheduleItem>() {};
		ArrayList<ViewableScheduleItem> itemsOfSession = mAllViewableSessions.get(item.session_id);

		if(itemsOfSession != null)
		{
			for(ViewableScheduleItem currentItem : itemsOfSession)
			{
				if ( currentItem.id != item.id && currentItem.isSelected() )
                {
                    currentItem.isFavorite = false;
                    cleared.add(currentItem);

				}
			}
		}

		return(cleared);
	}

	/**
	 * Unavailable items ignore the tap. Items with no registration mode or "none" toggle the
	 * favourite flag locally and post the full favourites list; other modes go through server
	 * registration instead.
	 */
	private void onFavoriteChangedHelper(ListItemPagerAdapter adapter, View view)
	{
		ViewableScheduleItem item = (ViewableScheduleItem)view.getTag();

		if(item.is_available)
        {
            // Computed before any flag flips, but it already reflects the state after the tap,
            // since getFavouritesListHelper inverts this item's flag.
            ArrayList<Integer> favouritesList = getFavouritesList(mAllViewableSchedule, mAllViewableSessions, item);
            final ApiService apiService = ((SlidingMenuActivity)mContext).getApiService();

            if(item.registration_mode == null || "none".equals(item.registration_mode))
            {
                applyItemToggle(item, view, adapter, false);

                apiService.postPersonalReports(favouritesList, null, null);
            }
            else
            {
                if(NetworkUtil.getConnectivityStatus(mContext) == NetworkUtil.TYPE_NOT_CONNECTED)
                {
                    ViewUtils.createToastDialog((Activity) mContext, mContext.getString(R.string.no_network_connection),
                        Toast.LENGTH_LONG).show();
                }

                ContactInfo me = EventApplication.getInstance().getUserInfo().me;

                // Guests, or events with report registration hidden, only get a prompt to log in
                // or register.
                if(me.isGuest() || !(EventApplication.getInstance().getEventInfo().contentVisibility.getReportRegistration()))
                {
                    ViewUtils.createToastDialog((Activity) mContext, mContext.getString(R.string.login_or_register),
                            Toast.LENGTH_LONG).show();

                }
                else
                {
                    // A "closed" registration mode leaves the tap without effect.
                    if(!("closed".contentEquals(item.registration_mode)))
                    {


                        final ViewableScheduleItem finalItem = item;
                        final View finalView = view;
                        final ListItemPagerAdapter finalAdapter = adapter;
                        final ProgressDialog progressDialog = new ProgressDialog(mContext);

                        progressDialog.setIndeterminate(true);
                        progressDialog.setMessage(mContext.getString(R.string.checking_quota));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);

                        // Unregistering asks for confirmation before sending "delete", registering
                        // sends "add" at once; the spinner cannot be dismissed by the user, so
                        // only the callbacks close it. On success isRegistered flips; on failure
                        // the server's message is shown, or a fallback string when it is null.
                        if (item.isSelected()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setMessage(R.string.sure_to_unregister);
                            builder.setCancelable(true);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    progressDialog.show();
                                    apiService.postReportRegistration(finalItem, "delete",
                                            new ApiResponseRunnable() {
                                                @Override
                                                public void run() {
                                                    progressDialog.dismiss();
                                                    applyItemToggle(finalItem, finalView, finalAdapter, true);
                                                }

                                            },
                                            new ApiResponseRunnable() {
                                                @Override
                                                public void run() {
                                                    progressDialog.dismiss();

                                                    String msg = getApiMessage();

                                                    if (msg == null)
                                                        msg = mContext.getString(R.string.unregister_denied);

                                                    ViewUtils.createToastDialog((Activity) mContext, msg, Toast.LENGTH_LONG).show();
                                                }
                                            });

                                }
                            });
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        } else {
                            progressDialog.show();

                            apiService.postReportRegistration(finalItem, "add",
                                    new ApiResponseRunnable() {
                                        @Override
                                        public void run() {
                                            applyItemToggle(finalItem, finalView, finalAdapter, true);
                                            progressDialog.dismiss();
                                        }

                                    },
                                    new ApiResponseRunnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                            String msg = getApiMessage();

                                            if (msg == null)
                                                msg = mContext.getString(R.string.quota_exceeded);

                                            ViewUtils.createToastDialog((Activity) mContext, msg, Toast.LENGTH_LONG).show();
                                        }
                                    });
                        }
                    }
                }
            }
        }
	}

	/**
	 * register flips isRegistered, otherwise isFavorite; then applyChanges updates the row and may
	 * drop it from the favourites list.
	 */
	private void applyItemToggle(ViewableScheduleItem item, View view, ListItemPagerAdapter adapter, boolean register)
    {
        ArrayList<ViewableScheduleItem> cleared = new ArrayList<ViewableScheduleItem>();

        if(register)
        {
            item.isRegistered = !item.isRegistered;
        }
        else
        {
            item.isFavorite = !item.isFavorite;
        }

        applyChanges(adapter, view, item);

        for(ViewableScheduleItem currentItem : cleared)
        {
            if(currentItem.scheduleView != null)
                applyChanges(adapter, currentItem.scheduleView, currentItem);
        }

        // In favourites mode, deselecting the last selected report of a session unmarks it.
        if(mIsFavouriteFragment && !item.isSelected() && item.parentItem != null)
            item.parentItem.isFavorite = isSessionFavourite(item.parentItem);
	}

	/**
	 * Collects the favourite ids of the top-level schedule and of every session's reports, with
	 * the given item counted in its toggled state.
	 */
	public static ArrayList<Integer> getFavouritesList(ArrayList<ViewableScheduleItem> data,
	                                                   SparseArray<ArrayList<ViewableScheduleItem>> mAllViewableSessions,
	                                                   ViewableScheduleItem item)
	{
		ArrayList<Integer> favouritesList = new ArrayList<Integer>()
		{};

		favouritesList.addAll(getFavouritesListHelper(data, item));

		int size = mAllViewableSessions.size();
		for(int i = 0; i < size; i++)
		{
			int               key   = mAllViewableSessions.keyAt(i);
			ArrayList<ViewableScheduleItem> items = mAllViewableSessions.valueAt(i);

			favouritesList.addAll(getFavouritesListHelper(items, item));
		}

		return(favouritesList);
	}

	public static ArrayList<Integer> getFavouritesListHelper(ArrayList<ViewableScheduleItem> items, ViewableScheduleItem item)
	{
		ArrayList<Integer> favouritesList = new ArrayList<Integer>()
		{};

		for(ViewableScheduleItem currentItem : items)
		{
			// Other items count when favourite; the tapped item counts only when it is not yet
			// favourite. Example: favourites 3 and 5, tapping 5 gives [3], tapping 7 gives [3, 5,
			// 7].
			if ((currentItem.id != item.id && currentItem.isFavorite)
            || (currentItem.id == item.id && !item.isFavorite ))
			{
				favouritesList.add(currentItem.id);
			}

		}

		return(favouritesList);
	}

	/**
	 * In favourites mode an item that stopped being favourite leaves both lists, first match by id
	 * only. Registration changes never remove a row because only isFavorite is tested; the row is
	 * refreshed through its pager adapter either way.
	 */
	private void applyChanges(ListItemPagerAdapter adapter, View view, ViewableScheduleItem item)
    {
        if(mIsFavouriteFragment && !item.isFavorite)
        {
            notifyDataSetChanged();

            for(ViewableScheduleItem i : mOriginalViewableSchedule)
            {
                if(i.id == item.id)
                {
                    mOriginalViewableSchedule.remove(i);
                    break;
                }
            }

            // While both fields still point to the same list, the removal above already happened
            // and this loop finds nothing.
            for(ViewableScheduleItem i : mViewableSchedule)
            {
                if(i.id == item.id)
                {
                    mViewableSchedule.remove(i);
                    break;
                }
            }

            notifyDataSetInvalidated();
        }

        adapter.updateAdapter(view);
	}

	@Override
	public int getCount()
	{
		return(mViewableSchedule.size());
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// Filterable overrides
	// ///////////////////////////////////////////////////////////////////////////////

	@Override
	public Filter getFilter()
	{
		// The constraint is a date string matched exactly against item.date; performFiltering runs
		// on the Filter's worker thread and publishResults on the UI thread, which is where the
		// shown list is swapped.
		return new Filter()
		{
			@Override
			protected FilterResults performFiltering(CharSequence charSequence)
			{
				String newDate = charSequence.toString();
				ArrayList<ViewableScheduleItem> viewableSchedule = applyFilters(newDate);

				FilterResults filterResults = new FilterResults();
				filterResults.count = viewableSchedule.size();
				filterResults.values = viewableSchedule;

				return(filterResults);
			}

			@Override
			protected void publishResults(CharSequence charSequence, FilterResults filterResults)
			{
				mViewableSchedule = (ArrayList<ViewableScheduleItem>)filterResults.values;
				notifyDataSetChanged();
			}
		};
	}

	/**
	 * Keeps items of the mode's list whose date string equals newDate and whose category passes.
	 * Example: filter {2} drops an item of category 5; filter {0, 2} or an empty filter keeps
	 * every item of that date.
	 */
	private ArrayList<ViewableScheduleItem> applyFilters(String newDate)
	{
		ArrayList<ViewableScheduleItem> filteredViewableSchedule = new ArrayList<ViewableScheduleItem>();

		for(ViewableScheduleItem currentItem : mOriginalViewableSchedule)
		{

			if(currentItem.date.equals(newDate) && (categoriesFilter == null || categoriesFilter.size() == 0 || categoriesFilter.contains(currentItem.category_id) || categoriesFilter.contains(0)))
			{
				filteredViewableSchedule.add(currentItem);
			}
		}

		return(filteredViewableSchedule);
	}

	/**
	 * Writes the static field, so every adapter sees the new set; notifyDataSetChanged does not
	 * refilter, so the shown list changes only on the next filter run.
	 */
	public void setCategoriesFilter(List<Integer> categories)
	{
		this.categoriesFilter = new HashSet<Integer>(categories);
		notifyDataSetChanged();
	}

	public void setCategoriesFilter(Set<Integer> categories)
	{
		this.categoriesFilter = new HashSet<Integer>(categories);
		notifyDataSetChanged();
	}

	/**
	 * In favourites mode the rebuild also recomputes sessions' marks and reports' parent links.
	 * mAllDates is not rebuilt, so dates added by the update are not reachable through
	 * getNearestDate.
	 */
	@Override
	public void onDataUpdated()
	{
		// As in the constructor, the non-favourite mode here shows the whole schedule, including
		// selected items, though as the shared list rather than a copy. No notifyDataSetChanged is issued, so the caller
		// must refresh the list.
		mOriginalViewableSchedule = mIsFavouriteFragment ? filterFavouriteSchedule(mAllViewableSchedule) : mAllViewableSchedule;
		mViewableSchedule = mOriginalViewableSchedule;

		Log.d("SBE/ProgramListAdapter", "Fave:" + mIsFavouriteFragment + ":Date:" + getCurrentDate() + ":" + mViewableSchedule.size() + ":" + mAllViewableSchedule.size());
	}
}
