/*
 * Lists the polls attached to one report in two groups, open and closed, and opens the matching
 * screen for a tapped poll. onCreateView splits the event's polls by report_id and isClosedState,
 * hides an empty group and shows a blank slate when both are empty. listPolls adds one row per
 * poll with its PollInfo as the tag, and onClick reads that tag to choose between the answer form,
 * the results, or a toast.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.report;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.PollInfo;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.ui.base.BaseFragmentWithHeader;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.voting.PollFormFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.voting.PollStatsFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.voting.VotingListAdapter;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;

public class FragmentReportVotings extends BaseFragmentWithHeader implements OnClickListener {
	
	private static int mItemName = R.string.report;
	
	private ReportInfo mReport;
	
	public FragmentReportVotings() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_report_votings, null);
		
		// report
		int report_id = getArguments().getInt("report_id");
		mReport = EventApplication.getInstance().getEventInfo().findReportById(report_id);
		
		ArrayList<PollInfo> pollsCommon = new ArrayList<PollInfo>();
		ArrayList<PollInfo> pollsClosed = new ArrayList<PollInfo>();
		
		ArrayList<PollInfo> pollsAll = getEventInfo().polls;
		for (int i = 0; i < pollsAll.size(); i++) {
			PollInfo poll = pollsAll.get(i);
			// Polls of other reports are skipped; for example, with report_id 7 and polls for
			// reports 7, 7 and 3 where one of the first two is closed, each group gets one poll.
			if (poll.report_id == report_id) {
				if (poll.isClosedState())
					pollsClosed.add(poll);
				else
					pollsCommon.add(poll);
			}
		}
		
		if (pollsCommon.size() == 0)
			view.findViewById(R.id.polls_wrapper_common).setVisibility(View.GONE);
		
		if (pollsClosed.size() == 0)
			view.findViewById(R.id.polls_wrapper_closed).setVisibility(View.GONE);
		
		if (pollsCommon.size() + pollsClosed.size() == 0) {
			view.findViewById(R.id.polls_blank_slate).setVisibility(View.VISIBLE);
		}
			
		listPolls(R.id.polls_list_common, pollsCommon, view);
		listPolls(R.id.polls_list_closed, pollsClosed, view);
		
		return view;

	}
	
	/**
	 * Rows come straight from the adapter's getView; setting the poll as tag and this fragment as
	 * listener is what lets onClick find the poll.
	 */
	void listPolls(int listId, ArrayList<PollInfo> list, View view) {
		ViewGroup listView = (ViewGroup) view.findViewById(listId);
		VotingListAdapter adapter = new VotingListAdapter(getActivity(), list);
		for (int i=0; i<list.size(); i++) {
			View out = adapter.getView(i, null, null);
			listView.addView(out);
			out.setTag(list.get(i));
			out.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		PollInfo poll = (PollInfo) v.getTag();
		
		// An open poll not yet answered opens the form with poll and report ids; a closed poll
		// opens its statistics whether answered or not; an open answered poll only shows a toast.
		// Both navigations require the host to be a SlidingMenuActivity.
		if (!poll.isClosedState() && !poll.is_answered) {
			Bundle args = new Bundle();
			args.putInt("poll_id", poll.id);
			args.putInt("report_id", mReport.id);
			Fragment newContent = new PollFormFragment();
			newContent.setArguments(args);
			((SlidingMenuActivity) getActivity()).putContentOnTop(newContent);
		} else if (poll.isClosedState()) {
			Bundle args = new Bundle();
			args.putInt("poll_id", poll.id);
			Fragment newContent = new PollStatsFragment();
			newContent.setArguments(args);
			((SlidingMenuActivity) getActivity()).putContentOnTop(newContent);
		} else {
			ViewUtils.createToastDialog(getActivity(), getString(R.string.alert_poll_answered), Toast.LENGTH_LONG).show();			
		}
	}
	
}
