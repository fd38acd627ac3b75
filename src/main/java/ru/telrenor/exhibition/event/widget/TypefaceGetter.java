/*
 * Maps an integer font code to a Typeface loaded from the app's fonts asset folder, keeping one
 * instance per file in a static map shared by every caller. Widgets pass the value of their
 * typeface attribute; codes 1 to 4 each name a font file, and any other code, including 0, gives
 * null.
 */
package ru.telrenor.exhibition.event.widget;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

@SuppressWarnings("all")
public class TypefaceGetter {

    public static final int NOT_DEFINED = 0;
    public static final int LIGHT = 1;
    public static final int REGULAR = 2;
    public static final int MEDIUM = 3;
    public static final int ITALIC = 4;

    private static final String NOT_DEFINED_NAME = null;
    private static final String LIGHT_NAME = "prg45light.otf";
    private static final String REGULAR_NAME = "prg55regular.otf";
    private static final String MEDIUM_NAME = "prg65medium.otf";
    private static final String ITALIC_NAME = "prg56italic.otf";
    private static final String ASSETS_SUB_PATH = "fonts/";

    /**
     * Keyed by file name, filled on first request and never cleared.
     */
    static HashMap<String, Typeface> cachedTypeface = new HashMap<String, Typeface>();

    public static Typeface getTypeface(Context context, int type) {
        String fontPath = null;
        Typeface typeface = null;
        // Codes matching no case leave fontPath null, just as NOT_DEFINED does.
        switch (type) {
            case NOT_DEFINED:
                fontPath = NOT_DEFINED_NAME;
                break;
            case LIGHT:
                fontPath = LIGHT_NAME;
                break;
            case REGULAR:
                fontPath = REGULAR_NAME;
                break;
            case MEDIUM:
                fontPath = MEDIUM_NAME;
                break;
            case ITALIC:
                fontPath = ITALIC_NAME;
                break;
        }

        if (fontPath != null) {
            typeface = cachedTypeface.get(fontPath);
            if (typeface == null) {
                // For example, MEDIUM (3) loads fonts/prg65medium.otf on its first request; later
                // requests return the cached object.
                typeface = Typeface.createFromAsset(context.getAssets(), ASSETS_SUB_PATH + fontPath);
                cachedTypeface.put(fontPath, typeface);
            }
        }
        return typeface;
    }
}
