/*
 * Shows one news item picked by the "news_id" argument: it marks the item read, renders its HTML
 * body in a WebView, fills the author or title header, shows the like and comment counters, and
 * lists the item's comments newest first. Tapping the likes counter posts a like. Tapping the
 * comments counter fetches fresh comments and swaps the main wrapper for the comments wrapper, and
 * close_comments swaps back. postComment sends a new comment and refreshes the list the same way.
 * All three requests share one progress dialog, which is shown before each call and dismissed
 * first in every callback.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.news;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.News;
import ru.telrenor.exhibition.event.model.NewsComment;
import ru.telrenor.exhibition.event.service.ApiResponseRunnable;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;

public class NewsDatailFragment extends BaseItemFragment {
    private static int mItemName = R.string.item_news;
	/**
	 * Updated in place by the request callbacks (like state, counters, comments), and read by
	 * ShareClickListener through this field.
	 */
	News mNews;
	ProgressDialog mProgressDialog;
	/**
	 * Wraps the same list object as mNews.comments, so clearing and refilling that list and then
	 * calling notifyDataSetChanged updates the shown rows.
	 */
	NewsCommentsAdapter mCommentsAdapter;
	ImageLoader imgLoader;
	
	/**
	 * Static, so callers can check the news visibility flag in the event info without creating the
	 * fragment.
	 */
	public static boolean isVisibleForUser() {
		return getEventInfo().contentVisibility.getNews();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_news_detail, null);
		
		Bundle b = getArguments();
		// Bundle.getInt returns 0 when the key is absent, so a missing argument looks up the item
		// with id 0.
		int news_id = b.getInt("news_id");
		
		SlidingMenuActivity slidingMenuActivity = SlidingMenuActivity.getSlidingMenuActivity(getActivity());
		mNews = EventApplication.getInstance().getEventInfo().findNewsById(news_id);
		// Setting is_read on the model changes how NewsItemAdapter colors this item's time and
		// date, and the id is also passed to DbHelper.markNewsRead.
		mNews.is_read = true;
		DbHelper.markNewsRead(slidingMenuActivity, news_id);
		slidingMenuActivity.notifyDatasetChanged();
		
		
		imgLoader = EventApplication.getInstance().getImageLoader();
		
		// Time and date of the same timestamp joined as "<time> | <date>". The same string fills
		// the time view and, for posts without an author, admin_date.
		String dateTime = String.format("%s | %s", Utils.formatTimeHHMM(mNews.getDate()), Utils.formatDateHumanEn(mNews.getDate()));
        final WebView webViewContent = (WebView)view.findViewById (R.id.webViewContent);      
        webViewContent.getSettings().setJavaScriptEnabled(false);
       

        // The base URL gives relative links and image paths in the body a host to resolve against.
        // The body passes through ViewUtils.hackImg before loading.
        webViewContent.loadDataWithBaseURL("http://event-site.example/", ViewUtils.hackImg(mNews.getText()), "text/html", "utf-8", null);
        News news = mNews;
        
        ImageView image = (ImageView)view.findViewById(R.id.author_photo);
		
		// The tag records the URL requested for this view. It is cleared first so a view without a
		// photo carries no earlier URL. The "http" prefix check also accepts https; anything else
		// gets the placeholder.
		image.setTag(null);
		if (news.author_photo != null && news.author_photo.startsWith("http")) {
			image.setTag(news.author_photo);
			imgLoader.DisplayImage(news.author_photo, R.drawable.ic_profile_no_photo, image);
		} else {
			image.setImageResource(R.drawable.ic_profile_no_photo);
		}
		
		((TextView)view.findViewById(R.id.time)).setText(dateTime);
		// An author counts as missing when it is null, empty, or the literal text "null". A named
		// author shows the author header, and admin_post carries the subtitle only for admin
		// posts. Without an author, the title goes in admin_post and the date in admin_date.
		if (news.author != null && !"null".equals(news.author) && news.author.length() > 0) {
			((TextView)view.findViewById(R.id.author_name)).setText(news.author);
			view.findViewById(R.id.author_title_view).setVisibility(View.VISIBLE);

            if (news.is_admin && news.subtitle != null && !"null".equals(news.subtitle) && news.subtitle.length() > 0) {
                view.findViewById(R.id.admin_post).setVisibility(View.VISIBLE);
                ((TextView)view.findViewById(R.id.admin_post)).setText(news.subtitle);
            } else {
                view.findViewById(R.id.admin_post).setVisibility(View.GONE);
            }

			view.findViewById(R.id.admin_date).setVisibility(View.GONE);
			
			view.findViewById(R.id.author_separator).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.author_title_view).setVisibility(View.GONE);
			view.findViewById(R.id.admin_post).setVisibility(View.VISIBLE);
			view.findViewById(R.id.admin_date).setVisibility(View.VISIBLE);
			view.findViewById(R.id.author_separator).setVisibility(View.GONE);
			
			
			String adminPost = news.getTitle();
			((TextView)view.findViewById(R.id.admin_post)).setText(adminPost);
			TextView adminDateView = (TextView)view.findViewById(R.id.admin_date);
			adminDateView.setText(dateTime);
			
		}
        
        
        // Comments
    	if (mNews.comments_allowed) {
    		((View) view.findViewById(R.id.comments_count).getParent()).setVisibility(View.VISIBLE);
    	} else {
    		((View) view.findViewById(R.id.comments_count).getParent()).setVisibility(View.GONE);
    	}
    	
    	// Likes
    	if (mNews.likes_allowed) {
    		((View) view.findViewById(R.id.likes_count).getParent()).setVisibility(View.VISIBLE);
    	} else {
    		((View) view.findViewById(R.id.likes_count).getParent()).setVisibility(View.GONE);
    	}
    	
    	((TextView)view.findViewById(R.id.comments_count)).setText(getString(R.string.comments_count, String.valueOf(mNews.comments_count)));
        ((TextView)view.findViewById(R.id.likes_count)).setText(getString(R.string.likes_count, String.valueOf(mNews.likes_count)));
        
        // Init progress dialog
        mProgressDialog = new ProgressDialog(getActivity());
        // Indeterminate and not cancelable, so the user cannot close it; only the success or
        // failure callbacks of each request dismiss it.
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.news_sending_request));
        
        ListView commentsList = (ListView)view.findViewById(R.id.comments_list);
        
        // Comments by date, newest first
        Collections.sort(mNews.comments, new Comparator<NewsComment>() {
			@Override
			public int compare(NewsComment lhs, NewsComment rhs) {
				return rhs.date.compareTo(lhs.date);
			}
		});
        mCommentsAdapter = new NewsCommentsAdapter(getActivity(), mNews.comments);
        commentsList.setAdapter(mCommentsAdapter);
        
        view.findViewById(R.id.likes_count).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Guests are stopped before anything else and get the login prompt instead of a
				// request.
				if (getUserInfo().me.isGuest()) {
					// Prompt to register
					showGuestLoginPrompt();
					return;
				}
				
				// When likes are switched off for the event, the tap is ignored without any
				// message.
				if (!getEventInfo().contentVisibility.getNewsLike()) {
					return;
				}
				
				// A like is only ever sent once per item: me_liked is set before the request and
				// reset when the request fails, so a later tap can send it again.
				if (!mNews.me_liked) {
					mNews.me_liked = true;
					
					ApiResponseRunnable okRunnable = new ApiResponseRunnable() {
				        @Override
				        public void run() {	        	
				        	mProgressDialog.dismiss();
				        	// The count is taken from the server's data.likes_count; optInt yields
				        	// 0 if it is absent. The model is updated before the activity check,
				        	// so it holds even when the view is gone.
				        	mNews.likes_count = response.data.optJSONObject("data").optInt("likes_count");
				    		if (getActivity() == null) return;
				    		((TextView)getView().findViewById(R.id.likes_count)).setText(getString(R.string.likes_count, String.valueOf(mNews.likes_count)));
				        }
				    };
				    
				    ApiResponseRunnable failRunnable = new ApiResponseRunnable() {
				        @Override
				        public void run() {
				        	mProgressDialog.dismiss();
				        	mNews.me_liked = false;
				        	if (getActivity() == null) return;
				        	ViewUtils.createToastDialog(getActivity(), getString(R.string.news_request_failed), Toast.LENGTH_LONG).show();
				        }
				    };
				    
				    mProgressDialog.show();
				    getApiService().postNewsLike(mNews.id, okRunnable, failRunnable);
				}
			}
		});
        
        
        
        // Open comments view
        view.findViewById(R.id.comments_count).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The comments view opens only after a successful fetch. On failure a toast is
				// shown and the main view stays.
				ApiResponseRunnable okRunnable = new ApiResponseRunnable() {
			        @Override
			        public void run() {
			        	mProgressDialog.dismiss();
			        	
			        	mNews.comments_count = response.data.optJSONObject("data").optInt("comments_count");
			        	// The whole "data" object is parsed as a News only to get its comments;
			        	// the counter comes from the separate comments_count field.
			        	News updated = new News(response.data.optJSONObject("data").toString());
			        	// The list is cleared and refilled rather than replaced, because the
			        	// adapter keeps a reference to this exact list object.
			        	mNews.comments.clear();
			        	Collections.sort(updated.comments, new Comparator<NewsComment>() {
								@Override
								public int compare(NewsComment lhs, NewsComment rhs) {
									return rhs.date.compareTo(lhs.date);
								}
							});
			        	mNews.comments.addAll(updated.comments);
			        	
			        	mCommentsAdapter.notifyDataSetChanged();
			        	// The model and adapter are updated even when the fragment has no
			        	// activity; only the view changes are skipped.
			        	if (getActivity() == null) return;
			    		
			    		getView().findViewById(R.id.mainWrapper).setVisibility(View.GONE);
			    		getView().findViewById(R.id.commentsWrapper).setVisibility(View.VISIBLE);
			    		
			        	((TextView)getView().findViewById(R.id.comments_count)).setText(getString(R.string.comments_count, String.valueOf(mNews.comments_count)));
			        }
			    };
			    
			    ApiResponseRunnable failRunnable = new ApiResponseRunnable() {
			        @Override
			        public void run() {
			        	mProgressDialog.dismiss();
			        	if (getActivity() == null) return;
			        	ViewUtils.createToastDialog(getActivity(), getString(R.string.news_request_failed), Toast.LENGTH_LONG).show();
			        }
			    };
			    
			    mProgressDialog.show();
			    getApiService().getNewsComments(mNews.id, okRunnable, failRunnable);
				
				
			}
		});
        
        // Close comments view
        view.findViewById(R.id.close_comments).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only swaps the wrappers back; the comment list keeps what the last fetch loaded.
				getView().findViewById(R.id.mainWrapper).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.commentsWrapper).setVisibility(View.GONE);
			}
		});
        // Add comment
        view.findViewById(R.id.add_comment).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog gets a back-reference to this fragment in detailFragment.
				AddCommentDialog dialog = new AddCommentDialog(getActivity());
				dialog.detailFragment = NewsDatailFragment.this;
				dialog.show();
			}
		});
        // Only the button is hidden; its click listener stays attached.
        if (!getEventInfo().contentVisibility.getNewsComment()) {
        	view.findViewById(R.id.add_comment).setVisibility(View.GONE);
        }
        
		return view;
	}
	
	@Override
	public String getHeaderTitle(Activity activity) {
		return activity.getString(R.string.item_news);
	}
	
	/**
	 * Rows are inflated from news_message_item and bound from getItem, which reads the list passed
	 * to the constructor.
	 */
	class NewsCommentsAdapter extends ArrayAdapter<NewsComment> {
		List<NewsComment> mList = new ArrayList<NewsComment>();

		public NewsCommentsAdapter(Context context, ArrayList<NewsComment> comments) {
			super(context, R.layout.list_item_news, comments);
			mList = comments;
			
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View res = convertView;
			if (res != null) {
				res = convertView;
			} else {
				res = View.inflate(getContext(), R.layout.news_message_item, null);
			}
			
			NewsComment comment = getItem(position);
			((TextView)res.findViewById(R.id.chat_message_user)).setText(comment.author);
			((TextView)res.findViewById(R.id.chat_message_date)).setText(comment.getFormattedDate());
			((TextView)res.findViewById(R.id.chat_message_text)).setText(comment.text);
			
			res.findViewById(R.id.chat_message_avatar).setVisibility(View.VISIBLE);
			
			
			ImageView image = (ImageView)res.findViewById(R.id.chat_message_avatar);
			
			// Same avatar rule as the header: clear the tag, then load only "http"-prefixed URLs,
			// otherwise show the placeholder. This runs on every bind, so a recycled row never
			// keeps another comment's photo.
			image.setTag(null);
			if (comment.author_photo != null && comment.author_photo.startsWith("http")) {
				image.setTag(comment.author_photo);
				imgLoader.DisplayImage(comment.author_photo, R.drawable.ic_profile_no_photo, image);
			} else {
				image.setImageResource(R.drawable.ic_profile_no_photo);
			}

			
			return res;
		}
	};
	
	
	void showGuestLoginPrompt() {
		LoginToLikeDialog dialog = new LoginToLikeDialog(getActivity());
		dialog.detailFragment = this;
		dialog.show();
	}

	@Override
	public View getTopRightView(Activity activity) {
		return null;
	}

	/**
	 * Public entry point for sending a comment. The text is forwarded unchanged. On success, the
	 * counter and list are refreshed in place as in the comments fetch, but the wrappers are not
	 * switched.
	 */
	public void postComment(String text) {
		ApiResponseRunnable okRunnable = new ApiResponseRunnable() {
	        @Override
	        public void run() {
	        	mProgressDialog.dismiss();
	        	
	        	mNews.comments_count = response.data.optJSONObject("data").optInt("comments_count");
	        	News updated = new News(response.data.optJSONObject("data").toString());
	        	// Here the new comments are sorted before the shared list is cleared, so the list
	        	// is never left empty while sorting.
	        	Collections.sort(updated.comments, new Comparator<NewsComment>() {
							@Override
							public int compare(NewsComment lhs, NewsComment rhs) {
								return rhs.date.compareTo(lhs.date);
							}
						});
	        	
	        	mNews.comments.clear();
	        	mNews.comments.addAll(updated.comments);
	        	mCommentsAdapter.notifyDataSetChanged();
	        	if (getActivity() == null) return;
	        	
	        	((TextView)getView().findViewById(R.id.comments_count)).setText(getString(R.string.comments_count, String.valueOf(mNews.comments_count)));
	        	// A fixed confirmation toast is shown once the server has accepted the comment.
	        	ViewUtils.createToastDialog(getActivity(), "Ваш комментарий отправлен на модерацию.", Toast.LENGTH_LONG).show();
	        }
	    };
	    
	    ApiResponseRunnable failRunnable = new ApiResponseRunnable() {
	        @Override
	        public void run() {
	        	mProgressDialog.dismiss();
	        	if (getActivity() == null) return;
	        	ViewUtils.createToastDialog(getActivity(), getString(R.string.news_request_failed), Toast.LENGTH_LONG).show();
	        }
	    };
	    
	    mProgressDialog.show();
	    getApiService().postNewsComment(mNews.id, text, okRunnable, failRunnable);
	}
}
