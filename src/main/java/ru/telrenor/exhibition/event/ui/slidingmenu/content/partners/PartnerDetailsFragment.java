/*
 * Shows one partner's title, subtitle, logo and HTML text. The partner is picked from the event's
 * partners by the partner_id argument, which PartnersFragment puts into the Bundle before pushing
 * this screen. Whether the screen is offered at all follows the event's partners visibility flag.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.partners;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.PartnerInfo;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;

public class PartnerDetailsFragment  extends BaseItemFragment{
	
	private static int mItemName= R.string.item_partners;
	private static int mItemIcon=R.drawable.ic_menu_partners;
	private static int mItemIconSmall=R.drawable.ic_menu_partners_small;
	
	public static boolean isVisibleForUser() {
		return getEventInfo().contentVisibility.getPartners();
	}
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_partner_details, null);
		
		ImageLoader imgLoader=EventApplication.getInstance().getLargeImageLoader();
		
		// The partner_id argument must be set, since getArguments() is read here without a check.
		// A linear scan follows, and the first partner with a matching id wins, so any later
		// duplicates are ignored.
		int id=getArguments().getInt("partner_id");
		PartnerInfo partner = null;
		for (PartnerInfo item: getEventInfo().partners) {
			if (item.id==id) {
				partner=item;
				break;
			}
		}

		((TextView)view.findViewById(R.id.partner_title)).setText(partner.title);
		((TextView)view.findViewById(R.id.partner_subtitle)).setText(partner.subtitle);

		// Only URLs starting with http are loaded; otherwise the logo view keeps what the layout
		// gives it.
		if (partner.icon_url!=null && partner.icon_url.startsWith("http")) {
			ImageView img=(ImageView)view.findViewById(R.id.partner_logo_image);
			img.setTag(partner.icon_url);
			img.setImageBitmap(null);
			imgLoader.DisplayImage(partner.icon_url, R.drawable.ic_menu_partners, img);
		}

		WebView wv=((WebView)view.findViewById(R.id.partner_html));
		// UTF-8 is set as the default encoding and is also passed to loadDataWithBaseURL, so
		// non-ASCII partner text decodes the same way both times.
		wv.getSettings().setDefaultTextEncodingName("utf-8");
		// Relative links and image paths in the partner text resolve against this base URL. The
		// text passes through ViewUtils.hackImg before it is loaded.
		wv.loadDataWithBaseURL("http://event-portal.example/", ViewUtils.hackImg(partner.text), "text/html", "utf-8",null);
		
		return view;
	}
}
