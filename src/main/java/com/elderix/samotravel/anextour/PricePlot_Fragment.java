package com.elderix.samotravel.anextour;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Price bar chart for incoming mode (btnPlot): shows a BarPlotView.
 */
public class PricePlot_Fragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_priceplot, container, false);
	}
}
