/*
 * View-tree searches, visibility toggles, dialog builders, HTML rendering and photo download
 * helpers for screens. showBackendNotification shows an HTML body in a WebView after passing it
 * through hackImg. setTextViewHTML instead splits HTML into native image and text views and routes
 * its links through makeLinkClickable. showFullScreenPhoto opens its dialog at once and starts
 * ImageDownloadTask; in the background that task calls getBitmap, which fills a file cache with
 * Utils.CopyStream. createToastDialog returns its dialog unshown, while showBackendNotification
 * shows its own.
 */
package ru.telrenor.exhibition.event.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;


import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.telrenor.mea.medlab2018.R;

public final class ViewUtils {
		
	/**
	 * Depth first: matches inside a child group are added before that child, and root itself is
	 * never tested. Tags are compared with equals, so a match needs a tag equal to the given
	 * String.
	 */
	public static ArrayList<View> getViewsByTag(ViewGroup root, String tag)
	{
	    ArrayList<View> views = new ArrayList<View>();
	    int childCount = root.getChildCount();
	    for (int i = 0; i < childCount; i++) {
	        final View child = root.getChildAt(i);
	        if (child instanceof ViewGroup) {
	            views.addAll(getViewsByTag((ViewGroup) child, tag));
	        }

	        final Object tagObj = child.getTag();
	        if (tagObj != null && tagObj.equals(tag)) {
	            views.add(child);
	        }

	    }
	    return views;
	}
	/**
	 * Same walk, but it compares the keyed tag stored under tag_id rather than the default tag.
	 */
	public static ArrayList<View> getViewsByTag(ViewGroup root, int tag_id, String tag)
	{
	    ArrayList<View> views = new ArrayList<View>();
	    int childCount = root.getChildCount();
	    for (int i = 0; i < childCount; i++) {
	        final View child = root.getChildAt(i);
	        if (child instanceof ViewGroup) {
	            views.addAll(getViewsByTag((ViewGroup) child, tag_id, tag));
	        }

	        final Object tagObj = child.getTag(tag_id);
	        if (tagObj != null && tagObj.equals(tag)) {
	            views.add(child);
	        }

	    }
	    return views;
	}
	
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
	
    /**
     * If another thread moves the counter between get and compareAndSet the loop retries, so
     * callers get distinct values until it wraps. The first call returns 1.
     */
    public static int generateViewId() {
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
	
	/**
	 * container must be a ViewGroup, or the casts throw ClassCastException.
	 */
	public static void replaceWithSlate(View container, View blankSlate) 
	{
		((ViewGroup)container).removeAllViews();
		((ViewGroup)container).addView(blankSlate);		
	}
	
	/**
	 * Only GONE counts as hidden, so an INVISIBLE view is set to GONE.
	 */
	public static void toggleVis(View v) {
		if(v != null) {
			if(v.getVisibility() == View.GONE) {
				v.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.GONE);
			}
		}
	}	
	
