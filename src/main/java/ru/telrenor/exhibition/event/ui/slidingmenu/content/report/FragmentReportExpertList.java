/*
 * Builds a report's speaker and moderator rows and its audience question list, and keeps the
 * questions in step with the server. onCreateView adds one row per contact through ExpertAdapter
 * and tags each row with its ContactInfo; onClick then opens that contact's ProfileFragment.
 * onResume subscribes to server pushes, shows any questions cached for this report, then requests
 * fresh ones. handleServerNotification refetches when a "report_question" push names this report.
 * showQuestions caches and renders each list, and tapping a like counter posts a like and shows
 * the returned count.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.report;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONArray;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ConferenceInfo;
import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.model.ReportQuestion;
import ru.telrenor.exhibition.event.service.ApiResponseRunnable;
import ru.telrenor.exhibition.event.service.NetworkUtil;
import ru.telrenor.exhibition.event.ui.base.BaseFragmentWithHeader;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.profile.ProfileFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.ServerNotificationsHandler;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;

public class FragmentReportExpertList extends BaseFragmentWithHeader implements View.OnClickListener, ServerNotificationsHandler {

    private static int mItemName = R.string.report;

    private ReportInfo mReport;

    /**
     * Static cache of the last question array per report id, shared by all instances for the life
     * of the process, so a reopened report shows its questions before the network reply arrives.
     */
    static HashMap<Integer, JSONArray> reportQuestions = new HashMap<Integer, JSONArray>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report_expert_list, null);

        EventApplication.getInstance().getUserInfo();

        final int report_id = getArguments().getInt("report_id");
        mReport = EventApplication.getInstance().getEventInfo().findReportById(report_id);
        final ConferenceInfo event = getEventInfo();

        LinearLayout linearLayoutReportFooter = view.findViewById(R.id.linearLayoutReportFooter);
        linearLayoutReportFooter.setVisibility(View.GONE);


        // The header becomes the first child of the listViewExperts ViewGroup. Rows are appended
        // by hand with addView rather than through setAdapter, so the two adapters serve only to
        // build rows.
        View headerView = inflater.inflate(R.layout.experts_report_list_header, null);
        ViewGroup listViewExperts = view.findViewById(R.id.listViewExperts);
        listViewExperts.addView(headerView);

        ExpertAdapter mExpertAdapter = new ExpertAdapter(getActivity(), mReport.speaker_info);
        ExpertAdapter mModeratorAdapter = new ExpertAdapter(getActivity(), mReport.moderators);

        final View askQuestionButton = view.findViewById(R.id.askQuestionButton);
        // Starts hidden. It becomes visible if any speaker has questions available, and the last
        // branch below also shows it whenever the report has at least one speaker or moderator.
        askQuestionButton.setVisibility(View.GONE);
        askQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openQuestionFragment();
            }
        });

        if(mReport.speaker_info.size() > 0) {
            for (int i = 0; i < mReport.speaker_info.size(); i++) {
                // Passing no convertView inflates a fresh view for every speaker. The tag links
                // the row to its ContactInfo for onClick.
                View v = mExpertAdapter.getView(i, null, null);
                listViewExperts.addView(v);
                v.setTag(mReport.speaker_info.get(i));
                v.setOnClickListener(this);
            }

            // Checks every speaker without stopping early; one speaker for whom
            // isQuestionsAvailable returns true is enough to show the button.
            for(ContactInfo info : mReport.speaker_info) {
                if(event.isQuestionsAvailable(report_id, info.id)) {
                    askQuestionButton.setVisibility(View.VISIBLE);
                }
            }
        }

        if(mReport.moderators.size() > 0) {
            // The moderator header is added only when moderators exist, after all speaker rows.
            View moderatorHeader = inflater.inflate(R.layout.moderator_header, null);
            listViewExperts.addView(moderatorHeader);

            for (int i = 0; i < mReport.moderators.size(); i++) {
                View v = mModeratorAdapter.getView(i, null, null);
                listViewExperts.addView(v);
                v.setTag(mReport.moderators.get(i));
                v.setOnClickListener(this);
            }
        }

        // With neither speakers nor moderators, the header shows the no-experts message and the
        // question button stays hidden.
        if (mReport.speaker_info.size() == 0 && mReport.moderators.size() == 0) {
            TextView textViewTitleNoExperts = headerView.findViewById(R.id.textViewTitleNoExperts);
            textViewTitleNoExperts.setVisibility(View.VISIBLE);
            textViewTitleNoExperts.setText(R.string.no_experts_available);

            linearLayoutReportFooter.setVisibility(View.GONE);

        } else {
            askQuestionButton.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        // Each clickable row was tagged with its ContactInfo in onCreateView, so the tapped
        // contact's id becomes the profile's "user_id" argument.
        ContactInfo contactInfo = (ContactInfo) view.getTag();

        Bundle args = new Bundle();
        args.putInt("user_id", contactInfo.id);

        Fragment expertDetailFragment = new ProfileFragment();

        SlidingMenuActivity slidingMenuActivity = SlidingMenuActivity.getSlidingMenuActivity(getActivity());

        // Nothing is opened if getSlidingMenuActivity returns null for the current activity.
        if (slidingMenuActivity != null && expertDetailFragment != null) {
            expertDetailFragment.setArguments(args);
            ReportTabFragment backF = new ReportTabFragment();
            Bundle params = new Bundle();
            params.putInt("report_id", getArguments().getInt("report_id"));
            backF.setArguments(params);
            slidingMenuActivity.putContentOnTop(expertDetailFragment);
        }
    }

    @Override
    public boolean showDescription() {
        return true;
    }

    @Override
    public void onPause() {
        // The root view is hidden while paused and shown again in onResume.
        if(getView() != null) {
            getView().setVisibility(View.GONE);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        if(getView() != null) {
            getView().setVisibility(View.VISIBLE);
        }

        super.onResume();

        ((SlidingMenuActivity)getActivity()).subscribeForServerUpdates(this);

        // Cached questions for this report are drawn at once. The request below then replaces both
        // the cache and the rows through showQuestions.
        JSONArray list = reportQuestions.get(mReport.id);
        if(list != null) {
            showQuestions(list);
        }

        getApiService().getReportQuestions(mReport.id, new ApiResponseRunnable() {
            @Override
            public void run() {
                // If the reply has no "data" array, optJSONArray yields null, which showQuestions
                // stores before its failure is logged.
                showQuestions(response.data.optJSONArray("data"));
            }
        }, null);
    }

    @Override
    public void onDestroy() {
        // The activity may be gone or of another type by now. Any exception is logged so that
        // super.onDestroy still runs.
        try {
            ((SlidingMenuActivity) getActivity()).unsubscribeFromServerUpdates(this);
        } catch (Exception ex) {
            Log.e("SBE/ExperList", ex.getMessage(), ex);
        }

        super.onDestroy();
    }






    /**
     * Stores the list in the cache before rendering, so the cache is updated even if the view is
     * already gone. It then replaces every child of question_list with one report_question row per
     * element. Any exception is logged, keeping the rows added before it.
     */
    void showQuestions(final JSONArray list) {
        try {
            reportQuestions.put(mReport.id, list);

            ViewGroup target = (ViewGroup)getView().findViewById(R.id.question_list);
            target.removeAllViews();

            Log.d("SBE/Question", "Size:" + list.length()) ;
            for(int i=0; i < list.length(); i++) {
                ReportQuestion question = new ReportQuestion(list.optJSONObject(i));

                View item = View.inflate(getActivity(), R.layout.report_question, null);
                ((TextView)item.findViewById(R.id.text)).setText(question.text);
                ((TextView)item.findViewById(R.id.author_name)).setText(question.author_name);
                // The author line is hidden when the name is null or empty.
                if(TextUtils.isEmpty(question.author_name)) {
                    item.findViewById(R.id.author_name).setVisibility(View.GONE);
                }

                ((TextView)item.findViewById(R.id.likes_count)).setText(question.likes_count + " нравится");
                target.addView(item);

                // The question travels in the counter's tag, so the listener reads it back from
                // the tapped view.
                item.findViewById(R.id.likes_count).setTag(question);
                item.findViewById(R.id.likes_count).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // When offline, a toast is shown and no request is sent.
                        if (NetworkUtil.getConnectivityStatus(getActivity()) == NetworkUtil.TYPE_NOT_CONNECTED) {
                            ViewUtils.createToastDialog(getActivity(), "Нет подключения к Интернет", Toast.LENGTH_LONG).show();
                        } else {
                            ReportQuestion q = (ReportQuestion)v.getTag();
                            Log.e("SBE/ReportQuestions" , "Question:" + q);
                            BaseItemFragment.getApiService().postQuestionLike(mReport.id, q.id, new ApiResponseRunnable() {
                                @Override
                                public void run() {
                                    try {
                                        // v is the likes_count TextView itself, and findViewById
                                        // matches a view's own id, so the tapped counter receives
                                        // the server's new count. A missing likes_count gives 0; a
                                        // missing "data" object throws and is logged.
                                        String likes = response.data.optJSONObject("data").optInt("likes_count") + " нравится";
                                        ((TextView)v.findViewById(R.id.likes_count)).setText(likes);
                                    } catch (Exception ex) {
                                        Log.e("SBE/ReportQuestions", ex.getMessage(), ex);
                                    }
                                }
                            }, null);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            Log.e("SBE/ReportQuestions", ex.getMessage(), ex);
        }
    }








    /**
     * Opens ReportQuestionFragment on top of the content, passing this report's id as "report_id".
     */
    void openQuestionFragment() {
        Bundle params = new Bundle();
        params.putInt("report_id", mReport.id);
        Fragment questionFragment = new ReportQuestionFragment();
        questionFragment.setArguments(params);
        ((SlidingMenuActivity)getActivity()).putContentOnTop(questionFragment);
    }

    
    
    
    @Override
    public boolean canHandleServerNotification(Bundle extras) {
        // Only pushes whose alert_type is "report_question" are accepted.
        String alertType = extras.getString("alert_type");
        return "report_question".equals(alertType);
    }

    @Override
    public void handleServerNotification(Bundle arguments, long push_id) {
        Object oid = arguments.get("id");
        // The id may arrive as any object and is parsed from its string form, so "42" becomes 42.
        // A missing id becomes 0, and questions are refetched only when the id equals this
        // report's.
        int reportId = oid == null ? 0 : Integer.valueOf(oid.toString());
        if(mReport.id == reportId) {
            getApiService().getReportQuestions(mReport.id, new ApiResponseRunnable() {
                @Override
                public void run() {
                    showQuestions(response.data.optJSONArray("data"));
                }
            }, null);
        }
    }
}
