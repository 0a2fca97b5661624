/*
 * Runs an order check off the main thread. doInBackground posts a trade query form for the order
 * number in params[0] and returns the raw reply, or null on any error. onPostExecute runs on the
 * main thread and parses that reply. A paid status writes the VIP flag, the end date and a removed
 * order number to the myflag preferences, then calls back 1. Any other outcome, a null reply
 * included, calls back 0.
 */
package app.payment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The Alipay twin of WxOrderQueryTask: asks Alipay's trade query for an order number and answers
 * 1 when it is paid (saving the VIP end date, today plus the plan's days), otherwise 0.
 */
public class AliOrderQueryTask extends AsyncTask<String, Void, String> {

	public interface AliOrderQueryCallback {
		void onResult(int result);
	}

	public Activity activity;
	public AliOrderQueryCallback callback;

	public AliOrderQueryTask(Activity activity, AliOrderQueryCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	@Override
	public String doInBackground(String... params) {
		try {
			String form = "app_id=YOUR_ALIPAY_APP_ID&method=alipay.trade.query&charset=utf-8&version=1.0&timestamp="
					+ URLEncoder.encode(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()), "utf-8")
					+ "&biz_content=" + URLEncoder.encode("{\"out_trade_no\":\"" + params[0] + "\"}", "utf-8");
			// Connect and read each time out after 10 seconds, ending in the null result.
			HttpURLConnection conn = (HttpURLConnection) new URL("https://openapi.alipay.com/gateway.do").openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			OutputStream os = conn.getOutputStream();
			os.write(form.getBytes("UTF-8"));
			os.close();
			StringBuilder sb = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			for (String line; (line = reader.readLine()) != null; ) {
				sb.append(line);
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void onPostExecute(String result) {
		try {
			// A null or malformed reply throws here and falls through to result 0.
			String status = new JSONObject(result).getJSONObject("alipay_trade_query_response").getString("trade_status");
			if ("TRADE_SUCCESS".equals(status) || "TRADE_FINISHED".equals(status)) {
				Calendar c = Calendar.getInstance();
				// The end date counts from today, not from an earlier end date: today plus
				// PayConfig.halfYearDays days.
				c.add(Calendar.DATE, PayConfig.halfYearDays);
				SharedPreferences.Editor edit = activity.getSharedPreferences("myflag", Context.MODE_PRIVATE).edit();
				edit.putBoolean("payapp", true);
				edit.putString("qixiandate", new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(c.getTime()));
				// Putting null removes the ZFBOutTradNo entry from the preferences.
				edit.putString("ZFBOutTradNo", null);
				edit.commit();
				// The return skips the fallback below, so the callback fires once.
				callback.onResult(1);
				return;
			}
		} catch (Exception e) {
		}
		callback.onResult(0);
	}
}
