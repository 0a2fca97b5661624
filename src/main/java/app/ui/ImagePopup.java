/*
 * show builds a full-screen, focusable PopupWindow around an ImageView fitted to the screen, on a
 * black background. It centres the popup over the anchor's window. The click listener closes the
 * popup it captures.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

/** Shows a picture of a question enlarged; a tap closes it. */
public class ImagePopup {
	private final Activity activity;

	public ImagePopup(Activity activity) {
		this.activity = activity;
	}

	public void show(View anchor, Bitmap bitmap) {
		ImageView image = new ImageView(activity);
		image.setImageBitmap(bitmap);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Focusable true lets the popup take touches and the back key.
		final PopupWindow popup = new PopupWindow(image, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		// The anchor supplies the window; the offset from the centre is 0, 0.
		popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}
}
