/*
 * An AlertDialog whose show() resizes the window to wrap its content, used by the dialog fragments
 * here.
 */
package com.elderix.samotravel.anextour;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.WindowManager;

class CustomDialog extends AlertDialog{
	 
    public CustomDialog(Context context) {
        super(context);
    }
    
    @Override
    public void show() {
        // Copies the window attributes after the base show(), sets width and height to wrap
        // content, and applies them; callers call show() before setContentView.
        super.show();
        android.view.WindowManager.LayoutParams lp = getDialogLayoutParams();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
    }

    private android.view.WindowManager.LayoutParams getDialogLayoutParams(){
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        return lp;
    }

}
