/*
 * Shows one announcement message, chosen by the msg_id argument, rendering its text in a WebView.
 * It marks the message read locally, reports the full set of read ids to the server, and asks the
 * activity to refresh its menu data. When the message carries linked data, an action button is set
 * up by data type to open the linked chat, news item, poll or event. The button is set up only if
 * that target is still found in the user or event info. Everything runs inside one try block, so a
 * failure is logged and passed to the exception handler while the inflated layout is still
 * returned.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.notifications;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.telrenor.exhibition.event.model.AnnounceInfo;
import ru.telrenor.exhibition.event.model.ChatInfo;
import ru.telrenor.exhibition.event.model.News;
import ru.telrenor.exhibition.event.model.PollInfo;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.chats.ChatMessagesFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.news.NewsDatailFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.program.ProgramListAdapter;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.program.ProgramTabFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.report.ReportTabFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.voting.PollFormFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.voting.VotingsFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.exhibition.event.utils.ExeptionsHandler;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;

public class MessageDetailFragment extends BaseItemFragment {
	private static int mItemName = R.string.item_notifications;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View out = inflater.inflate(R.layout.fragment_message_detail_html, container, false);
		int msg_id = getArguments().getInt("msg_id");
		
		try {
			AnnounceInfo message = DbHelper.findMessage(getActivity(), msg_id);
			
			// Matches any opening tag such as "<p>" or "<a href=x>". A single match is enough to
			// treat the whole text as HTML.
			Pattern rx = Pattern.compile("<\\w+[^>]*?>");
			// A null text becomes empty, so it renders as a blank page rather than failing in the
			// matcher.
			String text = message.text == null ? "" : message.text;
			Matcher m = rx.matcher(text);
			
			boolean isHtml = m.find();
			
			// Plain text would lose its line breaks in the WebView, so each newline becomes a br
			// tag. For example, "Hi\nall" turns into "Hi<br>all".
			if (!isHtml) 
			    text = text.replaceAll("\n", "<br>");
			
			rx = Pattern.compile("<img|<a|href=", Pattern.CASE_INSENSITIVE);
			m = rx.matcher(text);
			
			out = inflater.inflate(R.layout.fragment_message_detail_html, container, false);

			// The message is marked read before the read ids are fetched, so the list posted to
			// the server already includes it. The flag value 1 matches the one
			// NotificationsFragment uses to load its read group.
			DbHelper.markMessageRead(getActivity(), message.id, 1);
			getApiService().postMessagesRead(DbHelper.getReadMessageIds(getActivity()));
			
			((SlidingMenuActivity)getActivity()).notifyDatasetChanged();
			
			TextView textView = (TextView)out.findViewById(R.id.message_date);
			textView.setText(Utils.formatEventDateTime(Utils.parseDateTimeMinute(message.date)));
			
			textView = (TextView)out.findViewById(R.id.message_title);
			textView.setText(message.title);
			
			WebView wv = (WebView)out.findViewById(R.id.single_message_web);
			// Messages linked to an event render without WebView padding, while other types keep
			// the layout's padding.
			if (message.getDataType().type.equals(AnnounceInfo.DataType.REPORT)) wv.setPadding(0, 0, 0, 0);
			WebSettings settings = wv.getSettings();
			settings.setDefaultTextEncodingName("utf-8");
			// The text is passed through ViewUtils.hackImg first. A null base URL means relative
			// links in the text have no base to resolve against.
			wv.loadDataWithBaseURL(null, ViewUtils.hackImg(text), "text/html", "utf-8", null);
			
			// With no linked data there is nothing to open, so the action button is hidden.
			if (message.data == null) {
				out.findViewById(R.id.message_action_button).setVisibility(View.GONE);
			} else {
				// Final so the click listeners below can read the linked id when they run.
				final AnnounceInfo.IdAndType dataInfo = message.getDataType();
				Button action = (Button)out.findViewById(R.id.message_action_button);
				
				// Each branch shows and labels the button only when the linked target still
				// exists. The id passed to the next screen uses that screen's argument key.
				switch (dataInfo.type) {
					case CHAT:
						final ChatInfo chat = getUserInfo().findChatById(dataInfo.id);
						if (chat != null) {
							action.setVisibility(View.VISIBLE);
							action.setText(getString(R.string.action_read_chat));
							action.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Fragment detailFragment = new ChatMessagesFragment();
									Bundle args = new Bundle();
									args.putInt("chat_id", dataInfo.id);
									detailFragment.setArguments(args);
									((SlidingMenuActivity)getActivity()).replaceContentOnTop(detailFragment);
								}
							});
						}
						break;
					case NEWS:
						final News article = getEventInfo().findNewsById(dataInfo.id);
						if (article != null) {
							action.setVisibility(View.VISIBLE);
							action.setText(getString(R.string.action_read_news));
							action.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Fragment detailFragment = new NewsDatailFragment();
									Bundle args = new Bundle();
									args.putInt("news_id", dataInfo.id);
									detailFragment.setArguments(args);
									((SlidingMenuActivity)getActivity()).replaceContentOnTop(detailFragment);
								}
							});
						}
						break;
					case POLL:
						final PollInfo poll = getEventInfo().findPollById(dataInfo.id);
						if (poll != null) {
							action.setVisibility(View.VISIBLE);
							action.setText(getString(R.string.action_vote));
							action.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Fragment detailFragment = new PollFormFragment();
									// The poll is looked up again at click time. If it has
									// disappeared, been answered or closed since the message was
									// shown, the voting list opens instead of the form.
									PollInfo poll = getEventInfo().findPollById(dataInfo.id);
									if (poll == null || poll.is_answered || poll.isClosedState()) {
										detailFragment = new VotingsFragment();
									} else {
										Bundle args = new Bundle();
										args.putInt("poll_id", dataInfo.id);
										detailFragment.setArguments(args);
									}
									((SlidingMenuActivity)getActivity()).replaceContentOnTop(detailFragment);
								}
							});
						}
						break;
					case REPORT:
						final ReportInfo report = getEventInfo().findReportById(dataInfo.id);
						if (report != null) {
							action.setVisibility(View.VISIBLE);
							action.setText(getString(R.string.action_view_event));
							action.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Fragment nextFragment;
									
									// A service event has no detail page of its own. Instead, the
									// shared static date on ProgramListAdapter is set from the
									// event's date before the program tabs open. Other events open
									// their report tabs by id.
									if (report.is_service) {
										nextFragment = new ProgramTabFragment();
										ProgramListAdapter.date = Utils.parseDate(report.date);
										((SlidingMenuActivity) getActivity()).putContentOnTop(nextFragment);
									} else {
										nextFragment = new ReportTabFragment();
										Bundle args = new Bundle();
										args.putInt("report_id", report.id);
										nextFragment.setArguments(args);
										((SlidingMenuActivity) getActivity()).putContentOnTop(nextFragment);
									}
									
								}
							});
						}
						break;
					// A NONE data type hides the button even though data is present.
					case NONE:
						action.setVisibility(View.GONE);
						break;
				}
			
			}
		} catch (Exception ex) {
			// Errors from lookups, parsing or the API call all end here. They are logged under
			// this tag and then handed to the shared exception handler.
			Log.e("SBE/Announces", "Error", ex);
			ExeptionsHandler.getInstance().handleException(getActivity(), ex);
		}
		return out;
	}
}
