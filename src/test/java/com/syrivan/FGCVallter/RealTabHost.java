package com.syrivan.FGCVallter;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets TabHost run its own code: Robolectric's default shadow finds the TabWidget only in an activity's window, not in a fragment's view before it is attached. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** The same for its tab specs, whose indicators the real TabHost builds. */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
