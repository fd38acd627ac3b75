/*
 * Builds a step-by-step questionnaire for the poll whose id comes in the "poll_id" argument, with
 * an intro screen and, when the poll is linked to a report, a report summary, then posts the
 * answers to the server. onCreateView fills the intro and calls normalVote, which appends a header
 * view and an answer wrapper for each question to one list and wires next/back buttons that switch
 * which pair is visible. The last question's button calls submitPoll, which gathers every answer
 * view into a JSON object keyed by question id and, if every question is answered, passes it to
 * onPollFormSubmitted for the network call. All three methods find answer views by the same view
 * tags.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.voting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.AnswerInfo;
import ru.telrenor.exhibition.event.model.PollInfo;
import ru.telrenor.exhibition.event.model.QuestionInfo;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.model.UserRole;
import ru.telrenor.exhibition.event.service.ApiResponseRunnable;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.service.NetworkUtil;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.report.ReportTabFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.ExeptionsHandler;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.exhibition.event.widget.TypefaceGetter;
import ru.telrenor.mea.medlab2018.R;

public class PollFormFragment extends BaseItemFragment {
 
	private boolean mIsFinal;
	/**
	 * Null when the poll has no linked report; the back handler for the first question reads it to
	 * decide whether to show the report details again.
	 */
	ReportInfo report;
	/**
	 * Set in onCreateView and read later by the button listeners and by the success hook after
	 * submission.
	 */
	PollInfo poll;
	      
	private static int mItemName=R.string.item_votings;
	
	public PollFormFragment(){
	}
	private RadioButtonItem[][] mRadioButtonMatrix;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		// создаем корневую вьюшку
		final View out = inflater.inflate(R.layout.fragment_poll_form,
				container, false);
		
		// The fragment must be created with a "poll_id" argument; the poll found for it is used
		// below without a null check.
		int poll_id=getArguments().getInt("poll_id");
		poll = getEventInfo().findPollById(poll_id);

		ViewGroup list=(ViewGroup)out.findViewById(R.id.poll_list_body);
		
		mIsFinal = poll.is_final;
		
		report=null;
		report=getEventInfo().findReportById(poll.report_id);
		
		if(report!=null){
		
		// The report block opens the report's tabs on click, but only when the report has
		// speakers; without speakers the block shows but does nothing when tapped.
		out.findViewById(R.id.poll_report_details).setVisibility(View.VISIBLE);
			
		// название доклада
			
		TextView title=(TextView)out.findViewById(R.id.poll_report_title);
		title.setText(report.title);
		
		// дата
		TextView date=(TextView)out.findViewById(R.id.poll_report_date_time);
		date.setText(report.getTimeInterval());
		
		// место
		TextView place=(TextView)out.findViewById(R.id.poll_report_place);
		place.setText(report.place);
		
		// участники
		TextView speakers=(TextView)out.findViewById(R.id.poll_report_speakers);
    	speakers.setText(report.reportersList());
    	if(TextUtils.isEmpty(report.reportersList()))speakers.setVisibility(View.GONE);
    	
    	if(!report.reportersList().isEmpty())out.findViewById(R.id.poll_report_details).setOnClickListener(
    			new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					Bundle args = new Bundle();
    					args.putInt("report_id", poll.report_id);
    					Fragment f=new ReportTabFragment();
    					f.setArguments(args);						
    					((SlidingMenuActivity)getActivity()).putContentOnTop(f);
    				}
    			});
    	
		}else{
			out.findViewById(R.id.poll_report_details).setVisibility(View.GONE);
		}
		
		// описание опроса
		TextView description=(TextView)out.findViewById(R.id.poll_description);
		if(!TextUtils.isEmpty(poll.description)){
			// The description is stored as HTML; it is reduced to plain text and stripped of
			// surrounding whitespace so no blank lines frame it.
			String plainDescription=Html.fromHtml(poll.description).toString().trim().replaceAll("^\\s+", "").replaceAll("\\s+$","");
			description.setText(plainDescription);
		}else{
			description.setVisibility(View.GONE);
		}
		
		// название опроса
		TextView title=(TextView)out.findViewById(R.id.poll_title);
		title.setText(poll.title);
		
		// нарисуем вопросы опроса
		normalVote(poll, list, container, inflater);
		
		
		final View startPollButton=out.findViewById(R.id.start_poll_button);
		
		// The questions start hidden; the intro (title, description, report) is shown until the
		// user presses start.
		out.findViewById(R.id.poll_list_body).setVisibility(View.GONE);
		
		// Start swaps the intro for the question list, and the first question is the only one
		// visible because normalVote hid the others.
		startPollButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				out.findViewById(R.id.start_poll_button).setVisibility(View.GONE);
				out.findViewById(R.id.poll_title).setVisibility(View.GONE);
				out.findViewById(R.id.poll_list_body).setVisibility(View.VISIBLE);
				out.findViewById(R.id.poll_description).setVisibility(View.GONE);
				out.findViewById(R.id.poll_report_details).setVisibility(View.GONE);
			}
		});
		return out;
	}

	@Override
	public void onStart(){
		super.onStart();
	}

	// каждый вопрос - пара вьюшек в списке: заголовок и блок ответов
	private void normalVote(PollInfo poll, ViewGroup list, final ViewGroup container, LayoutInflater inflater) {

		// For question i the list gets its header at child index 2i and its answer wrapper at
		// 2i+1; the next and back handlers rely on this layout to step between questions.
		int totalQuestions = poll.questions.size();

		for (int counter = 0; counter < totalQuestions; counter++) {

			QuestionInfo question = poll.questions.get(counter);

			View view = inflater.inflate(R.layout.poll_question_item,
					container,false);
			
			((TextView) view.findViewById(R.id.question_number))
			.setText(getString(R.string.poll_question_header)+" "+(counter + 1)+" "+getString(R.string.poll_question_from)+" "+totalQuestions);
			
			((TextView) view.findViewById(R.id.question_title))
					.setText(question.title);
			
			// A question whose text starts with "http" is treated as an image URL and drawn as an
			// image instead of text.
			if(question.question!=null && question.question.startsWith("http")){
				ImageView iv=(ImageView)view.findViewById(R.id.question_image);
				ImageLoader mPollImageLoader = EventApplication.getInstance().getLargeImageLoader();
				
				iv.setTag(question.question.trim());
				mPollImageLoader.DisplayImage(question.question, R.drawable.ic_map_large, iv);
				
				iv.setVisibility(View.VISIBLE);
				
				((TextView)view.findViewById(R.id.question_text)).setVisibility(View.GONE);
			}else{			
				((TextView) view.findViewById(R.id.question_text))
						.setText(question.question);
			}
			
			list.addView(view);
			// Only the first question starts visible; the rest are revealed one at a time by the
			// next button.
			if(counter>0)view.setVisibility(View.GONE);

			final ViewGroup wrapper = (ViewGroup) inflater.inflate(R.layout.answer_group_wrapper, 
					container,false);
			
			list.addView(wrapper);
			if(counter>0)wrapper.setVisibility(View.GONE);

			if ("text".equals(question.type)) {
				ViewGroup group = (ViewGroup) wrapper
						.findViewById(R.id.options_selector_wrapper);
				
				EditText answerView = (EditText) inflater.inflate(R.layout.answer_text, 
						null,false);
				
				answerView.setHint(Html.fromHtml("<i>Введите текст ответа</i>"));
				// Each answer input carries three tags: R.id.question_title = "PollAnswer" marks
				// it for lookup, R.id.question_text = "QUESTION:<id>" gives the question id, and
				// (for options) R.id.question_number gives the answer id as a string.
				answerView.setTag(R.id.question_text,"QUESTION:"+question.id);
				answerView.setTag(R.id.question_title,"PollAnswer");				
				answerView.setTypeface(TypefaceGetter.getTypeface(getActivity(),TypefaceGetter.REGULAR));
				
				group.addView(answerView);	
				group.addView(inflater.inflate(R.layout.simple_gap, null));
				
			} else if ("checkbox".equals(question.type)) {
				ViewGroup group = (ViewGroup) wrapper
						.findViewById(R.id.options_selector_wrapper);
				
				int k=0;
				for (AnswerInfo answer : question.answers) {
					
					// Separators and gaps go only between options, so two answers give option,
					// gap, separator, gap, option, gap.
					if(k>0)group.addView(inflater.inflate(R.layout.list_separator, null));
					if(k>0)group.addView(inflater.inflate(R.layout.simple_gap, null));

					k++;
					
					CheckBox answerView = (CheckBox) inflater.inflate(R.layout.answer_checkbox, 
							null,false);
					
					answerView.setTag(R.id.question_text,"QUESTION:"+question.id);
					answerView.setText(answer.text);
					answerView.setTag(R.id.question_number,String.valueOf(answer.id));
					answerView.setTag(R.id.question_title,"PollAnswer");
					answerView.setTypeface(
							TypefaceGetter.getTypeface(getActivity(),TypefaceGetter.REGULAR));
					
					group.addView(answerView);
					group.addView(inflater.inflate(R.layout.simple_gap, null));

				}
			} else if ("radio".equals(question.type)) {
			
				// The radio group is built in code so that its buttons are mutually exclusive;
				// separators and gaps are added as children of the same group.
				RadioGroup group=new RadioGroup(getActivity());
				
				int k = 0;
				
				for (AnswerInfo answer : question.answers) {
					
					if (k++ > 0){
						group.addView(inflater.inflate(R.layout.list_separator, null));
						group.addView(inflater.inflate(R.layout.simple_gap, null));
					}

					RadioButton answerView = (RadioButton) inflater.inflate(R.layout.answer_radio, null,false);

					
					answerView.setTypeface(TypefaceGetter.getTypeface(
							getActivity(),TypefaceGetter.REGULAR));
					
					// RadioGroup tracks the checked button by view id, so each button needs its
					// own generated id to be selectable on its own.
					answerView.setId(ViewUtils.generateViewId());
					group.addView(answerView);
					
					answerView.setText(answer.text);
					answerView.setTag(R.id.question_text,"QUESTION:"+question.id);
					answerView.setTag(R.id.question_number,String.valueOf(answer.id));
					answerView.setTag(R.id.question_title,"PollAnswer");
					answerView.setTypeface(TypefaceGetter.getTypeface(getActivity(),TypefaceGetter.REGULAR));
										
					group.addView(inflater.inflate(R.layout.simple_gap, null));
					
				}
				
				((ViewGroup) wrapper.findViewById(R.id.options_selector_wrapper)).addView(group);
			}
			
			Button button = (Button) wrapper.findViewById(R.id.poll_form_submit);
			Button back = (Button) wrapper.findViewById(R.id.poll_form_back);
			
			if(counter==0)back.setText(getString(R.string.poll_back_description));
			
			// The back button is hidden on every question; the listener set below only matters if
			// it is made visible.
			back.setVisibility(View.GONE);

			// A final copy of the loop index is needed for the anonymous listeners below.
			final int position=counter;
			
			// Only the last question's button submits, and it asks submitPoll to require every
			// question to be answered.
			if (counter == totalQuestions - 1) {
				
				button.setText(R.string.action_vote);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						submitPoll(poll, true);
					}
				});
			}else{
				button.setText(R.string.poll_next);
				
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						// Checks only this question's wrapper: at least one text input with
						// non-blank text or one checked option counts as answered.
						boolean hasAnswerInThisGroup=false;
						
						List<View> answers = ViewUtils.getViewsByTag(wrapper,R.id.question_title, "PollAnswer");							
						
						List<String> selectedValues=new ArrayList<String>();
						
						for(View oneAnswer:answers){
							
							String value = null;
							if (oneAnswer instanceof EditText) {							
								value=((EditText) oneAnswer).getText().toString();
								
							}else if (oneAnswer instanceof RadioButton){
								if (((RadioButton) oneAnswer).isChecked())
									value= (String) oneAnswer.getTag(R.id.question_number);
								
							}else if (oneAnswer instanceof CheckBox){
								if(((CheckBox) oneAnswer).isChecked())
									value=(String) oneAnswer.getTag(R.id.question_number);
							}				
							
							if(value!=null && value.trim().length()>0){								
								hasAnswerInThisGroup=true;
								continue;
							}
						}

						if(!hasAnswerInThisGroup){
							
							// Stays empty if the question type is none of the three known types.
							String alertId = "";
							if ("text".equals(question.type))alertId = getString(R.string.poll_enter_answer);
							if ("checkbox".equals(question.type))alertId = getString(R.string.poll_select_one_or_more);
							if ("radio".equals(question.type))alertId = getString(R.string.poll_select_one_option);
							
							ViewUtils.createToastDialog(getActivity(),alertId, 
									Toast.LENGTH_LONG).show();
							
							return;					
						}
						
						// Steps forward: for position 1 this hides children 2 and 3 and shows
						// children 4 and 5, the next question's header and answers.
						list.getChildAt(2 * position).setVisibility(View.GONE);
						list.getChildAt(2 *position+1).setVisibility(View.GONE);
						list.getChildAt(2 * position + 2).setVisibility(View.VISIBLE);
						list.getChildAt(2 *position+3).setVisibility(View.VISIBLE);

					}
				});
			}
			
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// From the first question, back returns to the intro screen instead of a
					// previous question.
					if(position==0){
						View out=getView();
						out.findViewById(R.id.start_poll_button).setVisibility(View.VISIBLE);
						out.findViewById(R.id.poll_list_body).setVisibility(View.GONE);
						out.findViewById(R.id.poll_description).setVisibility(View.VISIBLE);
						out.findViewById(R.id.poll_title).setVisibility(View.VISIBLE);
						if(report!=null)
						out.findViewById(R.id.poll_report_details).setVisibility(View.VISIBLE);
					}else{
						// For position 2 this hides children 4 and 5 and shows 2 and 3, the
						// previous question's header and answers.
						list.getChildAt(2 * position).setVisibility(View.GONE);
						list.getChildAt(2 *position+1).setVisibility(View.GONE);
						list.getChildAt(2 * position - 2).setVisibility(View.VISIBLE);
						list.getChildAt(2 *position-1).setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	/**
	 * Builds a JSON object from every tagged answer view in the fragment; for example, a radio
	 * answer 45 to question 12 and text to question 13 give {"12":[45],"13":"text"}. When
	 * forceAllAnswered is false the object is sent even if incomplete.
	 */
	void submitPoll(PollInfo poll, boolean forceAllAnswered) {
		JSONObject jsonObject=new JSONObject();
		
		List<View> answers = ViewUtils.getViewsByTag((ViewGroup) getView(),R.id.question_title, "PollAnswer");							
		
		for(View oneAnswer:answers){
			
			String questId=(String) oneAnswer.getTag(R.id.question_text);
			// The question tag has the form "QUESTION:<id>", so part 1 is the id used as the JSON
			// key.
			String[] tagParts=questId.split(":");
			
			JSONArray answerIds=jsonObject.optJSONArray(tagParts[1]);
			
			// Each question gets one array, created on first sight of its id, so all options of a
			// question add to the same array.
			if(answerIds==null){
				answerIds = new JSONArray();
				try {
					jsonObject.putOpt(tagParts[1], answerIds);
				} catch (JSONException e) {
					e.printStackTrace();
					ExeptionsHandler.getInstance().handleException(getActivity(),e);
				}
			}
			
			if (oneAnswer instanceof EditText) {
				try {
					// A text answer replaces the array under its key with a plain string.
					jsonObject.putOpt(tagParts[1],((EditText) oneAnswer).getText().toString());
				} catch (JSONException e) {
					e.printStackTrace();
					ExeptionsHandler.getInstance().handleException(getActivity(),e);
				}
				continue;
			}else if (oneAnswer instanceof RadioButton){
				if (((RadioButton) oneAnswer).isChecked())
					answerIds.put(Integer.valueOf((String) oneAnswer.getTag(R.id.question_number)));
				continue;
			}else if (oneAnswer instanceof CheckBox){
				if(((CheckBox) oneAnswer).isChecked())
					answerIds.put(Integer.valueOf((String) oneAnswer.getTag(R.id.question_number)));
				continue;
			}						
		}
		boolean isAllAnswered=true;
		
		// A question counts as answered if its key exists and holds either non-blank text for a
		// text question or a non-empty array of answer ids; blank text fails because a string is
		// not a JSONArray.
		for(QuestionInfo question:poll.questions){
			String qid=String.valueOf(question.id);
			Object answer=jsonObject.opt(qid);
			
			if(answer==null){
				isAllAnswered=false;
				break;
			}
			
			if("text".equals(question.type) && answer.toString().trim().length()>0)continue;
			
			if(!(answer instanceof JSONArray)){
				isAllAnswered=false;
				break;
			}
			
			if(((JSONArray)answer).length()==0){
				isAllAnswered=false;
				break;
			}
		}
		
		if(isAllAnswered || !forceAllAnswered)
			onPollFormSubmitted(jsonObject,poll.id);
		else {
			ViewUtils.createToastDialog(getActivity(), getActivity().getString(R.string.all_questions_are_mandatory),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * With no network only a message is shown and nothing is sent; otherwise a blocking progress
	 * dialog stays up until one of the two hooks dismisses it.
	 */
	public void onPollFormSubmitted(JSONObject jsonObject,final int poll_id) {
		

		final ApiService apiService = ((SlidingMenuActivity) getActivity())
				.getApiService();

		// нет сети - только сообщаем об этом
		if ((NetworkUtil.getConnectivityStatus(getActivity()) == NetworkUtil.TYPE_NOT_CONNECTED)) {
			ViewUtils.createToastDialog(getActivity(),
					getString(R.string.no_network_connection_here), Toast.LENGTH_LONG).show();
		} else {
			final ProgressDialog progressDialog = new ProgressDialog(getActivity());
			progressDialog.setIndeterminateDrawable(getActivity().getResources().getDrawable(R.drawable.ic_rotation));
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(getString(R.string.poll_submit_wait));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			
			
			
			// On success the poll is marked closed and answered so the local model reflects the
			// vote without a reload.
			ApiResponseRunnable successHook = new ApiResponseRunnable() {
				@Override
				public void run() {
					poll.setClosed(true);					
					poll.is_answered = true;
					
					progressDialog.dismiss();
					
					if(getUserInfo().me.role.equals(UserRole.PARTICIPANT)){
						// выводим сообщение с количеством баллов
						String pointsLine="";
						JSONObject info=response.data.optJSONObject("data");
						// Participants see the bonus from the response's nested "data" object;
						// with bonus_points 5 a second line reporting 5 points is added, and with
						// 0 or a missing value it is left out.
						long bonus_points=info.optLong("bonus_points", 0);
						
						if(bonus_points!=0)
							pointsLine="\nВам начислено "+bonus_points+" баллов";
						ViewUtils.createToastDialog(getActivity(), "Спасибо за участие."+pointsLine,
								Toast.LENGTH_LONG, R.drawable.ic_mark_green).show();
					}else{
						ViewUtils.createToastDialog(getActivity(), "Спасибо за участие.",
								Toast.LENGTH_LONG, R.drawable.ic_mark_green).show();
					}
					
					((SlidingMenuActivity)getActivity()).unLockMenu();
					
					int _poll_id=getArguments().getInt("poll_id");
					
					// A non-zero poll id argument means the form was opened on top of another
					// screen, so it returns there; otherwise the votings list replaces it.
					if(_poll_id!=0)getActivity().onBackPressed();
					else
						((SlidingMenuActivity)getActivity()).replaceContentOnTop(new VotingsFragment());
						
				}
			};

			ApiResponseRunnable failHook = new ApiResponseRunnable() {
				@Override
				public void run() {
					progressDialog.dismiss();
					
					// Prefers the server's own error message and falls back to a generic failure
					// text when none is given.
					String errorMessage=getApiMessage(); 
					
					if(errorMessage!=null){
						ViewUtils.createToastDialog(getActivity(), errorMessage,
								Toast.LENGTH_LONG).show();
					}else{
						ViewUtils.createToastDialog(getActivity(), getString(R.string.poll_submit_failed),
								Toast.LENGTH_LONG).show();						
					}
				}
			};
			// The dialog is shown before the request starts so either hook can dismiss it.
			progressDialog.show();
			
			apiService.postPollAnswers(jsonObject, poll_id,successHook, failHook);
		}
	}

	@Override
	public String  getHeaderTitle(Activity activity){
		// The title is fixed and does not depend on the activity passed in.
		return "Голосование";
	}
}
