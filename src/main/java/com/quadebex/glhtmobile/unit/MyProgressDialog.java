/*
 * Builds a progress dialog from the dialog_progress layout, with no title bar and no dismissal on
 * an outside touch.
 */
package com.quadebex.glhtmobile.unit;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.quadebex.glhtmobile.R;

/**
 * 加载中对话框：转圈与一行提示文字
 */
public class MyProgressDialog extends Dialog {

	public MyProgressDialog(Context context) {
		super(context);
	}

	public static MyProgressDialog createDialog(Context context) {
		MyProgressDialog dialog = new MyProgressDialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_progress);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * Works only on a dialog from createDialog, because only its setContentView supplies
	 * progress_message.
	 */
	public void setMessage(String message) {
		((TextView) findViewById(R.id.progress_message)).setText(message);
	}
}
