package com.pa.calllog.tracker.model;

import android.graphics.drawable.Drawable;

/**
 * One drawer entry.
 */
public class NavItem {
    public String title;
    public Drawable icon;
    /** True for the highlighted entry */
    public boolean selected;
}
