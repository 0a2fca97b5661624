/*
 * Builds its view in code: a padded row holding a spinner and a message, in a dialog with no
 * title. Instances come only from createDialog. setMessage returns the dialog, so calls chain as
 * createDialog(ctx).setMessage(text).show().
 */
package model;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A small modal dialog with a spinner and a message. */
public class LoadingDialog extends Dialog {
	private final TextView message;

	private LoadingDialog(Context context) {
		super(context);
		// requestWindowFeature has to come before setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(context);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);
		layout.addView(new ProgressBar(context));
		message = new TextView(context);
		message.setPadding(pad, 0, 0, 0);
		layout.addView(message);
		setContentView(layout);
		// The dialog can't be cancelled by the user, so its owner must dismiss it.
		setCancelable(false);
	}

	public static LoadingDialog createDialog(Context context) {
		return new LoadingDialog(context);
	}

	public LoadingDialog setMessage(String text) {
		message.setText(text);
		return this;
	}
}
