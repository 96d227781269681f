package com.elderix.samotravel.anextour;

import android.support.v4.view.ViewPager;

/**
 * Indicator for a ViewPager's position; being an OnPageChangeListener, it receives the pager's
 * scroll and selection events.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

    /**
     * Bind the indicator to a ViewPager.
     *
     * @param view
     * @see #setViewPager(ViewPager, int)
     */
    public void setViewPager(ViewPager view);

    /**
     * Like setViewPager(ViewPager), but starts at the given page position.
     */
    public void setViewPager(ViewPager view, int initialPosition);

    public void setCurrentItem(int item);

    public void notifyDataSetChanged();

    /**
     * Bind a custom OnPageChangeListener to the indicator.
     *
     * @param listener
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /**
     * This method is required by the OnPageChangeListener interface.
     *
     * @param state
     */
    @Override
    public void onPageScrollStateChanged(int state);

}
