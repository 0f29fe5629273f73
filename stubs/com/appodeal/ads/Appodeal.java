// Stand-in for the Appodeal ad SDK (not served): shows nothing, only records what it was asked to show.
package com.appodeal.ads;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Appodeal {

    public static final int INTERSTITIAL = 3;
    public static final int BANNER = 4;
    public static final int BANNER_VIEW = 8;

    /** The ad types show() was called with, in order (read by tests). */
    public static final List<Integer> shown = new ArrayList<>();

    public static void setBannerViewId(int viewId) {
    }

    public static void initialize(Activity activity, String appKey, int adTypes, boolean consent) {
    }

    public static void show(Activity activity, int adType) {
        shown.add(adType);
    }
}
