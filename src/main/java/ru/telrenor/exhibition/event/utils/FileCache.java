package ru.telrenor.exhibition.event.utils;

import android.content.Context;

import java.io.File;

/**
 * Files of downloaded images, one per URL, in the app's cache folder.
 */
public class FileCache {

    private final File cacheDir;

    public FileCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        cacheDir.mkdirs();
    }

    /**
     * The file may not exist yet; callers download into it.
     */
    public File getFile(String url) {
        // url must not be null; URLs with equal hash codes share one file.
        return new File(cacheDir, String.valueOf(url.hashCode()));
    }
}
