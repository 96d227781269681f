/*
 * Shows only the fixed no_result layout, inflated without a parent, so it is not attached to the
 * container.
 */
package com.elderix.samotravel.anextour;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment_noResult extends Fragment{
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		return inflater.inflate(R.layout.no_result, null);
	}
}
