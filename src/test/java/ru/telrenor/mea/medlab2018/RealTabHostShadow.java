package ru.telrenor.mea.medlab2018;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and its tab specs run their real code: Robolectric's own shadow finds the tab widget only through an
 * activity, which a fragment's view being built has not got yet.
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {

    /** The tab specs keep their indicators for the real TabHost. */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
