/*
 * Gives the search screen a fragment whose whole view is the progress layout.
 */
package com.elderix.samotravel.anextour;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows a progress spinner while the search runs.
 */
public class Fragment_Progress extends Fragment{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With a null root, the layout's top-level layout_ attributes are not applied, so the view
		// gets default parameters when the fragment is added.
		return inflater.inflate(R.layout.progress, null);
	}
}
