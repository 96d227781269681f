// Stand-in for the SwipeListView library: a ListView whose rows (child 0 = back view, child 1 = front view)
// open by swiping the front to the left and close by swiping it back; a tap on the front is reported.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class SwipeListView extends ListView {

	public static final int SWIPE_ACTION_REVEAL = 0;

	BaseSwipeListViewListener listener = new BaseSwipeListViewListener();

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
		this.listener = listener;
	}

	/** Binds a row made by the adapter to its position and shows it closed. */
	public void recycle(View convertView, final int position) {
		// Back and front are taken as children 0 and 1; the library finds them by the
		// swipeBackView and swipeFrontView ids instead.
		final View back = ((ViewGroup) convertView).getChildAt(0);
		final View front = ((ViewGroup) convertView).getChildAt(1);
		front.setTranslationX(0);
		back.setVisibility(INVISIBLE);
		front.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClickFrontView(position);
			}
		});
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClickBackView(position);
			}
		});
		front.setOnTouchListener(new OnTouchListener() {
			float downX;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float dx = event.getRawX() - downX;
				boolean opened = front.getTranslationX() < 0;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getRawX();
					return false;
				case MotionEvent.ACTION_MOVE:
					if (Math.abs(dx) > 20) {
						listener.onMove(position, dx);
						front.getParent().requestDisallowInterceptTouchEvent(true);
					}
					return false;
				case MotionEvent.ACTION_UP:
					// a short move is a tap (the click goes on to onClickFrontView)
					if (Math.abs(dx) <= 20) return false;
					if (dx < 0 && !opened) {
						listener.onStartOpen(position, SWIPE_ACTION_REVEAL, false);
						back.setVisibility(VISIBLE);
						// Opens at once to half the row width; the library animates the front to
						// its set left offset.
						front.setTranslationX(-front.getWidth() / 2f);
						listener.onOpened(position, false);
					} else if (dx > 0 && opened) {
						listener.onStartClose(position, true);
						front.setTranslationX(0);
						back.setVisibility(INVISIBLE);
						listener.onClosed(position, true);
					}
					front.setPressed(false);
					return true;
				}
				return false;
			}
		});
	}
}
