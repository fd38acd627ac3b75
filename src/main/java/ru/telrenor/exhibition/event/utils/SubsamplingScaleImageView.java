package ru.telrenor.exhibition.event.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.davemorrissey.labs.subscaleview.ImageSource;

/**
 * The library's zoomable image view with the file setter its older versions had.
 */
public class SubsamplingScaleImageView extends com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView {

    public SubsamplingScaleImageView(Context context) {
        super(context);
    }

    public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageFile(String path) {
        // Takes a path or URI string and hands it to the library unchanged.
        setImage(ImageSource.uri(path));
    }
}
