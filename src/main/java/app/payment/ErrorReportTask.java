/*
 * Posts one multipart form in doInBackground and shows the server's answer as a toast in
 * onPostExecute. params[0] is the URL, params[1] the question id, params[2] the report text and
 * params[3] the contact text; the app id comes from AppConfig. The reply is read whole. On any
 * failure doInBackground returns null, and parsing null in onPostExecute throws, which leaves the
 * fixed failure text.
 */
package app.payment;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import ui.AppConfig;

/**
 * Sends an error report on a question: execute(url, quesid, text, "who： contact"). Posted like a
 * reply: headers quesid, appid and contact (URL-encoded), the text as the multipart part "content".
 */
public class ErrorReportTask extends AsyncTask<String, Void, String> {
	public Activity activity;

	public ErrorReportTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	public String doInBackground(String... params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("quesid", params[1]);
			conn.setRequestProperty("appid", AppConfig.appId);
			// The contact is URL-encoded so it stays plain ASCII in a header value.
			conn.setRequestProperty("contact", URLEncoder.encode(params[3], "utf-8"));
			String boundary = "*****";
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes("--" + boundary + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"content\"\r\n\r\n");
			// writeBytes writes only the low byte of each char, so the text is URL-encoded to
			// ASCII first.
			dos.writeBytes(URLEncoder.encode(params[2], "utf-8") + "\r\n");
			// The closing boundary, with its trailing dashes, ends the form.
			dos.writeBytes("--" + boundary + "--\r\n");
			dos.flush();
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
		String message = "提交失败！";
		try {
			// The toast shows the reply's Result field; a missing field or a non-JSON reply keeps
			// the failure message.
			message = new JSONObject(result).getString("Result");
		} catch (Exception e) {
		}
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}
}
