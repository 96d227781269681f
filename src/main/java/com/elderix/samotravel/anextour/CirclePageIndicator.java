/*
 * Draws a horizontal row of page dots for a ViewPager and keeps the current dot in step with the
 * pager. setViewPager makes this view the pager's listener. Page callbacks update currentPage and
 * redraw, then pass on to any listener set through setOnPageChangeListener. Every setter changes a
 * Paint or the radius and calls invalidate, so the next onDraw uses the new values.
 */
package com.elderix.samotravel.anextour;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one circle per page of the bound ViewPager: the current page in the fill colour, the others
 * in the page colour, each outlined when the stroke width is above 0.
 */
public class CirclePageIndicator extends View implements PageIndicator {
	private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * In pixels, as given to drawCircle; the default is 3.
	 */
	private float radius = 3;
	private ViewPager pager;
	private ViewPager.OnPageChangeListener listener;
	int currentPage;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(0);
	}

	public void setRadius(float radius) {
		this.radius = radius;
		invalidate();
	}

	public void setPageColor(int color) {
		pagePaint.setColor(color);
		invalidate();
	}

	public void setFillColor(int color) {
		fillPaint.setColor(color);
		invalidate();
	}

	public void setStrokeColor(int color) {
		strokePaint.setColor(color);
		invalidate();
	}

	public void setStrokeWidth(float width) {
		strokePaint.setStrokeWidth(width);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (pager == null || pager.getAdapter() == null) return;
		int count = pager.getAdapter().getCount();
		// Centre to centre is three radii, which leaves a gap of one radius between neighbouring
		// circles.
		float step = radius * 3;
		// The row of circles is centred horizontally and vertically.
		float x = (getWidth() - step * (count - 1)) / 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++, x += step) {
			canvas.drawCircle(x, y, radius, i == currentPage ? fillPaint : pagePaint);
			if (strokePaint.getStrokeWidth() > 0) canvas.drawCircle(x, y, radius, strokePaint);
		}
	}

	@Override
	public void setViewPager(ViewPager view) {
		// r7's ViewPager keeps a single listener, so the indicator takes it over.
		pager = view;
		// Any earlier listener on the pager is replaced; outside code must register through this
		// view's setOnPageChangeListener to keep receiving page events.
		pager.setOnPageChangeListener(this);
		currentPage = pager.getCurrentItem();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// pager is set only by setViewPager, so this must be called after it.
		pager.setCurrentItem(item);
		currentPage = item;
		invalidate();
	}

	@Override
	public void notifyDataSetChanged() {
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) listener.onPageScrollStateChanged(state);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		// Redraw happens before forwarding, so the dots already show the new page when the outside
		// listener runs.
		currentPage = position;
		invalidate();
		if (listener != null) listener.onPageSelected(position);
	}
}
