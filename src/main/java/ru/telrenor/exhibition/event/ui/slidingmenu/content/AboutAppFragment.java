/*
 * Menu page that shows the event's about-page HTML in a WebView and sends any link tapped in it to
 * an external app. isVisibleForUser lets the menu hide the page according to the event's content
 * visibility settings.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;

public class AboutAppFragment extends BaseItemFragment {

    private static int mItemName = R.string.item_about;
    private static int mItemIcon = R.drawable.ic_menu_about;
    private static int mItemIconSmall = R.drawable.ic_menu_about_small;

    public static boolean isVisibleForUser(){
        return getEventInfo().contentVisibility.getAboutPage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflated without a parent, so the layout parameters on the layout's root are not
        // applied.
        View out = inflater.inflate(R.layout.slidingmenu_about, null);
        String about_html = getEventInfo().about_page;

        final WebView webViewContent = (WebView) out.findViewById(R.id.webViewContent);

        webViewContent.getSettings().setJavaScriptEnabled(true);
        webViewContent.setWebViewClient(new CustomWebViewClient());
        // Loaded as inline data with no base URL, after being passed through ViewUtils.hackImg.
        webViewContent.loadDataWithBaseURL(null, ViewUtils.hackImg(about_html), "text/html", "utf-8", null);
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
            return true;
        }
    }


}
