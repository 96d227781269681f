package com.elderix.samotravel.anextour;

import android.content.Context;
import android.view.View;

// Samo_Numberpicker - элемент выбора числа в заданном диапазоне
public class Samo_Numberpicker extends View {

	int minValue;
	int maxValue;
	
	/**
	 * Stores the bounds as given, without checking their order.
	 */
	public Samo_Numberpicker(Context context, int min, int max) {
		super(context);
		this.minValue = min;
		this.maxValue = max;
	}
	
}
