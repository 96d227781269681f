/*
 * Shows the operator layout as a plain view and has no logic of its own.
 */
package com.elderix.samotravel.anextour;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment_OperatorSelect extends Fragment{

	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		// Inflated without a parent, so the layout parameters of the layout's root are not
		// applied.
		return inflater.inflate(R.layout.operator, null);
	}

}
