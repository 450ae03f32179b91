package com.melvoto.blacklibraryaudio.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;

public class AutoScrollViewPager extends ViewPager {

    private static final String TAG = "AutoScrollViewPager";
    /**
     * Milliseconds, as used by postDelayed: three seconds between automatic page changes.
     */
    private static final int AUTO_SCROLL_DELAY = 3000;
    private boolean autoScrollEnabled = true;
    private boolean userInput = false;

    public AutoScrollViewPager(Context context) {
        super(context);
        setAutoScrollEnabled(true);
        addOnPageChangeListener(pageChangeListener);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAutoScrollEnabled(true);
        addOnPageChangeListener(pageChangeListener);
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Only pages reached by a drag go through the wrap-around; the pager's own
            // setCurrentItem calls are skipped.
            if(userInput)
                updatePosition(position);

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                userInput = true;
                // A drag cancels the pending automatic step.
                getHandler().removeCallbacks(autoScrollRunnable);
            } else if (state == ViewPager.SCROLL_STATE_SETTLING) {
                // On release the countdown restarts, so the next automatic step comes a full delay
                // after the user lets go.
                getHandler().removeCallbacks(autoScrollRunnable);
                postDelayed(autoScrollRunnable, AUTO_SCROLL_DELAY);
            } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                userInput = false;
            }
        }

    };

    /**
     * Reaching either end, the pager first jumps to the opposite end without animation, then
     * animates one step inwards. With 5 pages, position 4 becomes a jump to 0 and a slide to 1, and
     * position 0 a jump to 4 and a slide to 3.
     */
    void updatePosition(int position) {
        PagerAdapter pagerAdapter = getAdapter();
        // Cleared first, so the pages selected by the jumps below are not taken for a drag.
        userInput = false;

        //wrap around when either end of the adapter is reached
        if (position == 0)
        {
            setCurrentItem(pagerAdapter.getCount()-1, false); //jump without animation
            setCurrentItem(pagerAdapter.getCount()-2, true);
        }
        else if (position == getAdapter().getCount()-1)
        {
            setCurrentItem(0, false); //jump back to the start without animation
            setCurrentItem(1, true); //forward to next position w/ animation
        }
        else
        {
            setCurrentItem(position, true);
        }
    }

    public void setAutoScrollEnabled(boolean autoScrollEnabled) {
        this.autoScrollEnabled = autoScrollEnabled;
        if (autoScrollEnabled)
            postDelayed(autoScrollRunnable, AUTO_SCROLL_DELAY);
        else
            removeCallbacks(autoScrollRunnable);
    }

    /**
     * Holds the pager weakly, so a queued callback does not keep the view alive.
     */
    private AutoScrollRunnable autoScrollRunnable = new AutoScrollRunnable(this);

    private class AutoScrollRunnable implements Runnable {

        private WeakReference<AutoScrollViewPager> pagerWeakReference;

        AutoScrollRunnable(AutoScrollViewPager autoScrollViewPager) {
            pagerWeakReference = new WeakReference<>(autoScrollViewPager);
        }

        @Override
        public void run() {
            AutoScrollViewPager autoScrollViewPager = pagerWeakReference.get();
            // Once the pager is detached the callback does not post itself again, so the cycle
            // stops.
            if (autoScrollViewPager != null && ViewCompat.isAttachedToWindow(autoScrollViewPager)) {
                PagerAdapter pagerAdapter = autoScrollViewPager.getAdapter();
                int count = pagerAdapter.getCount();
                int currentItem = autoScrollViewPager.getCurrentItem() + 1;
                // Wraps past the end: with 5 pages, from page 4 the next index is 0.
                if (currentItem >= count) currentItem = currentItem - count;
                if (currentItem == 0 && count == 0) return;
                updatePosition(currentItem);
                // Posts the next step only while auto scroll is enabled.
                if(autoScrollEnabled)
                {
                    autoScrollViewPager.postDelayed(autoScrollRunnable, AUTO_SCROLL_DELAY);
                }
            }

        }

    }

}
