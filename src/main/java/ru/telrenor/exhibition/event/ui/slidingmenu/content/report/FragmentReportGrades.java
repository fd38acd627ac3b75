/*
 * Lets the user rate a report with a SeekBar and send the mark to the server. initUI asks the
 * event options whether voting is allowed for the "report_id" argument; if it is not, only the
 * unavailable message is shown. When the report has no mark yet, the seek bar and evaluate button
 * are live and evaluate sends the chosen value. Otherwise the stored mark is shown read-only. A
 * successful send writes the mark into the shared ReportInfo, so reopening the screen takes the
 * read-only path.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.report;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.OptionsInfo;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.service.NetworkUtil;
import ru.telrenor.exhibition.event.ui.base.BaseFragmentWithHeader;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;

/**
 * Экран добавления оценки для доклада
 */
public class FragmentReportGrades extends BaseFragmentWithHeader {

    private static int mItemName = R.string.report;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_report_grades, null);

        return initUI(v);
    }

    private View initUI(final View view) {
        final LinearLayout linearLayoutContainer = (LinearLayout)view.findViewById(R.id.linearLayoutContainer);
        final TextView textViewRatingUnavailable = (TextView)view.findViewById(R.id.textViewRatingUnavailable);

        final int report_id = getArguments().getInt("report_id");
        final OptionsInfo options = EventApplication.getInstance().getEventInfo().options;
        boolean isVoteAllowed = options.isVoteAllowedForReport(report_id);

        final ReportInfo report = EventApplication.getInstance().getEventInfo().findReportById(report_id);

        if (isVoteAllowed) {
            final SeekBar seekBar = (SeekBar)view.findViewById(R.id.seekBar);
            final TextView hint = view.findViewById(R.id.hint);

            // The starting hint is always "5 / max" whatever the bar's current progress, for
            // example "5 / 10" when the maximum is 10.
            String hintString = String.format("5 / %d" , seekBar.getMax());
            hint.setText(hintString);

            // A negative my_mark means the user has not rated this report; zero or above is
            // treated as an existing mark.
            if(report.my_mark < 0) {
                view.findViewById(R.id.evaluate).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        evaluate(report, options, linearLayoutContainer, textViewRatingUnavailable);
                    }
                });

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The hint follows the thumb, for example progress 7 with a maximum of 10
                        // shows "7 / 10".
                        String hintText = String.format("%d / %d" , progress, seekBar.getMax());
                        TextView hint = getView().findViewById(R.id.hint);
                        hint.setText(hintText);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
            } else {
                // Read-only path: the hint and the bar show the saved mark, the button is hidden,
                // the bar is disabled and the note becomes "Ваша оценка".
                String hintText = String.format("%d / %d" , report.my_mark, seekBar.getMax());
                hint.setText(hintText);

                view.findViewById(R.id.evaluate).setVisibility(View.GONE);
                seekBar.setProgress(report.my_mark);
                seekBar.setEnabled(false);
                ((TextView)view.findViewById(R.id.evaluate_note)).setText("Ваша оценка");
            }

            textViewRatingUnavailable.setVisibility(View.GONE);
            linearLayoutContainer.setVisibility(View.VISIBLE);
        } else {
            textViewRatingUnavailable.setVisibility(View.VISIBLE);
            linearLayoutContainer.setVisibility(View.GONE);
        }

        return view;
    }

    private void evaluate(final ReportInfo report, OptionsInfo options, final LinearLayout linearLayoutContainer, final TextView textViewRatingUnavailable) {
        // The value is read from the bar at tap time, not when the listener was set up.
        final int value = ((SeekBar)getView().findViewById(R.id.seekBar)).getProgress();
        ApiService apiService = EventApplication.getInstance().getApiService();

        // A value of zero sends nothing and shows no message, so a mark of 0 cannot be submitted.
        if(value > 0) {
            if (NetworkUtil.getConnectivityStatus(getActivity()) == NetworkUtil.TYPE_NOT_CONNECTED) {
                ViewUtils.createToastDialog(getActivity(), R.string.no_network_connection_here, Toast.LENGTH_LONG).show();
            } else {
                ((SeekBar)getView().findViewById(R.id.seekBar)).setEnabled(false);
                Runnable successHook = new Runnable() {
                    @Override
                    public void run() {
                        // The reply may arrive after the view is gone; getView() then returns null
                        // and the exception is logged.
                        try {
                            // Writing into the ReportInfo held by the event info makes initUI take
                            // the read-only path the next time this screen opens.
                            report.my_mark = value;
                            getView().findViewById(R.id.evaluate).setVisibility(View.GONE);
                            ((SeekBar)getView().findViewById(R.id.seekBar)).setEnabled(false);
                            ((TextView)getView().findViewById(R.id.evaluate_note)).setText("Ваша оценка");

                            ViewUtils.createToastDialog(getActivity(), getString(R.string.rating_sent_successfully), Toast.LENGTH_LONG).show();
                        } catch (Exception ex) {
                            Log.d("SBE/Error" , ex.getMessage(), ex);
                        }
                    }
                };

                Runnable failureHook = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ((SeekBar)getView().findViewById(R.id.seekBar)).setEnabled(true);
                            ViewUtils.createToastDialog(getActivity(), getString(R.string.failed_send_rating), Toast.LENGTH_LONG).show();
                        } catch (Exception ex) {
                            Log.d("SBE/Error" , ex.getMessage(), ex);
                        }
                    }
                };

                // Sends the report id and the chosen value. Exactly one of the two hooks is passed
                // for success and the other for failure.
                apiService.evaluateExpertWork(report.id, value, successHook, failureHook);
            }
        }
    }
}
