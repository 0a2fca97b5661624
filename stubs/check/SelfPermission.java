package check;

import android.app.Activity;

/** Stand-in for the support library's permission check (ContextCompat): hands on to the platform. */
public class SelfPermission {

	public static int check(Activity activity, String permission) {
		return activity.checkSelfPermission(permission);
	}
}
