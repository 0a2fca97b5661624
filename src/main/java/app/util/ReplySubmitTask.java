/*
 * Posts a reply to a question as a hand-built multipart request, then records the question as done
 * in the local database and notifies the caller. execute takes the URL, the question id and the
 * reply text. onPreExecute shows a spinner the user cannot dismiss, and doInBackground sends the
 * request and returns the response text. onPostExecute shows the server's message, runs
 * markQuestionDone and calls OnSubmitListener.onSubmitted.
 */
package app.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

import ui.AppConfig;

public class ReplySubmitTask extends AsyncTask<String, Void, String> {
	public Activity activity;
	public String questionId;
	public OnSubmitListener callback;
	public ProgressDialog progressDialog;
	/**
	 * Called on the UI thread only after the server answered with JSON holding a Result string;
	 * not called when the request or parsing fails.
	 */
	public interface OnSubmitListener{
		void onSubmitted();
	}

	public ReplySubmitTask(Activity activity,OnSubmitListener callback) {
		super();
		this.activity = activity;
		this.callback = callback;
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(activity);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle("提交回复，请稍后...");
		progressDialog.show();
	}

	/**
	 * Returns the installed app's versionName, or an empty string if the package lookup fails.
	 */
	public static String getVersionName(Context context) {
		String versionName = "";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info;
			info = manager.getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	

	@Override
	public String doInBackground(String... params) {
		Encryptor encryptor = new Encryptor();
		String versionname = getVersionName(activity);
		String result = null;
		try {
			// questionId is kept in a field so that onPostExecute marks the same question that was
			// submitted.
			questionId = params[1];
			URL url = new URL(params[0]);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("quesid", params[1]);
			conn.setRequestProperty("appid", AppConfig.appId);
			conn.setRequestProperty("vername", versionname);
			conn.setRequestProperty("share", AppConfig.share);
			// The message header carries authHead|replyAuth|userId, encrypted to one Base64 line.
			conn.setRequestProperty("message", encryptor
					.encrypt(AppConfig.authHead + "|"
							+ AppConfig.replyAuth + "|"
							+ AppConfig.userId));

			String BOUNDARY = "*****";
			conn.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + BOUNDARY);

			DataOutputStream dos = new DataOutputStream(
					conn.getOutputStream());

			// The body is a single part named content holding the URL-encoded reply text, so the
			// server has to URL-decode it. The closing boundary adds -- after the boundary string.
			dos.writeBytes("--" + BOUNDARY + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"content\";"
					+ "Content-Type:application/octet-stream" + "\r\n"
					+ "\r\n");
			dos.writeBytes(URLEncoder.encode(params[2], "utf-8")
					+ "\r\n");
			dos.flush();

			dos.writeBytes("--" + BOUNDARY + "--" + "\r\n");
			dos.flush();

			StringBuffer strBuff = new StringBuffer();
			InputStream inStream;
			inStream = conn.getInputStream();
			BufferedReader buffReader = new BufferedReader(
					new InputStreamReader(inStream));
			String line = null;
			while ((line = buffReader.readLine()) != null) {
				strBuff.append(line);
			}
			result = strBuff.toString();
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public void onPostExecute(String result) {
		progressDialog.cancel();
		if (null == result) {
			Toast.makeText(activity, "提交失败！", Toast.LENGTH_SHORT)
					.show();
		} else {
			try {
				JSONObject jsonObject = new JSONObject(result);
				String message = jsonObject.getString("Result");
				// IsSuccess is not read here. Any JSON with a Result string marks the question
				// done and fires the callback, while a missing Result skips both.
				Toast.makeText(activity, message,
						Toast.LENGTH_SHORT).show();
				markQuestionDone(questionId);
				callback.onSubmitted();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Sets exe to 99 for the question in the exam, zhenti and zhentimoni tables. quesId is placed
	 * directly in the where clause, so "42" gives quesid=42. If openDatabase returns null, nothing
	 * is changed.
	 */
	public void markQuestionDone(String quesId) {
		SQLiteDatabase db = AppConfig.openDatabase(activity);
		if (null == db)
			return;
		ContentValues cv = new ContentValues();
		cv.put("exe", 99);
		db.update("exam", cv, "quesid=" + quesId, null);
		db.update("zhenti", cv, "quesid=" + quesId, null);
		db.update("zhentimoni", cv, "quesid=" + quesId, null);
		if (null != db)
			db.close();
	}
}
