/*
 * Binds News items to list_item_news rows: a time and date line colored by read state, the extract
 * as title, like and comment counters, the author photo, and either an author header or a title
 * header. getView and getCount read mList, which setNews replaces before asking the list to
 * redraw. Avatar loading goes through the application's shared ImageLoader.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.news;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.News;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.mea.medlab2018.R;

class NewsItemAdapter extends ArrayAdapter<News> {
	List<News> mList = new ArrayList<News>();
	final int GRAY_COLOR = Color.rgb(132, 134, 136);
	ImageLoader imgLoader;

	public NewsItemAdapter(Context context, ArrayList<News> news) {
		super(context, R.layout.list_item_news, news);
		// Starts as the same list given to super; setNews later replaces only this field.
		mList = news;
		
		imgLoader = EventApplication.getInstance().getImageLoader();
	}
	
	/**
	 * Swaps in a new list and redraws. The passed list is kept as is, not copied.
	 */
	public void setNews(ArrayList<News> update) {
		mList = update;
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View res = convertView;
		if (res != null) {
			res = convertView;
		} else {
			res = View.inflate(getContext(), R.layout.list_item_news, null);
		}
		
		// Reads mList directly, not getItem, so rows always follow the list last set by setNews.
		News news = mList.get(position);
		
		String dateTime = String.format("%s | %s", Utils.formatTimeHHMM(news.getDate()), Utils.formatDateHumanEn(news.getDate()));
		TextView timeView = (TextView)res.findViewById(R.id.time);
        timeView.setText(dateTime);
		// Unread items get a red time line, read ones black; the detail screen's is_read flag
		// flips this.
		if (!news.is_read) {
			timeView.setTextColor(timeView.getResources().getColor(R.color.specific_red));
		} else {
			timeView.setTextColor(Color.BLACK);
		}

        TextView titleView = ((TextView)res.findViewById(R.id.title));
        titleView.setText(news.getExtract());
		
        // The counter is hidden only when the feature is off and the count is 0 or less. For
        // example, comments_allowed false with comments_count 3 still shows "3". INVISIBLE keeps
        // the slot's space, so rows stay aligned.
        if (!news.comments_allowed && news.comments_count <= 0) {
        	res.findViewById(R.id.comments_count).setVisibility(View.INVISIBLE);
        } else {
        	res.findViewById(R.id.comments_count).setVisibility(View.VISIBLE);
        }
        
        if (!news.likes_allowed && news.likes_count <= 0) {
        	res.findViewById(R.id.likes_count).setVisibility(View.INVISIBLE);
        } else {
        	res.findViewById(R.id.likes_count).setVisibility(View.VISIBLE);
        }
        
        
        ((TextView)res.findViewById(R.id.comments_count)).setText(getContext().getString(R.string.comments_count, String.valueOf(news.comments_count)));
        ((TextView)res.findViewById(R.id.likes_count)).setText(getContext().getString(R.string.likes_count, String.valueOf(news.likes_count)));
        
        
        ImageView image = (ImageView)res.findViewById(R.id.author_photo);
		
		// Clearing and resetting the tag on each bind stops a recycled row from keeping the
		// previous item's photo URL.
		image.setTag(null);
		if (news.author_photo != null && news.author_photo.startsWith("http")) {
			image.setTag(news.author_photo);
			imgLoader.DisplayImage(news.author_photo, R.drawable.ic_profile_no_photo, image);
		} else {
			image.setImageResource(R.drawable.ic_profile_no_photo);
		}
		
		// Same author test as the detail screen: null, empty or the text "null" means no author.
		// Named authors hide admin_date, and the subtitle appears only for admin posts.
		if (news.author != null && !"null".equals(news.author) && news.author.length() > 0) {
			((TextView)res.findViewById(R.id.author_name)).setText(news.author);
			res.findViewById(R.id.author_title_view).setVisibility(View.VISIBLE);

            if (news.is_admin && news.subtitle != null && !"null".equals(news.subtitle) && news.subtitle.length() > 0) {
                res.findViewById(R.id.admin_post).setVisibility(View.VISIBLE);
				((TextView)res.findViewById(R.id.admin_post)).setText(news.subtitle);
            } else {
                res.findViewById(R.id.admin_post).setVisibility(View.GONE);
            }
			res.findViewById(R.id.admin_date).setVisibility(View.GONE);
		} else {
			res.findViewById(R.id.author_title_view).setVisibility(View.GONE);
			res.findViewById(R.id.admin_post).setVisibility(View.VISIBLE);
			TextView adminDateView = (TextView)res.findViewById(R.id.admin_date);
			adminDateView.setVisibility(View.VISIBLE);
			// In rows without an author, admin_date is orange for unread items and dark gray for
			// read ones.
			if (!news.is_read) {
				adminDateView.setTextColor(timeView.getResources().getColor(R.color.specific_orange));
			} else {
				adminDateView.setTextColor(timeView.getResources().getColor(R.color.dark_gray));
			}
			String adminPost = news.getTitle();
			((TextView)res.findViewById(R.id.admin_post)).setText(adminPost);
			adminDateView = (TextView)res.findViewById(R.id.admin_date);
			adminDateView.setText(dateTime);
		}
        
        
        return res;
	}
	
	@Override
	public int getCount() {
		// Counted from mList, so it matches the rows getView reads after setNews.
		return mList.size();
	}
};
