/*
 * Runs a delete request off the main thread while a spinner dialog shows, then reports the
 * server's answer in a toast. execute must be given the endpoint URL and the id of the item to
 * delete. doInBackground returns the raw response text or null, and onPostExecute turns that into
 * a message.
 */
package app.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import ui.AppConfig;

public class DeleteTask extends AsyncTask<String, Void, String> {
	public Activity activity;
	public ProgressDialog progressDialog;

	public DeleteTask(Activity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle("正在删除...");
		progressDialog.show();
	}

	@Override
	public String doInBackground(String... params) {

		String result = null;
		try {

			Encryptor encryptor = new Encryptor();
			URL url = new URL(params[0]);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			// The id travels only inside the encrypted deldata header, joined as
			// authHead|deleteAuth|id, and nothing is written to the POST body.
			String delData = AppConfig.authHead + "|" + AppConfig.deleteAuth + "|"
					+ params[1];
			conn.setRequestProperty("deldata", encryptor.encrypt(delData));
			// AppConfig.cookie is filled by ApiClient.login, so without a prior login no Cookie
			// header is sent.
			if (null != AppConfig.cookie) {
				conn.setRequestProperty("Cookie", AppConfig.cookie);
			}
			InputStream inStream;
			StringBuffer strBuff = new StringBuffer();

			inStream = conn.getInputStream();
			BufferedReader buffReader = new BufferedReader(
					new InputStreamReader(inStream));
			String line = null;
			while ((line = buffReader.readLine()) != null) {
				strBuff.append(line);
			}
			result = strBuff.toString();

		} catch (Exception e) {
			// Any failure here, such as a connection or read error, is swallowed and leaves result
			// null, which onPostExecute reports as a failed delete.
			e.toString();
		}
		return result;
	}

	@Override
	public void onPostExecute(String result) {
		progressDialog.cancel();
		if (null == result) {
			Toast.makeText(activity, "删除失败！", Toast.LENGTH_SHORT)
					.show();
		} else {
			try {
				JSONObject jsonObject = new JSONObject(result);
				String message = jsonObject.getString("Result");
				boolean IsSuccess = jsonObject.getBoolean("IsSuccess");
				// The server's Result text is shown whether IsSuccess is true or false. A reply
				// missing either key throws JSONException and shows no toast at all.
				if (IsSuccess) {
					Toast.makeText(activity, message,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(activity, message,
							Toast.LENGTH_SHORT).show();

				}

			} catch (JSONException e) {
			}
		}
	}

}
