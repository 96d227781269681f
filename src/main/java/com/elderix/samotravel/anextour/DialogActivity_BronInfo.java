/*
 * Shows the multichoice layout in a cancellable CustomDialog without wiring any controls. The
 * required "id" argument is read into a field, so the arguments bundle must contain it.
 */
package com.elderix.samotravel.anextour;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DialogActivity_BronInfo extends DialogFragment {
	
	int id; 
	
 
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		id = getArguments().getInt("id");  //получаем id диалога   
		
		View dlgView = getActivity().getLayoutInflater().inflate(R.layout.dialog_multichoice, null);

  	// Shown before its content is set, as CustomDialog's sizing expects.
  	CustomDialog dlg = new CustomDialog(getActivity());
  	dlg.show(); 
  	dlg.setContentView(dlgView);
  	dlg.setCancelable(true);
  	dlg.setCanceledOnTouchOutside(true);  


  	return dlg;
	}
	
	
}
