package app.payment;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import ui.AppConfig;

/**
 * Reports a paid order to the app's server: execute("phoneid|price|appid|channel|days|androidid|tag"),
 * posted as the form field "content" to api/PayReport. Only started after a paid answer.
 */
public class PayReportTask extends AsyncTask<String, Void, Integer> {
	public Activity activity;

	public PayReportTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	public Integer doInBackground(String... params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(AppConfig.baseUrl + "api/PayReport").openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = conn.getOutputStream();
			os.write(("content=" + URLEncoder.encode(params[0], "utf-8")).getBytes("UTF-8"));
			os.close();
			return conn.getResponseCode();
		} catch (Exception e) {
			return 0;
		}
	}
}
