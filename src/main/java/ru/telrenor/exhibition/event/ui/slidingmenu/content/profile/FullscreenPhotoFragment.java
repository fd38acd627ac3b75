/*
 * Shows a person's name and large photo. Without arguments it shows the current user's own contact
 * (getUserInfo().me). With arguments it looks up the contact whose id is stored under user_id. The
 * header title switches between my_photo and profile_photo by the same test on getArguments().
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.profile;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.mea.medlab2018.R;

public class FullscreenPhotoFragment  extends BaseItemFragment {
	
	private static int mItemName= R.string.item_profile;
	private static int mItemIcon=R.drawable.ic_menu_profile;
	private static int mItemIconSmall=R.drawable.ic_menu_profile_small;
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.activity_fullscreen_photo_actvity, null);

		ContactInfo info;
		if (getArguments()==null) {
			info=EventApplication.getInstance().getUserInfo().me;
		}
		else {
			// Bundle.getInt returns 0 when user_id is missing, so the lookup then uses id 0.
			int id=getArguments().getInt("user_id");
			info = EventApplication.getInstance().getEventInfo().findContactById(id);
		}


		((TextView) view.findViewById(R.id.lastName)).setText(info.last_name);
		((TextView)view.findViewById(R.id.firstName)).setText(info.first_name);

		// Only http URLs are loaded, with the no-photo drawable as the placeholder; otherwise the
		// ImageView keeps what the layout gives it.
		if (info.photo_url!=null && info.photo_url.startsWith("http")) {
			ImageLoader imgLoader=EventApplication.getInstance().getLargeImageLoader();
			ImageView image=((ImageView)view.findViewById(R.id.photo));
			image.setTag(info.photo_url);
			imgLoader.DisplayImage(info.photo_url,R.drawable.ic_profile_no_photo, image);
		}
		return view;
	}

	@Override
	public String getHeaderTitle(Activity activity) {
		// The same null-arguments test as in onCreateView, so the title always matches whose photo
		// is shown.
		return getArguments()!=null ? activity.getString(R.string.profile_photo) : activity.getString(R.string.my_photo);
	}
}
