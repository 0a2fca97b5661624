package request;

import android.app.Activity;

/** Stand-in for the support library's permission request (ActivityCompat): hands on to the platform. */
public class PermissionRequester {

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
