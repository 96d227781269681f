/*
 * Android view that shows a fixed sample list of twelve values as a BarPlot and selects the bar
 * under a finger-down. Sizing waits for the first onDraw, when getWidth and getHeight are known:
 * setDefaults hands the sizes to the plot, then initializePlot builds the bars. Touches pass
 * through a GestureDetector whose onDown asks the plot to select a bar and redraws when one was
 * hit.
 */
package com.elderix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.elderix.samotravel.anextour.R;

import java.util.ArrayList;

public class BarPlotView extends View {

	float barWidth;
	float maxWidth;
	float maxHeigth;
	float minBarHeight;
	int selected;
	boolean measureChanged; 
    float maxPrice = 60000.0f;
	Drawable barDrawable;
	ArrayList<Float> items;
	BarPlot barPlot;
	int columnCount;
	private GestureDetector gestureDetector;
	
	public BarPlotView( Context context ) {
		super(context);
	}
	
	public BarPlotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        items = new ArrayList<Float>();
        items.add( 13000.0f );
        items.add( 15000.0f );
        items.add( 0.0f );
        items.add( 25000.0f );
        items.add( 35000.0f );
        items.add( 19000.0f );
        items.add( 22000.0f );
        items.add( 0.0f );
        items.add( 42000.0f );
        items.add( 60000.0f );
        items.add( 30000.0f );
        items.add( 45000.0f );
        columnCount = 30;
        measureChanged = true; 
    	barDrawable = context.getResources().getDrawable( R.drawable.bar_drawable );
        barPlot = new BarPlot( getContext(), items );
        gestureDetector = new GestureDetector(getContext(), gestureListener); 
	}
	
	@Override
	protected void onDraw( Canvas canvas ) {
		super.onDraw(canvas);
		
		// Only the constructor sets measureChanged to true, so the bars are laid out once, on the
		// first draw.
		if ( measureChanged ) {
			measureChanged = false;
			setDefaults();
			barPlot.initializePlot();
		}
		
		barPlot.draw( canvas );
	}
	
	void setDefaults() {
		this.maxWidth = getWidth();
    	// Bars may use 90 percent of the view height, e.g. 500 → 450.
    	barPlot.setMaxBarHeight( (int)( getHeight() * 0.9f ) );
    	// The width is split into columnCount columns, minus the one-pixel gap BarPlot adds: 600 /
    	// 30 - 1 = 19, a step of 20, so the twelve items fill 12 of 30 columns.
    	barPlot.setBarWidth( (int)this.maxWidth / columnCount - 1 );
    	barPlot.setViewHeight( getHeight() );
	}
	
	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
         @Override
	    public boolean onDown(MotionEvent e) {
			if ( barPlot.touchBar( e.getX(), e.getY() ) ) invalidate();
			// Returning true from onDown lets the detector keep receiving the rest of the gesture.
			return true;
        }
	};
	
    @Override 
    public boolean onTouchEvent(MotionEvent event) {
        // Falls back to the normal View handling when the detector does not consume the event.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private void resetTouchFeedback() {
    }
}
