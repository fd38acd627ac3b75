/*
 * Button that takes its font from the typeface attribute in its layout XML, with loaded fonts
 * shared through TypefaceGetter. Each constructor calls init after super; the code-only
 * constructor passes null, so no attribute is read and the default font stays.
 */
package ru.telrenor.exhibition.event.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import ru.telrenor.mea.medlab2018.R;

public class EventButton extends Button {
    public EventButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public EventButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public EventButton(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {
        // Skipped in the layout editor preview, which keeps the default font.
        if (!isInEditMode()) {
            if (attrs != null) {
                TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.EventTextView);
                int typefaceType = typedArray.getInt(R.styleable.EventTextView_typeface, TypefaceGetter.NOT_DEFINED);
                Typeface typeface = TypefaceGetter.getTypeface(getContext(), typefaceType);
                // Null when the attribute is absent or matches no font code, so the current font
                // is kept.
                if (typeface != null) {
                    setTypeface(typeface);
                }
                typedArray.recycle();
            }
        }
    }
}
