/*
 * Draws answer statistics for the poll named by the "poll_id" argument as horizontal bars, one
 * block per question. onCreateView looks up the poll and hands the list container to fillStats,
 * which sizes each answer's bar by its share of the question's total answers.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.voting;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import ru.telrenor.exhibition.event.model.PollInfo;
import ru.telrenor.exhibition.event.model.QuestionInfo;
import ru.telrenor.exhibition.event.model.QuestionStats;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.mea.medlab2018.R;

/**
 * Shows the answer statistics of a poll as bars.
 */
public class PollStatsFragment extends BaseItemFragment {
	
    private static final String POLL_ID = "poll_id";
    private static int mItemName=R.string.item_votings_result;
    private static int mItemIcon=R.drawable.ic_menu_votings;
    private static int mItemIconSmall=R.drawable.ic_menu_votings_small;
    
    PollInfo poll;
    
    /**
     * Visibility depends only on the event's content visibility setting for polls.
     */
    public static boolean isVisibleForUser() {
    	
		return getEventInfo().contentVisibility.getPolls();
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		// создаем корневую вьюшку
		final View out = inflater.inflate(R.layout.fragment_poll_stats,
				container, false);
		int poll_id=getArguments().getInt(POLL_ID);
		poll = getEventInfo().findPollById(poll_id);
		ViewGroup group = (ViewGroup) out.findViewById(R.id.poll_list_body);
		
		fillStats(((ViewGroup)out.findViewById(R.id.poll_list_body)));
		
		return out;
	}

	void  fillStats(ViewGroup out){
		
		WindowManager w = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		d.getMetrics(metrics);

		Log.d("SBE/DM", metrics.toString());
		
		// самая длинная полоса - 45% ширины экрана
		float maxBarWidth=metrics.widthPixels*0.45f;
		
		// Text questions are skipped, and so are questions nobody answered.
		for (int i = 0; i < poll.questions.size(); i++) {

			QuestionInfo question = poll.questions.get(i);

			if (question.type.equals("text"))continue;
			
			View questionStats = View.inflate(getActivity(), R.layout.poll_stats_item, 
					null);
			
			TextView stats_question = (TextView) questionStats.findViewById(R.id.question_title);
			stats_question.setText(question.title);
			
			float total_answered=question.total_answered;
			
			// This check also keeps the width division below from dividing by zero; the inflated
			// view is simply dropped.
			if(total_answered==0)continue;
			
			ViewGroup stats_content = (ViewGroup) questionStats.findViewById(R.id.stats_content);
			
			for (QuestionStats answer : question.stats) {
				
				// Options nobody chose get no bar.
				if (answer.count == 0)continue;
				
				View statsOptionView = View.inflate(getActivity(), R.layout.poll_single_answer_stats, 
						null);
				
				((TextView) statsOptionView.findViewById(R.id.option_text)).setText(answer.text);
				
				// The widest possible bar is 45% of screen width; on a 1080-pixel screen that is
				// 486, so 3 answers out of 12 give round(121.5) = 122 pixels.
				int width=(int)Math.round(answer.count*maxBarWidth*1.0/total_answered);

				Log.d("SBE/Width","A:"+answer.count+":"+(total_answered)+":"+width+":"+maxBarWidth);
				
				// The width is set on the existing layout params before the view is added, so the
				// layout pass picks it up.
				statsOptionView.findViewById(R.id.option_total)
						.getLayoutParams().width = width;
				
				stats_content.addView(statsOptionView);
			}
			out.addView(questionStats);
		}

	}
}
