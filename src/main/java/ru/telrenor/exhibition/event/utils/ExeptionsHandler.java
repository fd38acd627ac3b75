package ru.telrenor.exhibition.event.utils;

import android.content.Context;
import android.util.Log;

/**
 * Reports caught exceptions to the log. Called from any thread with any context, null included,
 * and never throws.
 */
public class ExeptionsHandler {

    private static final ExeptionsHandler mInstance = new ExeptionsHandler();

    public static ExeptionsHandler getInstance() {
        return mInstance;
    }

    public void handleException(Context context, Exception e) {
        try {
            // String.valueOf turns a null context into the text null; catching Throwable keeps
            // logging failures from the caller.
            Log.e("SBE/Exception", String.valueOf(context), e);
        } catch (Throwable ignored) {
        }
    }
}
