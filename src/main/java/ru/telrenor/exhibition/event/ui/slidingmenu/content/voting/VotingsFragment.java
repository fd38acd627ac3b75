/*
 * Menu screen listing the event's polls in two sections, open and closed, each built as plain
 * child views rather than a scrolling list. The screen first fills itself from the cached event
 * data. It then asks the API service for fresh polls and rebuilds from the same data when the
 * callback runs. A tap on a row reads the poll stored in that row's tag. Depending on the poll's
 * state, the tap opens the answer form, opens the stats, shows a toast, or does nothing.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.voting;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;

import ru.telrenor.exhibition.event.model.PollInfo;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;

public class VotingsFragment extends BaseItemFragment implements View.OnClickListener
{
    // Identifier of the parameter that describes the poll id
    private static final String POLL_ID = "poll_id";

    /**
     * SampleAdapter reads mItemName and mItemIconSmall by reflection under these exact names, so
     * renaming them removes this screen's title and icon from the sliding menu.
     */
    private static int 	mItemName = R.string.item_votings;
	private static int	mItemIcon = R.drawable.ic_menu_votings;
	private static int	mItemIconSmall = R.drawable.ic_menu_votings_small;

	private VotingListAdapter   mAdapter;

    // Функция проверяет, имеет ли смысл выводить данный пункт в меню или нет
    public static boolean isVisibleForUser() 
    {
    	return (getEventInfo().contentVisibility.getPolls());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)

	{
    	View view;
		view = inflater.inflate(R.layout.slidingmenu_votings, null);
		// Fills the screen at once from the polls already held in the event info, before any
		// update arrives.
		reloadPolls(view);
		
		
		// The callback rebuilds through getView(), the fragment's current root. Anything thrown
		// while doing so is logged rather than passed on.
		getApiService().getUpdateForPolls(new Runnable() {
			
			@Override
			public void run() 
			{
				try
				{
					reloadPolls(getView());
				}
				catch (Throwable ex)
				{
					Log.e("SBE/Polls", ex.getMessage(), ex);
				}
			}
		});

        return view;
	}
	
	/**
	 * Splits polls into open and closed; each section, and the blank slate, is shown or hidden
	 * again on every reload.
	 */
	void reloadPolls(View view)
	{
		ArrayList<PollInfo> pollsCommon = new ArrayList<PollInfo>();
		ArrayList<PollInfo> pollsClosed = new ArrayList<PollInfo>();

        // Polls keep their source order inside each section.
        ArrayList<PollInfo> pollsAll = getEventInfo().polls;
		
		for (int i=0; i<pollsAll.size(); i++)
		{
			PollInfo poll = pollsAll.get(i);
			if (poll.isClosedState())
			{
				pollsClosed.add(poll);
			}
			else
			{
				pollsCommon.add(poll);
			}
		}
		
		// Each section wrapper is set to GONE or VISIBLE on every call, so a section that empties
		// out on a reload is hidden again.
		if (pollsCommon.size()==0) { view.findViewById(R.id.polls_wrapper_common).setVisibility(View.GONE); }
		else { view.findViewById(R.id.polls_wrapper_common).setVisibility(View.VISIBLE); }
		if (pollsClosed.size()==0) { view.findViewById(R.id.polls_wrapper_closed).setVisibility(View.GONE); }
		else { view.findViewById(R.id.polls_wrapper_closed).setVisibility(View.VISIBLE); }
		
		// The blank slate is shown only when there are no polls at all.
		if ((pollsCommon.size() + pollsClosed.size())==0) 
		{ 
			view.findViewById(R.id.polls_blank_slate).setVisibility(View.VISIBLE);
		}
		else { view.findViewById(R.id.polls_blank_slate).setVisibility(View.GONE); }
	
		// Both lists are always rebuilt, including an empty list, which is simply cleared.
		listPolls(R.id.polls_list_common, pollsCommon, view);
		listPolls(R.id.polls_list_closed, pollsClosed, view);
	}
	
	void listPolls(int listId, ArrayList<PollInfo> list, View view)
	{
		ViewGroup listView = (ViewGroup)view.findViewById(listId);
		// The adapter only acts as a row factory: rows are added directly to the container, not
		// through an AdapterView.
		VotingListAdapter adapter = new  VotingListAdapter(getActivity(), list);
		// Clearing first keeps repeated reloads from stacking duplicate rows.
		listView.removeAllViews();
		
		for (int i=0; i<list.size(); i++)
		{
			View out = adapter.getView(i, null, null);
			listView.addView(out);
			// onClick depends on this tag to find the poll for the tapped row.
			out.setTag(list.get(i));
			out.setOnClickListener(this);
		}
	}
	
	@Override
	public void onClick(View v)
	{
		// Four outcomes are possible. An open, unanswered poll opens PollFormFragment. A closed
		// poll with show_stats opens PollStatsFragment. A closed poll without stats does nothing.
		// An open, answered poll shows the "already answered" toast.
		PollInfo poll = (PollInfo)v.getTag();
		
		if (!poll.isClosedState() && !poll.is_answered) {
            Bundle args = new Bundle();
            // Both target fragments receive the poll id under the POLL_ID key.
            args.putInt(POLL_ID, poll.id);
            Fragment newContent = new PollFormFragment();
            newContent.setArguments(args);

            SlidingMenuActivity act = (SlidingMenuActivity)getActivity();
            act.putContentOnTop(newContent);
        } else if (poll.isClosedState()) {
            if (poll.show_stats)
            {
                Bundle args = new Bundle();
                args.putInt(POLL_ID, poll.id);
                Fragment newContent = new PollStatsFragment();
                newContent.setArguments(args);

                SlidingMenuActivity act = (SlidingMenuActivity)getActivity();
                act.putContentOnTop(newContent);
            }
        } else {
        	ViewUtils.createToastDialog(getActivity(),  getString(R.string.alert_poll_answered), Toast.LENGTH_LONG).show();
        }
	}

	@Override
    public String getHeaderTitle(Activity activity)

	{
		// Returns a fixed header text; the activity argument is not used.
		return "Голосование";
	}
}
