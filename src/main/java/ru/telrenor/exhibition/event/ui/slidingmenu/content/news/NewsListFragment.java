/*
 * Shows the event's news as a list with pinned items on top, supports pull-to-refresh, and opens a
 * detail screen when an item is tapped. The list is rebuilt from the application's in-memory event
 * info by reloadNews. That runs once through loadNews in onCreateView, again on each pull, and
 * again after the server update callback. Each rebuild creates a new list, which must then be
 * handed to the adapter with setNews. A tap marks the item read in memory, in the local database
 * and on the server before the detail fragment is pushed.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.news;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.News;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.mea.medlab2018.R;

public class NewsListFragment extends BaseItemFragment implements ListView.OnItemClickListener {

	private static int mItemName = R.string.item_news;

	private static int mItemIcon = R.drawable.ic_menu_news;
	private static int mItemIconSmall = R.drawable.ic_menu_news_small;

	NewsItemAdapter mAdapter;
	ArrayList<News> mNews;

	SwipeRefreshLayout mySwipeRefreshLayout;

	/**
	 * Whether the news section is shown comes from the event's content-visibility settings.
	 */
	public static boolean isVisibleForUser() {
		return getEventInfo().contentVisibility.getNews();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_news_list, null);

		mySwipeRefreshLayout =
				(SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);

		// A pull rebuilds the list from in-memory data only and sends no server request;
		// reloadNews also stops the spinner.
		mySwipeRefreshLayout.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						reloadNews();
						mAdapter.setNews(mNews);
					}
				}
		);


		loadNews(view);

		return view;
	}

	void reloadNews() {
		// A fresh list is created on every call, so the adapter keeps showing the old one until
		// setNews receives this one, as each later caller does.
		mNews = new ArrayList<News>();
		mNews.clear();

		final EventApplication app = EventApplication.getInstance();
		mNews.addAll(app.getEventInfo().news);

		// pinned news first, then newest first
		Collections.sort(mNews, new Comparator<News>() {

			@Override
			public int compare(News lhs, News rhs) {
				// Pinned maps to 0 and unpinned to 1, so a pinned lhs against an unpinned rhs
				// gives 0 - 1 = -1 and sorts first; equal pin states fall through to the date.
				int pinned_compare = (lhs.is_pinned ? 0 : 1) - (rhs.is_pinned ? 0 : 1);
				// The arguments are swapped so the date strings sort in descending text order.
				int dateCompare = rhs.getDateString().compareTo(lhs.getDateString());
				if( pinned_compare == 0 ) pinned_compare = dateCompare;
				return pinned_compare;
			}
		});
		// This runs on every rebuild, including the first, so the refresh indicator is cleared
		// whichever path triggered the reload.
		mySwipeRefreshLayout.setRefreshing(false);
	}

	void loadNews(View view) {
		final ListView list = (ListView) view.findViewById(R.id.list);
		reloadNews();

		// The adapter is built from mNews, so reloadNews must run before this line.
		mAdapter = new NewsItemAdapter(getActivity(), mNews);

		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);

		// The callback can run after the fragment has left its activity, hence the null check; any
		// error thrown while refreshing is logged, not rethrown.
		getApiService().getUpdateForNews(new Runnable() {
			@Override
			public void run() {
				try {
					if (getActivity() != null) {
						// The event info is updated through markNewsRead before the list is
						// rebuilt from it.
						getEventInfo().markNewsRead(getActivity());
						reloadNews();
						mAdapter.setNews(mNews);
					}
				} catch (Throwable ex) {
					Log.e("SBE/NewsList", ex.getMessage(), ex);
				}
			}
		});

	}



	@Override
	public void onStart() {
		super.onStart();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter's own list, which setNews replaces; getItemAtPosition reads the list it was
		// built with.
		News news = mAdapter.mList.get(position);
		final Bundle args = new Bundle();

		// The detail screen gets the news id and a title made from the news date, not from its
		// headline.
		args.putInt("news_id", news.getId());
		args.putString("title", Utils.formatDateHumanEn(news.getDate()));

		// Both the adapter's item and the event info's entry with the same id are flagged, so the
		// read state survives the next reloadNews.
		news.is_read = true;
		News eventNews = getEventInfo().findNewsById(news.id);
		if( eventNews != null ) {
			eventNews.is_read = true;
		}

		// Redraws the rows so the tapped item shows as read.
		mAdapter.notifyDataSetChanged();

		Fragment newsDatailFragment = new NewsDatailFragment();
		SlidingMenuActivity slidingMenuActivity = SlidingMenuActivity.getSlidingMenuActivity(getActivity());
		// The read state is also stored locally and sent to the server, and then the sliding menu
		// is told its data changed.
		DbHelper.markNewsRead(slidingMenuActivity, news.id);
		getApiService().postNewsRead(news.id);
		slidingMenuActivity.notifyDatasetChanged();
		if (slidingMenuActivity != null && newsDatailFragment != null) {
			newsDatailFragment.setArguments(args);
			slidingMenuActivity.putContentOnTop(newsDatailFragment);
		}
	}

	/**
	 * The context argument is not used; the count comes from the event info.
	 */
	public static int getItemCounter(Context context) {
		return getEventInfo().getUnreadNewsCount();
	}


	@Override
	public boolean hasContextMenu() {
		return getEventInfo().contentVisibility.getNewsPost();
	}

	@Override
	public MenuRecord[] getContextItems() {
		return new MenuRecord[]{
				new MenuRecord(R.string.add_news, R.drawable.ic_new_note),
		};
	}

	@Override
	public void handleContextMenuClick(int titleId) {
		Log.d("SBE/handleContextMenu",
			  "TAG:" + titleId + ":2131230843");
		switch (titleId) {
			case R.string.add_news:
				// Posting permission is checked again at click time before the compose screen is
				// pushed.
				if (getEventInfo().contentVisibility.getNewsPost()) {
					((SlidingMenuActivity) getActivity()).putContentOnTop(
						new NewsComposeFragment());
				}
				break;
		}
	}



}
