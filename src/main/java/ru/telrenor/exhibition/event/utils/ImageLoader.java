/*
 * Shows bitmaps in ImageViews, looking first in a memory map keyed by URL. On a miss it shows the
 * stub and, for http URLs, sends the work to a pool of three threads. Each job gets a file through
 * ViewUtils.getBitmap, decodes it downsampled, caches it, and posts it back to the main thread.
 * Callers must set each view's tag to the URL, because only a view whose tag still equals the
 * trimmed URL receives the result.
 */
package ru.telrenor.exhibition.event.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from http URLs in the background, through the file cache, downsampled to the
 * required size. The stub shows meanwhile; a result is dropped when the view's tag no longer names
 * its URL.
 */
public class ImageLoader {

    private final Context context;
    /**
     * The map is synchronized because the worker threads write to it and the main thread reads it.
     * Entries stay for the whole life of the loader.
     */
    private final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    /**
     * At most three downloads run at once, and later requests wait in the pool's queue.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(3);
    /**
     * Results are posted to the main looper, since the views may only be changed on that thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This is a pixel threshold that both sides must reach before decodeFile halves the image
     * again. The default is 128.
     */
    private int requiredSize = 128;

    public ImageLoader(Context context) {
        this.context = context;
    }

    public void setRequiredSize(int requiredSize) {
        this.requiredSize = requiredSize;
    }

    public void DisplayImage(String url, int stubResId, ImageView imageView) {
        DisplayImage(url, stubResId, imageView, null);
    }

    public void DisplayImage(final String url, int stubResId, final ImageView imageView, final ImageView.ScaleType scaleType) {
        // A null URL skips the map lookup and falls through to the stub.
        Bitmap bitmap = url == null ? null : memoryCache.get(url);
        if (bitmap != null) {
            show(imageView, bitmap, scaleType);
            return;
        }
        imageView.setImageResource(stubResId);
        // Null, empty and non-http URLs such as local paths keep the stub and start no download.
        if (url == null || !url.startsWith("http")) {
            return;
        }
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap loaded = getBitmap(url);
                if (loaded == null) {
                    return;
                }
                memoryCache.put(url, loaded);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A row that was rebound to another URL in the meantime has a different
                        // tag, so it skips the stale bitmap. The bitmap is still in the map for a
                        // later request.
                        if (url.trim().equals(imageView.getTag())) {
                            show(imageView, loaded, scaleType);
                        }
                    }
                });
            }
        });
    }

    private void show(ImageView imageView, Bitmap bitmap, ImageView.ScaleType scaleType) {
        if (scaleType != null) {
            imageView.setScaleType(scaleType);
        }
        imageView.setImageBitmap(bitmap);
    }

    private Bitmap getBitmap(String url) {
        File f = ViewUtils.getBitmap(url, context);
        // A null file stops the job before anything is cached, so the stub stays in place.
        return f == null ? null : decodeFile(f);
    }

    /**
     * Halves the scale until the image fits the required size.
     */
    private Bitmap decodeFile(File f) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // inJustDecodeBounds fills only outWidth and outHeight and decodes no pixels.
        BitmapFactory.decodeFile(f.getAbsolutePath(), bounds);
        int scale = 1;
        // Example for a 1000x600 image with requiredSize 128: at scale 1, 250 and 150 are both at
        // least 128, so scale becomes 4. At scale 4, 1000/4/2 is 125, which is below 128, so the
        // loop stops and the image decodes to 250x150.
        while (bounds.outWidth / scale / 2 >= requiredSize && bounds.outHeight / scale / 2 >= requiredSize) {
            scale *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The scale is always a power of two, which is the inSampleSize the decoder handles
        // exactly.
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(f.getAbsolutePath(), options);
    }
}
