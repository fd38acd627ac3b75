/*
 * Help page that renders the event's FAQ as collapsible sections of questions. onCreateView walks
 * every section in the event info. For each one it inflates a header with a triangle icon and a
 * list of question rows, and each row's answer is loaded as HTML into its own WebView. Sections
 * start expanded and answers start collapsed; tapping a section title or a question title toggles
 * that part. All answer WebViews share one client that hands links to external apps.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.FaqItem;
import ru.telrenor.exhibition.event.model.FaqSectionInfo;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;

public class HelpFragment extends BaseItemFragment {
	private static int mItemName = R.string.item_help;
	private static int mItemIcon = R.drawable.ic_menu_help;
	private static int mItemIconSmall = R.drawable.ic_menu_help_small;
	
	public static String TRIANGLE_RIGHT = "\u25BA";
	public static String TRIANGLE_DOWN = "\u25BC";

    public static boolean isVisibleForUser(){
        return getEventInfo().contentVisibility.getHelpFaq();
    }
	
	ImageLoader imgLoader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflated against the container without attaching; each section and question view is also
		// attached later through addView.
		View out = inflater.inflate(R.layout.fragment_faq, container, false);
		imgLoader = EventApplication.getInstance().getLargeImageLoader();
		final ViewGroup sectionsList = (ViewGroup)out.findViewById(R.id.faq_list);
		
		// The two triangle drawables are loaded once and shared by every section's icon.
		final Drawable rightTriangle = getActivity().getResources().getDrawable(R.drawable.triangle_right_smaller);
		final Drawable downTriangle = getActivity().getResources().getDrawable(R.drawable.triangle_down_smaller);
		
		CustomWebViewClient webViewClient = new CustomWebViewClient();
		
		// One section view per entry; an empty faq_sections list yields an empty page.
		for (FaqSectionInfo faqSection : getEventInfo().faq_sections) {
			View sectionItem = inflater.inflate(R.layout.faq_section, container, false);
			TextView sectionTitle = (TextView)sectionItem.findViewById(R.id.section_title);
			final ImageView sectionIcon = (ImageView)sectionItem.findViewById(R.id.mapToggle);
			
			sectionIcon.setImageDrawable(downTriangle);
			
			sectionTitle.setText(faqSection.section );
			
			final ViewGroup questionList = (ViewGroup)sectionItem.findViewById(R.id.faq_section_list);
			// Questions are shown by default, so the header starts with the down triangle; the
			// click handler below keeps the icon and the visibility in step.
			questionList.setVisibility(View.VISIBLE);
			
			sectionTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only GONE counts as collapsed, so a list in any other state is collapsed on
					// the next tap.
					if( questionList.getVisibility() == View.GONE ){
						questionList.setVisibility(View.VISIBLE );
						sectionIcon.setImageDrawable(downTriangle);
					}else{
						questionList.setVisibility(View.GONE );
						sectionIcon.setImageDrawable(rightTriangle);
					}
					
				}
			});
			
			for (FaqItem faq : faqSection.questions) {
				View faqItem = inflater.inflate(R.layout.faq_question_item, container, false);
				TextView qTitle = (TextView)faqItem.findViewById(R.id.faq_question_title);
				qTitle.setText(faq.title);
				
				WebView webViewContent = (WebView) faqItem.findViewById(R.id.faq_question_text);
		        
				webViewContent.getSettings().setJavaScriptEnabled(true);
		        // One client instance serves all answer WebViews, since it keeps no per-view
		        // state.
		        webViewContent.setWebViewClient(webViewClient);
		        webViewContent.loadDataWithBaseURL(null, ViewUtils.hackImg(faq.text), "text/html", "utf-8", null);
				
	        	// Answers start hidden and are revealed by tapping the question title.
	        	webViewContent.setVisibility(View.GONE);
				qTitle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						String tag = (String)view.getTag();
						// The answer and separator are looked up through the title's parent, so
						// both must sit inside the same parent view as the title in
						// faq_question_item.
						final View text = ((View)view.getParent()).findViewById(R.id.faq_question_text);
						final View textSep = ((View)view.getParent()).findViewById(R.id.faq_question_text_sep);
						
						if( text.getVisibility() == View.GONE ){
							text.setVisibility(View.VISIBLE);
							textSep.setVisibility(View.VISIBLE);
						}else{
							text.setVisibility(View.GONE);
							textSep.setVisibility(View.GONE);
						}
					}
				});
				questionList.addView(faqItem);
			}
			
			sectionsList.addView(sectionItem);
		} 
		
		return out;
	}

	private class CustomWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// A link that no installed app opens does nothing.
			try {
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}

			// Returning true keeps the WebView from navigating, so the answer text stays in place
			// after a link is tapped.
			return true;
		}
	}

}
