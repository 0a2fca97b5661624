/*
 * Loads the reply list for a BbsReplyAdapter with a GET request that identifies the device and
 * user, and turns the JSON array into BbsReply items with relative time labels. onPreExecute
 * clears the adapter's items on the UI thread, and doInBackground returns the response text from
 * params[0] or null. onPostExecute refills items and notifies the adapter. activity is used only
 * to read the device serial for the imei header.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

import ui.AppConfig;
import app.ui.BbsReplyAdapter;
import model.BbsReply;

public class ReplyLoadTask extends AsyncTask<String, Void, String> {
	public BbsReplyAdapter adapter;
	public Activity activity;
	public List<BbsReply> items;

	public ReplyLoadTask(BbsReplyAdapter adapter, Activity activity) {
		this.adapter = adapter;
		// items shares the adapter's list, so the task edits the adapter's data directly and must
		// call notifyDataSetChanged after each change.
		this.items = adapter.items;
		this.activity = activity;
	}

	@Override
	public String doInBackground(String... params) {

		String result = null;
		try {
			StringBuffer strBuff = new StringBuffer();
			InputStream stream;
			URL url = new URL(params[0]);
			HttpURLConnection conn = null;
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			// Identity travels in the imei and userid headers, not the URL; the string
			// concatenation turns userId into its decimal text.
			conn.setRequestProperty("imei", AppConfig.getDeviceSn(this.activity));
			conn.setRequestProperty("userid", AppConfig.userId + "");
			stream = conn.getInputStream();
			BufferedReader buffReader = new BufferedReader(
					new InputStreamReader(stream));
			String line = null;
			while ((line = buffReader.readLine()) != null) {
				strBuff.append(line);
			}
			result = strBuff.toString();
		} catch (Exception e) {
		}
		// Any exception, including a failed connection, leaves result null, and onPostExecute then
		// returns without touching the list.
		return result;
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		this.items.clear();
		this.adapter.notifyDataSetChanged();
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onPostExecute(String result) {

		if (null == result) {
			return;
		} else {
			try {
				JSONArray array = new JSONArray(result);
				if (array.length() > 0) {
					// Clearing again drops anything put into the shared list since onPreExecute,
					// so only this response's replies remain.
					this.items.clear();
					for (int i = 0; i < array.length(); i++) {
						BbsReply reply = new BbsReply();
						reply.setId(Integer.valueOf(array
								.getJSONObject(i).getString("RID")));
						reply.setUserName(array.getJSONObject(i).getString("RUName"));
						reply.setUserId(Integer.valueOf(array
								.getJSONObject(i).getString("RUID")));
						reply.setContent(array.getJSONObject(i).getString("RContent"));
						reply.setGrade(Integer.valueOf(array.getJSONObject(i).getString(
								"Ugrade")));
						reply.setSex(Integer.valueOf(array.getJSONObject(i).getString(
								"Sex")));
						Date now = new Date();
						Date date = new Date();
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						// RTime must match yyyy-MM-dd HH:mm:ss. A ParseException is caught below
						// and ends the loop without notifying the adapter.
						date = sdf.parse(array.getJSONObject(i)
								.getString("RTime"));
						String timeStr = formatDate(date, "M月d日 HH:mm");
						// A reply at 08:00 today gives 0 and shows the today prefix with 08:00.
						// One from the day before gives 1 and the yesterday prefix.
						if (daysBetween(date, now) == 0) {
							timeStr = "今天 " + formatDate(date, "HH:mm");
						} else if (daysBetween(date, now) == 1) {
							timeStr = "昨天 " + formatDate(date, "HH:mm");
						}
						reply.setTime(timeStr);
						this.items.add(reply);
					}
					// mark the first reply not written by the logged-in user
					for (int i = 0; i < this.items.size(); i++) {
						// With AppConfig.userId equal to 0 this never skips, so the first reply
						// gets note type 1.
						if (this.items.get(i).getUserId() == AppConfig.userId
								&& AppConfig.userId != 0)
							continue;

						this.items.get(i).setNoteType(1);
						break;

					}
					this.adapter.notifyDataSetChanged();
				}

			} catch (Exception e) {
			}
		}
	}

	@SuppressLint("SimpleDateFormat")
	public static String formatDate(Date date, String pattern) {
		SimpleDateFormat df = null;
		String returnValue = "";
		try {
			df = new SimpleDateFormat(pattern);
			returnValue = df.format(date);
		} catch (Exception e) {
			e.printStackTrace();
			returnValue = "time wrong";

		}
		return (returnValue);
	}

	public static int daysBetween(Date smdate, Date bdate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(smdate);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		smdate = cal.getTime();
		cal.setTime(bdate);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		bdate = cal.getTime();
		// 1000*3600*24 is 86,400,000, which fits in an int. The long millisecond difference is
		// divided by it and cast back to int.
		return (int) ((bdate.getTime() - smdate.getTime()) / (1000 * 3600 * 24));
	}
}
