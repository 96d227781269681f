/*
 * Keeps the selected range as doubles and maps values to x positions between one radius from each
 * edge. toX is used for drawing and touch hit tests, and valueAt maps a touch back to a value.
 * Touches pick a thumb on down, move it through the clamping setters on move and up, and notify
 * the listener each time. toT turns results back into T, rounding when the bounds are Integers.
 */
package com.elderix.samotravel.anextour;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that picks a range between absMin and absMax. Dragging a thumb reports the
 * new range to the listener; values set from code are clamped to the range and never cross.
 */
public class RangeSeekBar<T extends Number> extends View {

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	private final T absMin, absMax;
	private double min, max;
	/**
	 * Set on ACTION_DOWN and read by onDraw to darken the dragged thumb; reset on up and on any
	 * other action.
	 */
	private int pressed = 0; // 0 - none, 1 - min thumb, 2 - max thumb
	private final float radius;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnRangeSeekBarChangeListener<T> listener;

	public RangeSeekBar(T absMin, T absMax, Context context) {
		super(context);
		this.absMin = absMin;
		this.absMax = absMax;
		min = absMin.doubleValue();
		max = absMax.doubleValue();
		// Twelve density-independent pixels, so the thumb looks the same size on any screen
		// density.
		radius = 12 * context.getResources().getDisplayMetrics().density;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	public T getSelectedMinValue() {
		return toT(min);
	}

	public T getSelectedMaxValue() {
		return toT(max);
	}

	public void setSelectedMinValue(T value) {
		// Clamped into [absMin, current max]. Example: bounds 0..100 with max 60; setting 80 gives
		// 60 and setting -5 gives 0.
		min = Math.max(absMin.doubleValue(), Math.min(value.doubleValue(), max));
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		// Clamped into [current min, absMax], so the thumbs can touch but never pass each other.
		max = Math.min(absMax.doubleValue(), Math.max(value.doubleValue(), min));
		invalidate();
	}

	@SuppressWarnings("unchecked")
	private T toT(double v) {
		// Integer bounds give rounded Integers and any other Number type gives Doubles, so only
		// Integer and Double are real choices for T.
		if (absMin instanceof Integer) return (T) Integer.valueOf((int) Math.round(v));
		return (T) Double.valueOf(v);
	}

	private float toX(double v) {
		double span = absMax.doubleValue() - absMin.doubleValue();
		// Example: bounds 0..100, width 224, radius 12; v = 50 gives 12 + 0.5 * 200 = 112. Equal
		// bounds put every value at the left end.
		return (float) (radius + (span == 0 ? 0 : (v - absMin.doubleValue()) / span * (getWidth() - 2 * radius)));
	}

	private T valueAt(float x) {
		// The fraction is clamped to 0..1, so a drag past either end gives the matching bound.
		double part = Math.max(0, Math.min(1, (x - radius) / (getWidth() - 2 * radius)));
		return toT(absMin.doubleValue() + part * (absMax.doubleValue() - absMin.doubleValue()));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no width limit from the parent the bar asks for 16 radii; its height is always
		// three radii.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? (int) (radius * 16) : MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, (int) (radius * 3));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() / 2f;
		paint.setStrokeWidth(radius / 3);
		paint.setColor(getResources().getColor(R.color.main_row_border));
		canvas.drawLine(radius, y, getWidth() - radius, y, paint);
		paint.setColor(getResources().getColor(R.color.main_accent));
		canvas.drawLine(toX(min), y, toX(max), y, paint);
		paint.setColor(getResources().getColor(pressed == 1 ? R.color.main_accent_dark : R.color.main_accent));
		canvas.drawCircle(toX(min), y, radius, paint);
		paint.setColor(getResources().getColor(pressed == 2 ? R.color.main_accent_dark : R.color.main_accent));
		canvas.drawCircle(toX(max), y, radius, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			float dMin = Math.abs(x - toX(min)), dMax = Math.abs(x - toX(max));
			// the nearer thumb is taken; when both sit together, the side of the touch decides
			pressed = (dMin < dMax || (dMin == dMax && x < toX(min))) ? 1 : 2;
			// Stops a scrolling parent from taking the drag over once a thumb is held.
			if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (pressed == 1) setSelectedMinValue(valueAt(x));
			else if (pressed == 2) setSelectedMaxValue(valueAt(x));
			if (pressed != 0 && listener != null)
				listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
			// The listener above has already seen the final values before the thumb is released.
			if (event.getAction() == MotionEvent.ACTION_UP) pressed = 0;
			break;
		default:
			// Cancel and any other action drop the drag without a last listener call.
			pressed = 0;
			break;
		}
		invalidate();
		// Every event is consumed, even when no thumb is held.
		return true;
	}
}
