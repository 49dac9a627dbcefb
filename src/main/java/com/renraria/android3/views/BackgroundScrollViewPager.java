/*
 * The constructor takes the view's background out of normal drawing and keeps it for onDraw to
 * paint at a sliding offset. It also swaps ViewPager's private scroller, by reflection, for one
 * that scales every scroll duration. setNumPages tells onDraw how many pages the background spans,
 * setScrollDurationFactor sets the scaling, and setPagingEnabled turns touch paging on or off. If
 * reflection fails, the pager keeps its own scroller and the factor setter has no effect.
 */
package com.renraria.android3.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * A ViewPager whose background slides more slowly than its pages, with a switch for swiping and a
 * factor that slows page changes made in code.
 */
public class BackgroundScrollViewPager extends ViewPager {
    private int numPages = 1;
    private boolean pagingEnabled = true;
    private ScalingScroller scroller;
    private Drawable slidingBackground;

    public BackgroundScrollViewPager(Context context) {
        this(context, null);
    }

    public BackgroundScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default; without this line the background would never be
        // painted.
        setWillNotDraw(false);
        // The layout's background is drawn here, sliding, instead of fixed behind the pages.
        slidingBackground = getBackground();
        setBackground(null);
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            // The pager's own interpolator is reused, so only the duration of a page change
            // differs.
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);
            scroller = new ScalingScroller(context, (Interpolator) interpolator.get(null));
            field.set(this, scroller);
        } catch (ReflectiveOperationException e) {
            scroller = null; // keeps the pager's own scroller and speed
        }
    }

    /** The number of pages the background spans. */
    public void setNumPages(int numPages) {
        // Values below 1 become 1, which makes onDraw hold the background still.
        this.numPages = Math.max(1, numPages);
        invalidate();
    }

    /** Multiplies the duration of page changes; 1 is the pager's own speed. */
    public void setScrollDurationFactor(double factor) {
        if (scroller != null) {
            scroller.factor = factor;
        }
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When paging is off, touches are neither handled nor intercepted, so child views still
        // receive them. setCurrentItem calls from code are not affected.
        return pagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable background = slidingBackground;
        if (background != null && getWidth() > 0) {
            // The background is half again as wide as the pager and moves a third as fast as the pages.
            int width = getWidth();
            int travel = width / 2;
            // Width 1000 with 3 pages, scrolled to the second page (scrollX 1000): progress is
            // 1000 / 2000 = 0.5, travel 500, left = 1000 - 250 = 750, so the background spans 750
            // to 2250. Progress is capped at 1 past the last page.
            float progress = numPages > 1 ? Math.min(1f, getScrollX() / (float) (width * (numPages - 1))) : 0f;
            int left = getScrollX() - Math.round(progress * travel);
            background.setBounds(left, 0, left + width + travel, getHeight());
            background.draw(canvas);
        }
        // The pager's own drawing comes after the background, so it lands on top.
        super.onDraw(canvas);
    }

    private static class ScalingScroller extends Scroller {
        double factor = 1;

        ScalingScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // A 600 ms page change with factor 2 takes 1200 ms. The cast drops any fraction.
            super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
        }
    }
}
