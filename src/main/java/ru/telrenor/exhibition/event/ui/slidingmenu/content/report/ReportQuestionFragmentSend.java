/*
 * Shows a form for sending a question about one report, optionally addressed to one speaker or
 * moderator. onCreateView resolves the report from the "report_id" argument. It then looks up
 * "speaker_id" first among the report's speakers and then among its moderators, shows the match
 * above the form and keeps it in speaker. The button runs askQuestion, which checks the text and
 * the connection before posting through the API service with the kept person's id, or 0 for
 * nobody. Success shows a thank-you dialog that clears the input when dismissed, and failure shows
 * an error dialog.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.report;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.service.NetworkUtil;
import ru.telrenor.exhibition.event.ui.base.BaseFragmentWithHeader;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;

public class ReportQuestionFragmentSend extends BaseFragmentWithHeader
{
	private static int mItemName = R.string.report_question;

	/**
	 * Set only when speaker_id matches a speaker or moderator; stays null otherwise, and
	 * askQuestion then sends 0 as the addressee.
	 */
	ContactInfo			speaker		= null;

	private ReportInfo	mReport;

	@Override
	public String getHeaderTitle(Activity activity)
	{
		// A missing or zero speaker_id means a question for everyone, which gets its own header
		// text.
		return getArguments().getInt("speaker_id", 0) == 0 ? "Вопрос для всех" : "Вопрос";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		@SuppressLint("InflateParams") View view = inflater.inflate(R.layout.fragment_report_question, null);

		view.findViewById(R.id.askQuestion).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				askQuestion();
			}
		});

		int report_id = getArguments().getInt("report_id");

		// The code below reads this report's speaker and moderator lists, so report_id must
		// resolve to a report.
		mReport = EventApplication.getInstance().getEventInfo().findReportById(report_id);
		getEventInfo();

		ExpertAdapter mExpertAdapter;
		ViewGroup listView = (ViewGroup) view.findViewById(R.id.listViewExperts);

		int speaker_id = getArguments().getInt("speaker_id", 0);
		boolean found_speaker = false;

		// из докладчиков
		mExpertAdapter = new ExpertAdapter(getActivity(), mReport.speaker_info);
		if (mReport.speaker_info.size() > 0)
		{
			for (int i = 0; i < mReport.speaker_info.size(); i++)
			{
				if (speaker_id == mReport.speaker_info.get(i).id)
				{
					speaker = mReport.speaker_info.get(i);

					// Builds the row for position i with no recycled view and no parent, tags it
					// with its contact and appends it to the speaker_info container; for example,
					// speaker_id 7 matching the second speaker adds row 1 and the loop stops.
					View v = mExpertAdapter.getView(i, null, null);
					v.setTag(mReport.speaker_info.get(i));
					((ViewGroup) view.findViewById(R.id.speaker_info)).addView(v);
					found_speaker = true;
					break;
				}
			}
		}

		// Moderators are searched only when no speaker matched; if neither list holds the id, the
		// container stays empty and speaker stays null.
		if (!found_speaker)
		{
			// из модераторов
			mExpertAdapter = new ExpertAdapter(getActivity(), mReport.moderators);
			if (mReport.moderators.size() > 0)
			{
				for (int i = 0; i < mReport.moderators.size(); i++)
				{
					if (speaker_id == mReport.moderators.get(i).id)
					{
						speaker = mReport.moderators.get(i);

						View v = mExpertAdapter.getView(i, null, null);
						v.setTag(mReport.moderators.get(i));
						((ViewGroup) view.findViewById(R.id.speaker_info)).addView(v);
						break;
					}
				}
			}
		}

		view.findViewById(R.id.headerWrapper).setVisibility(View.GONE);

		view.findViewById(R.id.questionForm).setVisibility(View.VISIBLE);
		return view;
	}

	private void askQuestion()
	{

		final EditText questionView = (EditText) getView().findViewById(R.id.question);

		final String text = questionView.getText().toString();

		// Checks run in order: empty text gets a prompt, then no connection gets a network
		// message, and only otherwise is anything sent.
		if (TextUtils.isEmpty(text))
		{
			ViewUtils.createToastDialog(getActivity(), "Пожалуйста, добавьте текст сообщения", Toast.LENGTH_LONG).show();
		}
		else if (NetworkUtil.getConnectivityStatus(getActivity()) == NetworkUtil.TYPE_NOT_CONNECTED)
		{
			ViewUtils.createToastDialog(getActivity(), R.string.no_network_connection_here, Toast.LENGTH_LONG).show();
		}
		else
		{
			final int report_id = mReport.id;
			final Runnable successHook = new Runnable()
			{
				@Override
				public void run()
				{
					Dialog d = ViewUtils.createToastDialog(getActivity(), "Спасибо, ваш вопрос отправлен на модерацию", Toast.LENGTH_LONG);
					d.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							// The input is cleared only after the user dismisses the thank-you
							// dialog, so the text stays visible until then.
							questionView.setText("");
						}
					});
					d.show();
				}
			};

			final Runnable failureHook = new Runnable()
			{
				@Override
				public void run()
				{
					ViewUtils.createToastDialog(getActivity(), getString(R.string.failed_send_question), Toast.LENGTH_LONG).show();
				}
			};

			boolean anonymous = ((CheckBox) getView().findViewById(R.id.anonymous)).isChecked();
			// The anonymous flag is read from the checkbox at send time, and the addressee id
			// falls back to 0 when no person was found.
			getApiService().postQuestionToReport(report_id, text, speaker == null ? 0 : speaker.id, anonymous, successHook, failureHook);
		}
	}

}
