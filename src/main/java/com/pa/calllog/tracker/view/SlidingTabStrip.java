/*
 * Draws over its child tabs. setScrollPosition stores the pager's position and fraction and forces
 * a redraw, and onDraw turns them into an indicator rectangle plus a divider line in each gap.
 * Colours come from a custom TabColorizer when one is set, otherwise from the built-in colorizer,
 * which cycles through its colour arrays by position. Setting colours directly discards any custom
 * colorizer.
 */
package com.pa.calllog.tracker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tabs inside SlidingTabLayout. It draws a line under the selected tab, which follows
 * the pager while it scrolls, and a divider between tabs.
 */
class SlidingTabStrip extends LinearLayout {

    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;
    private static final int DEFAULT_DIVIDER_COLOR = 0x20000000;

    private final int indicatorThickness;
    private final int dividerThickness;
    private final Paint indicatorPaint = new Paint();
    private final Paint dividerPaint = new Paint();

    private int selectedPosition;
    private float selectionOffset;

    private SlidingTabLayout.TabColorizer customTabColorizer;
    private final SimpleTabColorizer defaultTabColorizer = new SimpleTabColorizer();

    SlidingTabStrip(Context context) {
        super(context);
        // LinearLayout skips onDraw by default, so without this line neither the indicator nor the
        // dividers would be drawn.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        // Sizes are in dp converted to pixels; for example, density 2.0 gives a 6px indicator and
        // a 2px divider.
        indicatorThickness = (int) (3 * density);
        dividerThickness = (int) density;
        defaultTabColorizer.setIndicatorColors(DEFAULT_INDICATOR_COLOR);
        defaultTabColorizer.setDividerColors(DEFAULT_DIVIDER_COLOR);
    }

    void setTabColorizer(SlidingTabLayout.TabColorizer tabColorizer) {
        customTabColorizer = tabColorizer;
        invalidate();
    }

    void setIndicatorColors(int... colors) {
        // A custom colorizer is dropped, so these colors take effect.
        customTabColorizer = null;
        defaultTabColorizer.setIndicatorColors(colors);
        invalidate();
    }

    void setDividerColors(int... colors) {
        customTabColorizer = null;
        defaultTabColorizer.setDividerColors(colors);
        invalidate();
    }

    void setScrollPosition(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        final SlidingTabLayout.TabColorizer tabColorizer = customTabColorizer != null
                ? customTabColorizer : defaultTabColorizer;

        // With no tabs, or with a position past the last tab, no indicator is drawn.
        if (childCount > 0 && selectedPosition < childCount) {
            View selectedTab = getChildAt(selectedPosition);
            int left = selectedTab.getLeft();
            int right = selectedTab.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // While scrolling, the line moves towards the next tab.
            if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                View nextTab = getChildAt(selectedPosition + 1);
                // Linear interpolation between the two tabs. For example, with left edges 0 and
                // 200 and an offset of 0.25, left becomes 50.
                left = (int) (selectionOffset * nextTab.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTab.getRight() + (1f - selectionOffset) * right);
            }

            indicatorPaint.setColor(color);
            // The indicator sits along the bottom edge, indicatorThickness pixels tall.
            canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
        }

        // Dividers between tabs, over the middle half of the height.
        int dividerTop = height / 4;
        // Stroke width is in pixels, so the divider line is dividerThickness pixels wide.
        dividerPaint.setStrokeWidth(dividerThickness);
        // Draws childCount - 1 dividers at the right edge of each tab except the last; with 0 or 1
        // tabs none are drawn.
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(tabColorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), dividerTop, child.getRight(), height - dividerTop, dividerPaint);
        }
    }

    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] indicatorColors;
        private int[] dividerColors;

        @Override
        public int getIndicatorColor(int position) {
            // The modulo cycles through the colours; with 2 colours, position 3 uses colours[1].
            // The array must hold at least one colour, or the modulo throws.
            return indicatorColors[position % indicatorColors.length];
        }

        @Override
        public int getDividerColor(int position) {
            return dividerColors[position % dividerColors.length];
        }

        void setIndicatorColors(int... colors) {
            indicatorColors = colors;
        }

        void setDividerColors(int... colors) {
            dividerColors = colors;
        }
    }
}
