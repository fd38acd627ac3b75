/*
 * Lists the event's partners, each row showing a title, a subtitle and a logo loaded from its URL
 * or a default icon. Every row view carries its PartnerInfo as a tag, and the click listener reads
 * it back from there. Clicking a partner marked clickable builds a PartnerDetailsFragment with the
 * partner's id and hands it to the activity's putContentOnTop.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.partners;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.PartnerInfo;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.mea.medlab2018.R;

public class PartnersFragment  extends BaseItemFragment {
	
	private static int mItemName= R.string.item_partners;
	private static int mItemIcon=R.drawable.ic_menu_partners;
	private static int mItemIconSmall=R.drawable.ic_menu_partners_small;
	
	public static boolean isVisibleForUser() {
		return getEventInfo().contentVisibility.getPartners();
	}
	
	/**
	 * Set in onCreateView and read by the adapter's getView, so rows can only be drawn once the
	 * view exists.
	 */
	ImageLoader imgLoader;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_partners, null);
		EventApplication application=((EventApplication)getActivity().getApplication());
		
		imgLoader=EventApplication.getInstance().getLargeImageLoader();

		ListView list=(ListView)view.findViewById(R.id.partners_list);
		list.setAdapter(new PartnersListAdapter(getActivity(),getEventInfo().partners));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The partner comes from the row's tag, set at the end of getView; position is not
				// used.
				PartnerInfo info=(PartnerInfo)view.getTag();
				if (info.clickable) {
					Fragment fragment = new PartnerDetailsFragment();
					Bundle args=new Bundle();
					// This key must match the one PartnerDetailsFragment reads.
					args.putInt("partner_id", info.id);
					fragment.setArguments(args);
					((SlidingMenuActivity)getActivity()).putContentOnTop(fragment);
				}
			}
		});
		return view;
	}
	
	/**
	 * A non-static inner class, so that getView can reach the fragment's imgLoader.
	 */
	class PartnersListAdapter extends ArrayAdapter<PartnerInfo> {
		public PartnersListAdapter(Context context,ArrayList<PartnerInfo> items) {
			super(context, R.layout.partner_list_item, items);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view=null;
			// Reuses a recycled row when the list offers one, and inflates a new row only
			// otherwise.
			if (convertView!=null)
				view=convertView;
			else {
				view=View.inflate(getContext(), R.layout.partner_list_item, null);
			}
			PartnerInfo partner=getItem(position);
			((TextView)view.findViewById(R.id.partner_title)).setText(partner.title);
			((TextView)view.findViewById(R.id.partner_subtitle)).setText(partner.subtitle);
			Log.d("SBE/Partners","Item:"+partner);
			ImageView img=(ImageView)view.findViewById(R.id.partner_logo_image);
			// The tag is cleared first because a recycled row may still hold the URL of the
			// partner it showed before.
			img.setTag(null);
			if (partner.icon_url!=null && partner.icon_url.startsWith("http")) {
				img.setTag(partner.icon_url);
				img.setImageBitmap(null);
				imgLoader.DisplayImage(partner.icon_url, R.drawable.ic_menu_partners, img);
			}
			else {
				// Without an http URL the default icon is set, so a reused row never keeps another
				// partner's logo.
				img.setImageResource(R.drawable.ic_menu_partners);
			}
			// The click listener depends on this tag to find the partner.
			view.setTag(partner);
			return view;
		}
	}

}
