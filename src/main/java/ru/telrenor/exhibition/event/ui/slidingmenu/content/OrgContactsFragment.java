/*
 * Shows the event organizers as a list of contact cards, a help-question form that posts the
 * question through the API service, and the event's contacts text as HTML in a WebView. Links
 * tapped in that text open in outside apps. The help form is hidden when the event's
 * help-questions flag is off.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.OrganizatorInfo;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;

public class OrgContactsFragment extends BaseItemFragment {


    private static int mItemName = R.string.item_contacts;
    private static int mItemIcon = R.drawable.ic_menu_contacts;
    private static int mItemIconSmall = R.drawable.ic_menu_contacts_small;

    public static boolean isVisibleForUser() {
        return getEventInfo().contentVisibility.getContacts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View out = inflater.inflate(R.layout.slidingmenu_contacts, null);

        ViewGroup list = (ViewGroup) out.findViewById(R.id.org_list);
        for (OrganizatorInfo org : getEventInfo().organizators) {
            // Inflating against container gives each card proper layout parameters, while
            // attachToRoot false leaves adding it to org_list to the line below.
            ViewGroup wrapper = (ViewGroup) inflater.inflate(R.layout.help_org_item, container, false);
            ((TextView) wrapper.findViewById(R.id.org_last_name)).setText(org.getLastName());
            ((TextView) wrapper.findViewById(R.id.org_name)).setText(org.getName());
            ((TextView) wrapper.findViewById(R.id.org_contact_phone)).setText(org.contact_phone);
            ((TextView) wrapper.findViewById(R.id.org_contact_email)).setText(org.contact_email);
            ((TextView) wrapper.findViewById(R.id.org_job_title)).setText(org.job_title);
            list.addView(wrapper);
        }

        EditText helpField = (EditText) out.findViewById(R.id.help_question);
        // Wraps the layout's hint in italic tags and parses it, so the hint shows in italics. The
        // layout must give help_question a hint, or getHint() returns null here.
        helpField.setHint(Html.fromHtml("<i>" + helpField.getHint().toString() + "</i>"));
        out.findViewById(R.id.help_question_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looked up again because this runs on each click, independently of the local
                // field set up above.
                final EditText helpField = (EditText) out.findViewById(R.id.help_question);
                String question = helpField.getText().toString();

                // toString() never yields null here, so the trim check is what matters: an empty
                // or whitespace-only question gets the prompt toast and is not sent.
                if (question == null || TextUtils.isEmpty(question.trim())) {
                    ViewUtils.createToastDialog(getActivity(), "Пожалуйста, напишите ваш вопрос", Toast.LENGTH_LONG).show();
                }
                else {
                    // The confirmation toast is shown before postHelpQuestion is called.
                    ViewUtils.createToastDialog(getActivity(), getString(R.string.question_sent_to_organizators), Toast.LENGTH_LONG).show();

                    ApiService apiService = EventApplication.getInstance().getApiService();
                    apiService.postHelpQuestion(question);

                    // clear
                    helpField.setText("");
                }
            }
        });

        // setup formatted text
        String text = getEventInfo().contacts_text;
        WebView webViewContent = (WebView) out.findViewById(R.id.org_formatted_text);
        webViewContent.getSettings().setJavaScriptEnabled(true);
        webViewContent.setWebViewClient(new CustomWebViewClient());
        // A null base URL means the HTML has no page address of its own to resolve relative links
        // against.
        webViewContent.loadDataWithBaseURL(null, ViewUtils.hackImg(text), "text/html", "utf-8", null);

        // hide questions if there is no permission
        if (!getEventInfo().contentVisibility.getHelpQuestions()) {
            // Only the question form is hidden; the organizer list and the HTML text stay.
            out.findViewById(R.id.help_question_wrapper).setVisibility(View.GONE);
        }

        return out;
    }

    private class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link tapped in the WebView opens in an external app instead of navigating
            // inside it; a link that no installed app opens does nothing.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            // Returning true tells the WebView not to load the URL itself, even when no app could
            // take it.
            return true;
        }
    }
}
