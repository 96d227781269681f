/*
 * Lays out one bar per value in items, scaled so the largest value reaches maxBarHeight, draws
 * every bar with one shared drawable, and tracks one selected bar for touch feedback. The setters
 * for bar height, bar width and view height must run before initializePlot, which builds the bar
 * rectangles from them. draw, touchBar and releaseTouch all read barArray, so initializePlot must
 * run before any of them.
 */
package com.elderix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.elderix.samotravel.anextour.R;

import java.util.ArrayList;
import java.util.Collections;

public class BarPlot {
	int selectedBar;
	protected int screenLeft = 0;
	protected int screenRight = 0;
	int maxBarHeight;
	int minBarHeight;
	int barWidth;
	int barCount;
	Drawable barDrawable;
	ArrayList<Float> items;
	Bar[] barArray;
	float maxPrice;
	int minBarWidth;
	int viewHeight;
	
	public BarPlot( Context context, ArrayList<Float> items ) {
		barDrawable = context.getResources().getDrawable( R.drawable.bar );
		this.items = items;
		barCount = items.size();
	}
	
	public void initializePlot() {
		this.barArray = new Bar[barCount];
		
		int startX = 0;
		int startY = viewHeight;
		// Collections.max throws on an empty list, so items needs at least one value here.
		maxPrice =  Collections.max( items );
		for ( int i = 0; i < barCount; ++i ) {
			Bar bar = new Bar( );
			// Bars share the bottom edge at viewHeight and grow upward, stepping barWidth plus a
			// one-pixel gap: with barWidth 19, bar 2 spans x 40 to 59.
			bar.setBounds( startX, startX + barWidth, startY - getBarHeight( i ), startY );
			startX = startX + barWidth + 1;
	        barArray[i] = bar;
		}
	}
	
	public void draw( Canvas canvas ) {
		for ( int i = 0; i < barCount; ++i ) 
	    	drawSingleBar( canvas, barArray[i] );
	}
	
	void drawSingleBar( Canvas canvas, Bar bar ) {
		barDrawable.setBounds( (int)bar.startX, (int)bar.startY, (int)bar.endX, (int)bar.endY );
		
		if (bar.selected) {
			Log.d("selected","barH=" + bar.startY + " barX=" + bar.startX);
		}
		
		// A negative attribute id in a state set means "not in this state", so unselected bars
		// draw the drawable's default look.
		final int stateSet[] = {bar.selected ? android.R.attr.state_selected : -android.R.attr.state_selected};
	    barDrawable.setState(stateSet);
		barDrawable.draw( canvas );
	}

	int getBarHeight( int i ) {
		// A zero value gets minBarHeight so it stays visible; others scale linearly, e.g. maxPrice
		// 60000 and maxBarHeight 450 give 30000 → 225 and 0 → 22.
		if ( items.get( i ).equals( 0.0f ) ) {
			return minBarHeight;
		}
	    return (int)(items.get(i) / maxPrice * maxBarHeight); 
	}

	public void setMaxBarHeight(int maxHeight) {
		this.maxBarHeight = maxHeight;
		minBarHeight = (int)( (float)maxHeight * 0.05f );
	}

	public void setBarWidth(int barWidth) {
		this.barWidth = barWidth;
	}

	public void setViewHeight(int height) {
		this.viewHeight = height;
	}

	boolean checkBarAtIndex( float x, float y, int index ) {
		if ( index >= 0 && index < barArray.length ) {
			return barArray[index].containsPoint( x, y );
		} 
		return false;
	}

	public boolean touchBar( float x, float y ) {
		int selected = locateTouchedBar( x, y );
		if ( selected == -1 ) {
			return false;
		}
		
		// Clearing the old selection first keeps at most one bar selected; a miss returns early
		// and leaves the selection unchanged.
		releaseTouch();
		selectedBar = selected;
		barArray[selectedBar].selected = true;
		Log.d( "barPlot", "selected " + selectedBar );
		return true;
	}

	private int locateTouchedBar( float x, float y ) {
		// Bars are laid out at a fixed step of barWidth + 1 pixels
		int idx = (int)( x / (barWidth + 1) );
		Log.d("locateTouch","test " + idx);
		// Only the one candidate column is tested: with a step of 20, x = 95 gives index 4, and
		// containsPoint then rejects taps in the gap or above the bar.
		if ( idx >= 0 && idx < barArray.length ) {
			if ( barArray[idx].containsPoint( x, y ) ) {
				return idx;
			}
		}
		return -1;
	}
	
	public boolean releaseTouch() {
		if ( selectedBar != -1 ) {
			barArray[selectedBar].selected = false;
			selectedBar = -1;
			return true;
		}
		return false;
	}
}
