/*
 * Holds one bar's rectangle in view pixels and a selected flag; BarPlot fills the bounds and
 * hit-tests taps against them.
 */
package com.elderix.widget;

/**
 * One bar of a BarPlot: its bounds in view pixels and whether it is selected.
 */
public class Bar {
	float startX, startY, endX, endY;
	boolean selected;

	/**
	 * Arguments are left, right, top, bottom: BarPlot passes the x range first, then the y range.
	 */
	public void setBounds(float startX, float endX, float startY, float endY) {
		this.startX = startX;
		this.endX = endX;
		this.startY = startY;
		this.endY = endY;
	}

	public boolean containsPoint(float x, float y) {
		// Edges count as inside, so a tap exactly on a border hits the bar; the test assumes
		// startX <= endX and startY <= endY.
		return x >= startX && x <= endX && y >= startY && y <= endY;
	}
}
