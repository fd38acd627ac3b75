/*
 * Lets the user pick whom to ask about a report: its speakers and then its moderators appear in
 * one list. Tapping a person, or the general ask button, opens ReportQuestionFragmentSend for that
 * report, passing the chosen person as the speaker_id argument, with 0 meaning no particular
 * person.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.report;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.ui.base.BaseFragmentWithHeader;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.mea.medlab2018.R;

public class ReportQuestionFragment extends BaseFragmentWithHeader {
	private static int mItemName = R.string.report_question;

	private ReportInfo mReport;

	ContactInfo speaker = null;

	public ReportQuestionFragment() {
	}
	
	/**
	 * Returns a fixed literal as the header title instead of a resource string.
	 */
	@Override
	public String getHeaderTitle(Activity activity) {
		return "Вопрос";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_report_question, null);
		
		// report
		int report_id = getArguments().getInt("report_id");
		mReport = EventApplication.getInstance().getEventInfo().findReportById(report_id);
		
		getEventInfo();
		
		// fill experts on screen
		ViewGroup listViewExperts = (ViewGroup)view.findViewById(R.id.listViewExperts);
		// Speakers and moderators share listViewExperts, speakers first, each row tagged with its
		// ContactInfo so the click handler can pass it on; the size checks only skip loops that
		// would run zero times anyway.
		ExpertAdapter mExpertAdapter = new ExpertAdapter(getActivity(), mReport.speaker_info);
		
		if (mReport.speaker_info.size() > 0) {
			for (int i=0; i<mReport.speaker_info.size(); i++) {
				View v = mExpertAdapter.getView(i, null, null);
				listViewExperts.addView(v);
				v.setTag(mReport.speaker_info.get(i));
				v.setOnClickListener(new OnClickListener() {

				@Override
					public void onClick(View v) {
						selectSpeaker((ContactInfo)v.getTag(), v);
					}
		
				});
			}
		}
		
		ExpertAdapter mModeratorAdapter = new ExpertAdapter(getActivity(), mReport.moderators);
		if (mReport.moderators.size() > 0) {
			for (int i=0; i<mReport.moderators.size(); i++) {
				View v = mModeratorAdapter.getView(i, null, null);
				listViewExperts.addView(v);
				v.setTag(mReport.moderators.get(i));
				v.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						selectSpeaker((ContactInfo)v.getTag(), v);
					}
		
				});
			}
		}
		
		view.findViewById(R.id.askQuestionButton).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectSpeaker(null, null);
			}
		});
		
		return view;
	}
	
	/**
	 * Stores the choice in the speaker field and passes 0 as speaker_id when selected is null, as
	 * from askQuestionButton; the view argument is not read here.
	 */
	void selectSpeaker(ContactInfo selected, View v) {
		speaker = selected;

		Bundle params = new Bundle();
		params.putInt("report_id", mReport.id);
		params.putInt("speaker_id", (selected==null)?0:selected.id);
		
		Fragment questionFragment = new ReportQuestionFragmentSend();
		questionFragment.setArguments(params);
		((SlidingMenuActivity) getActivity()).putContentOnTop(questionFragment);					
	}
}
