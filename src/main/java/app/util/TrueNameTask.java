/*
 * Fetches a user's real-name record and opens Page_TrueName with it. doInBackground GETs params[0]
 * and returns the body text or null while a spinner shows. onPostExecute closes the spinner and
 * toasts when the request failed. Otherwise it opens the page in MODE 0 with the returned name
 * fields.
 */
package app.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.solnerel.bbs.Page_TrueName;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class TrueNameTask extends AsyncTask<String, Void, String> {
	public Activity activity;
	public ProgressDialog progressDialog;

	public String result;

	public TrueNameTask(Activity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public String doInBackground(String... params) {

		String result = null;
		try {
			StringBuffer strBuff = new StringBuffer();
			InputStream stream;
			URL url = new URL(params[0]);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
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
		return result;
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle("请稍后...");
		progressDialog.show();
	}

	@Override
	public void onPostExecute(String result) {
		progressDialog.cancel();
		// null means the request or read threw, and the toast asks the user to check the network
		// and register again.
		if (null == result) {
			Toast.makeText(activity,
					"注册失败！请检查网络重新注册！", Toast.LENGTH_SHORT)
					.show();

		} else {
			try {
				JSONObject jsonObject = new JSONObject(result);
				String message = jsonObject.getString("Result");
				boolean IsSuccess = jsonObject.getBoolean("IsSuccess");
				String truename = null;
				String shenfenID = null;
				// When IsSuccess is false the page still opens, with truename and shenfenID passed
				// as null. A reply lacking Result or IsSuccess, or a success without the name
				// fields, throws and opens nothing.
				if (IsSuccess) {
					truename = jsonObject.getString("truename");
					shenfenID = jsonObject.getString("shenfenID");
				}
				Intent intent = new Intent();
				intent.setClass(activity, Page_TrueName.class);
				Bundle b = new Bundle();
				b.putString("truename", truename);
				b.putString("shenfenID", shenfenID);
				b.putInt("MODE", 0);
				intent.putExtras(b);
				activity.startActivity(intent);
				// Fade in and out replace the default activity transition.
				activity.overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			} catch (JSONException e) {
			}
		}
	}

}
