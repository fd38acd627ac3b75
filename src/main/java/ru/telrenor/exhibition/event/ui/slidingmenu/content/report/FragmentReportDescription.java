/*
 * Shows a report's HTML description in a WebView, looking the report up through the application's
 * event info by the "report_id" argument. A null or empty description reveals the blank-slate
 * view, but the WebView is still loaded with an empty body. JavaScript is enabled and an ImageJs
 * object is exposed to the page as "Android", so page script can call showImage to open a picture
 * full screen.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.report;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.ui.base.BaseFragmentWithHeader;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;

public class FragmentReportDescription extends BaseFragmentWithHeader {
    private static final String NOTES_FILE_NAME = "notes";
    private static int mItemName = R.string.report;
    private ReportInfo mReport;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report_description, null);

        final int report_id = getArguments().getInt("report_id");
        mReport = EventApplication.getInstance().getEventInfo().findReportById(report_id);

        String description = mReport.description;

        // Both the empty string and null count as no description. "".equals(null) is false, so the
        // null case is caught by the second test.
        if("".equals(description) || (description == null)) {
            view.findViewById(R.id.description_blank_slate).setVisibility(View.VISIBLE);
        }

        WebView wv = (WebView) view.findViewById(R.id.report_description);
        wv.getSettings().setDefaultTextEncodingName("utf-8");
        wv.getSettings().setJavaScriptEnabled(true);
        // The style block strips the page's default body padding and margin. A null description
        // becomes "" so the concatenation does not insert the text "null". The combined HTML
        // passes through ViewUtils.hackImg before it is loaded.
        wv.loadDataWithBaseURL(null, ViewUtils.hackImg("<style>html, body {padding:0; margin:0}</style>" + (description == null ? "" : description)), "text/html", "utf-8", null);
        wv.addJavascriptInterface(new ImageJs(this.getActivity()), "Android");

        return view;
    }


    /**
     * Interface exposed to the page's JavaScript for opening images full screen
     */
    class ImageJs {

        Context mContext;

        ImageJs(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void showImage(final String filePath) {
            // WebView calls @JavascriptInterface methods on a background thread, so the
            // full-screen view is opened from a Runnable posted to the activity's UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.showFullScreenPhoto(getActivity(), filePath);
                }
            });
        }
    }
}
