package com.calteto.m60e034f36;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

// The host's TabHost as a device has it: Robolectric's own shadow keeps the tabs out of the TabWidget
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * Takes the place of Robolectric's TabSpec shadow too, and overrides no methods.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