	/**
	 * false always hides. true flips the state instead: GONE becomes VISIBLE, and VISIBLE or
	 * INVISIBLE become GONE.
	 */
	public static void toggleVis(View v, boolean isVisible) {
		if(v != null) {
			if(!isVisible) {					
				v.setVisibility(View.GONE);
			} else {				
				if(v.getVisibility() == View.GONE) {
					v.setVisibility(View.VISIBLE);
				} else {
					v.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Scales images to at most 98% of the page width, keeping their proportions, and forces one
	 * font on every element.
	 */
	final static String IMG_STYLE_HACK = "<style>img{width: auto !important; max-width:98% !important; height: auto !important}\n body, * {font-family: \"Droid Sans\" !important; }</style>";
	/**
	 * Catches clicks on IMG elements, cancels the default action and passes the image source to
	 * showImage on the page's Android object.
	 */
	final static String SCRIPT_CLICK = "<script>document.addEventListener(\"click\", function(e) {if(e.target.nodeName == 'IMG') { e.preventDefault(); Android.showImage(e.target.src); return false;}})</script>";
	
	public static Dialog showBackendNotification(final Activity activity,  final String superTitle, 
			final String title, final String body, final String jumpTitle, final Runnable jumpHook, boolean compulsory) {
		
		final View sc = activity.getLayoutInflater().inflate(R.layout.backend_notification, null, false);
	
		((TextView) sc.findViewById(R.id.notification_header)).setText(title);			
		WebView wv = ((WebView) sc.findViewById(R.id.notification_message));
		wv.loadDataWithBaseURL(null, hackImg(body), "text/html", "utf-8", null);
		
		AlertDialog.Builder ab = new AlertDialog.Builder(activity);
		ab.setView(sc);
		// A compulsory dialog can't be closed with the back key or by touching outside it.
		ab.setCancelable(!compulsory);
		final Dialog d = ab.create();
				
		// These layout params are applied to the window once the dialog shows.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// Starting from a copy keeps the window's other attributes when the whole set is written
		// back.
		lp.copyFrom(d.getWindow().getAttributes());

		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		sc.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
		
				d.dismiss();
			}
		});
		
		// The close button is hidden only when a jump hook is present too, so a compulsory dialog
		// without a hook keeps its close button.
		if(compulsory && jumpHook != null) {
			
			sc.findViewById(R.id.close_button).setVisibility(View.GONE);
			
		}
		
		TextView jumpButton = ((TextView)sc.findViewById(R.id.jump_button));		
		if(jumpHook != null) {
			jumpButton.setText(jumpTitle);
			
			jumpButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
			
					// Dismisses first, so the hook runs with the dialog already gone.
					d.dismiss();
					jumpHook.run();
				}
			});
			
		} else {		
			jumpButton.setVisibility(View.GONE);		
		
		}
		
        
      
	    // A transparent window background leaves only the inflated layout's own background
	    // visible.
	    d.getWindow().setBackgroundDrawable(  new ColorDrawable(android.graphics.Color.TRANSPARENT) );

		
		d.show();
		d.getWindow().setAttributes(lp);
		
		return d;
		
	}
	
	public static AlertDialog createToastDialog(final Activity activity,
			final int messageId, final int length) {

		String message = activity.getString(messageId);

		return createToastDialog(activity, message, length);
	}

	public static AlertDialog createToastDialog(final Activity activity,
			final String message, final int length) {

		return createToastDialog(activity, message, length, 0);
	}

	/**
	 * An imgId of 0 means no icon; any other id is loaded into the icon view, which is then made
	 * visible. The dialog is created but not shown, so the caller must call show.
	 */
	public static AlertDialog createToastDialog(final Activity activity,
			final String message, final int length, int imgId) {

		final View sc = activity.getLayoutInflater().inflate(
				R.layout.simple_dialog, null, false);
		
		if(imgId != 0) {
			ImageView img = (ImageView) sc.findViewById(R.id.dialog_icon);
			img.setImageResource(imgId);
			img.setVisibility(View.VISIBLE);
		}

		((TextView) sc.findViewById(R.id.message)).setText(message);

		AlertDialog.Builder ab = new AlertDialog.Builder(activity);
		ab.setCancelable(true);
		ab.setView(sc);
		final AlertDialog d = ab.create();

		sc.findViewById(R.id.close_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						d.dismiss();
					}
				});

		return d;
	}
	
	/**
	 * Replaces a URLSpan with a ClickableSpan over the same range and with the same flags, so the
	 * text still draws as a link. A click opens the URL through an ACTION_VIEW intent.
	 */
	public static void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span, final Context context)
	{
	    int start = strBuilder.getSpanStart(span);
	    int end = strBuilder.getSpanEnd(span);
	    int flags = strBuilder.getSpanFlags(span);
	    ClickableSpan clickable = new ClickableSpan() {
	        public void onClick(View view) {
	        	String url = span.getURL();
	            Intent i = new Intent(Intent.ACTION_VIEW);
	            i.setData(Uri.parse(url));
	            context.startActivity(i);
	            Log.d("SBE/URL", "Link:" + span.getURL());
	        }
	    };
	    strBuilder.setSpan(clickable, start, end, flags);
	    strBuilder.removeSpan(span);
	}


	public static void setTextViewHTML(ViewGroup container, LayoutInflater inflater, String html, final Context context, ImageLoader imgLoader)
	{
	    
	    // Each img tag is wrapped in marker strings and the text is split on them, keeping order:
	    // "a<img src=\"x\">b" gives "a", "<img src=\"x\">" and "b". Back-to-back images leave
	    // empty pieces, which are skipped below. Only a lowercase "<img" is split out, and a null
	    // html becomes the text "null".
	    String[] parts = String.valueOf(html).replaceAll("(<img[^>]+?>)", "<IMAGE!!!>$1<IMAGE!!!>").split("<IMAGE!!!>");
	    
	    // Only a double-quoted src is found; an image piece without one adds no view.
	    Pattern srcPattern = Pattern.compile("src=\"([^\"]+)");
	    
	    for (String item : parts)
	    {
	    	if(item.length() == 0) // ignore NOP
	    		continue;
	    	
	        if (item.indexOf("<img") == 0)
	        { // if image create an image view
	        		            
	            Matcher m = srcPattern.matcher(item);
	            ImageView image = (ImageView) inflater.inflate(R.layout.faq_single_image, null, false);
	            
	            if (m.find())
		        {
	            	String src_url = m.group(1);
	            	
	            	// The URL is kept in the tag so the click handler can read it back from the
	            	// clicked view.
	            	image.setTag(src_url);
	            	
	            	imgLoader.DisplayImage(src_url, R.drawable.blank_image, image);
	            	
	            	container.addView(image);
	            	
	            	image.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							String url = (String) v.getTag();
							
							Intent i = new Intent(Intent.ACTION_VIEW);
	                        i.setData(Uri.parse(url));
	                        context.startActivity(i);
						}
					});		            	            	
		        }	            	            
	            
	        }
	        else
	        { // create text view
	        	TextView text = (TextView) inflater.inflate(R.layout.faq_single_text, null, false);	    
	        	
	        	// Html.fromHtml turns anchors into URLSpans, which the loop below replaces one by
	        	// one.
	        	CharSequence sequence = Html.fromHtml(item);	            
	            SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
	            URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
	            for(URLSpan span : urls) {
	                makeLinkClickable(strBuilder, span, context);
	            }
	            text.setText(strBuilder);
	            text.setLinksClickable(true); 
	            text.setMovementMethod(LinkMovementMethod.getInstance());
	            
	            container.addView(text);
	        }   
	    }
	}

	public static String hackImg(String body) {
		
		return 	IMG_STYLE_HACK + "<body>" + body + "</body>" + 		
							IMG_STYLE_HACK + SCRIPT_CLICK;
		
	}
	
	/**
	 * ctx must be an Activity, because the download task casts it to show its error dialog and to
	 * reach the UI thread.
	 */
	public static void showFullScreenPhoto(Context ctx, String photo_url) {
		
		final View popupView = View.inflate(ctx, R.layout.photo_popup_stretch, null);

		final SubsamplingScaleImageView image = (SubsamplingScaleImageView) popupView.findViewById(R.id.photo);
	

		WindowManager w = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();

		DisplayMetrics dm = new DisplayMetrics();

		
		d.getMetrics(dm);

		// Sizes the image to 90% of the display in each direction: a 1080x1920 display gives
		// 972x1728.
		image.getLayoutParams().width = dm.widthPixels * 90 / 100;
		image.getLayoutParams().height = dm.heightPixels * 90 / 100;
		image.setTag(photo_url);

		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);			
		
		builder.setCancelable(true);
		builder.setView(popupView);
		
		Dialog dialog = builder.create();
		
		dialog.show();
		

		// The dialog is already showing; the image is filled in only when this download finishes.
		ImageDownloadTask dt = new ImageDownloadTask();
		dt.iv = image;
		dt.ctx = ctx;
		dt.execute(photo_url);
		
	}
	
	/**
	 * Runs getBitmap off the UI thread. A null result then shows a connection-error dialog; a file
	 * is loaded into the image view, which is made visible.
	 */
	static class ImageDownloadTask extends AsyncTask<String, Void, File> {
		
		Context ctx;
		SubsamplingScaleImageView iv;
		
		@Override
		protected File doInBackground(String... params) {
			return getBitmap(params[0], ctx);
		}
		
        protected void onPostExecute(final File file) {
			
			if (file == null) {
				createToastDialog((Activity) ctx, R.string.connection_error, Toast.LENGTH_LONG).show();
				return;
			}
			try {

				((Activity) ctx).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						iv.setVisibility(View.VISIBLE);
						iv.setImageFile(file.getAbsolutePath());

					}
				});
			} catch (Exception ex) {
				
				Log.e("SBE/MapView", ex.getMessage(), ex);
			}
		}
        
	}
    
	
	/**
	 * Returns the cached file for url and downloads only when that file does not exist yet; on any
	 * failure it returns null.
	 */
	public static File getBitmap(String url, Context ctx) {
		
		FileCache fileCache = new FileCache(ctx);
		
		File f = fileCache.getFile(url);

		if (!f.exists()) {

			try {
				
				String parts[] = url.split("/");
				// Only the last path segment is percent-encoded: ".../a/b c.jpg" becomes
				// ".../a/b%20c.jpg", and the host and earlier segments are joined back unchanged.
				parts[parts.length - 1]  = Uri.encode(parts[parts.length - 1]);
				
				URL imageUrl = new URL(TextUtils.join("/", parts)); 
				HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.setInstanceFollowRedirects(true);
				InputStream is = conn.getInputStream();
				OutputStream os = new FileOutputStream(f);
				try {
					Utils.CopyStream(is, os);
				} finally {
					os.close();
					is.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// A partial file would pass for a cached one on later calls.
				f.delete();
				f = null;
			}
		}
		return f;
	}	
	
}
