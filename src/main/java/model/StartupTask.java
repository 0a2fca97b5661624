package model;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * Started at launch with "ok" by Page_Index and MainActivity. Nothing in the app shows what it
 * does beyond that, so this is the smallest task its callers need: it hands its argument back.
 */
public class StartupTask extends AsyncTask<String, Void, String> {
	public final Activity activity;

	public StartupTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected String doInBackground(String... params) {
		return params[0];
	}
}
