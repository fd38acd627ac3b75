/*
 * Adapter that turns each poll into a list row showing a status icon and the poll title. getView
 * builds a row from the reused view or a fresh inflation of list_item_poll and reads the poll from
 * mList, which the constructor fills and setPolls replaces before it asks attached views to
 * redraw.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.voting;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.telrenor.exhibition.event.model.PollInfo;
import ru.telrenor.mea.medlab2018.R;

public class VotingListAdapter extends ArrayAdapter<PollInfo>
{
    
    @SuppressWarnings("unused")
	Activity getActivity()
    {
        return mActivity;
    }

    /**
     * Stored only so getActivity can return it; rows are inflated through getContext().
     */
    Activity			   mActivity;
	
	ArrayList<PollInfo>		mList;

	/** Creates a new instance of VotingListAdapter */
	public VotingListAdapter(Activity activity, ArrayList<PollInfo> polls)
	{
		super(activity, R.layout.list_item_poll, polls);
		this.mActivity = activity;
		this.mList     = polls;
	}
	
    public void setPolls(ArrayList<PollInfo> polls)
    {
        mList = polls;
        notifyDataSetChanged();
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{	
		View view;
		
		// VotingsFragment always passes null here, so each of its rows is a fresh inflation.
		if (convertView!=null) { view = convertView; }
		else
		{
			view = View.inflate(getContext(), R.layout.list_item_poll, null);
		}

		// position indexes mList directly, so it must be below mList.size().
		PollInfo pollInfo = mList.get(position);

        ImageView pollStatusIcon = (ImageView)view.findViewById(R.id.poll_status_icon);

        // Icon
        int pollStatusIconId;
        // A closed poll gets the green mark when its stats are shown and the disabled icon
        // otherwise. An open poll gets the green mark once answered and the blue arrow before
        // that. For example, an open, unanswered poll gets ic_arrow_blue.
        if (pollInfo.isClosedState()) {
            if (pollInfo.show_stats)
            {
                pollStatusIconId = R.drawable.ic_mark_green;
            }
            else
            {
                pollStatusIconId = R.drawable.ic_disabled;
            }
        } else {
            if (pollInfo.is_answered)
                pollStatusIconId = R.drawable.ic_mark_green;
            else
                pollStatusIconId = R.drawable.ic_arrow_blue;
        }
        pollStatusIcon.setImageResource(pollStatusIconId);

        TextView titleView = (TextView)view.findViewById(R.id.poll_title);
        titleView.setText(pollInfo.title);

        return view;
	}	
}
