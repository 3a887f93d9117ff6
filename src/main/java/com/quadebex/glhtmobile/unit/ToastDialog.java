/*
 * Builds a titleless dialog from the dialog_toast layout through a chained Builder. The setters
 * only record the title, the message and each button's text and listener; create inflates the
 * layout and copies those values into its views. A button click is passed to its listener together
 * with the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE. Nothing here dismisses the dialog, so a
 * listener must do that if the dialog should close.
 */
package com.quadebex.glhtmobile.unit;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.quadebex.glhtmobile.R;

/**
 * 提示对话框：标题、内容与“确定”“取消”按钮
 */
public class ToastDialog extends Dialog {

	public ToastDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveText;
		private String negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text,
				DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text,
				DialogInterface.OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		public ToastDialog create() {
			ToastDialog dialog = new ToastDialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_toast);
			((TextView) dialog.findViewById(R.id.toast_title)).setText(title);
			((TextView) dialog.findViewById(R.id.toast_message)).setText(message);
			setButton(dialog, R.id.toast_positive, positiveText, positiveListener,
					DialogInterface.BUTTON_POSITIVE);
			setButton(dialog, R.id.toast_negative, negativeText, negativeListener,
					DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}

		/**
		 * Both buttons are wired whether or not their text was set; the listener is captured here
		 * and called at click time with this dialog and the given which constant.
		 */
		private void setButton(final ToastDialog dialog, int id, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			Button button = (Button) dialog.findViewById(id);
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onClick(dialog, which);
				}
			});
		}
	}
}
