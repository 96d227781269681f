/*
 * Scrolls so that a view at any depth under this ScrollView lands at the top of the visible area.
 */
package com.elderix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

/**
 * A ScrollView that can bring a nested (not only direct) descendant into sight.
 */
public class DeepScrollView extends ScrollView {

	public DeepScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Adds up the tops along the parent chain up to this view and scrolls there.
	 */
	public void scrollToDeepChild(View child) {
		int top = 0;
		View view = child;
		while (view != null && view != this) {
			// getTop is relative to the direct parent, so the sum gives the offset inside this
			// view. Example: a child at 40 inside a layout at 100 gives 140.
			top += view.getTop();
			ViewParent parent = view.getParent();
			view = parent instanceof View ? (View) parent : null;
		}
		// A view outside this one ends the walk at null, and then nothing scrolls.
		if (view == this)
			scrollTo(0, top);
	}
}
