/*
 * Restores VIP status on demand and reports every outcome to the user by toast. It shows a
 * cancelable spinner and queries the same check service, sending only the encoded phone id.
 * doInBackground tries the same four endpoints in the same order as VipActivateTask and keeps the
 * first body, or null. onPostExecute closes the dialog and parses the reply; for a current end
 * date it saves the date through saveVipEndTime into the shared "myflag" preferences. onPreExecute
 * creates the dialog that onPostExecute cancels, so start the task with execute.
 */
package app.payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ui.AppConfig;

import okhttp3.OkHttpClient;
import okhttp3.Request;

@SuppressLint({"SimpleDateFormat"})
public class VipCheckTask extends AsyncTask<String, Void, String>
{
  public Activity activity;
  // Stays null until onPreExecute creates it.
  public ProgressDialog progressDialog;
  
  public VipCheckTask (Activity activity) {
    this.activity = activity;
  }
  
  @Override
  public String doInBackground (String... params) {
    // Unlike VipActivateTask, no android id, user id or stored expiry is sent.
    String phoneId = (new IdEncoder()).encrypt(params[0]);
    String result;
    
    try {
      HttpURLConnection connection = (HttpURLConnection)(new URL(AppConfig.baseUrl + "api/AndroidCheck")).openConnection();
      connection.setDoInput(true);
      connection.setConnectTimeout(5000);
      connection.setRequestMethod("GET");
      connection.setReadTimeout(5000);
      connection.setRequestProperty("phoneid", phoneId);
      connection.setRequestProperty("appid", AppConfig.appId);
      connection.connect();
      InputStream inputStream = connection.getInputStream();
      StringBuffer buffer = new StringBuffer();
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
      
      while (true) {
        String line = reader.readLine();
        if (line == null) {
          result = buffer.toString();
          break;
        }

        buffer.append(line);
      }
    } catch (Exception e) {
      // A failure of the header-based request falls through to the fixed host, then to
      // AndroidCheckTwo on the base URL and then on the fixed host. result is assigned on every
      // path, so it is always set at the return.
      try {
        HttpURLConnection fallbackConnection = (HttpURLConnection)(new URL("http://pay.vendor.example/api/AndroidCheck")).openConnection();
        fallbackConnection.setDoInput(true);
        fallbackConnection.setConnectTimeout(5000);
        fallbackConnection.setRequestMethod("GET");
        fallbackConnection.setReadTimeout(5000);
        fallbackConnection.setRequestProperty("phoneid", phoneId);
        fallbackConnection.setRequestProperty("appid", AppConfig.appId);
        fallbackConnection.connect();
        InputStream fallbackStream = fallbackConnection.getInputStream();
        StringBuffer fallbackBuffer = new StringBuffer();
        BufferedReader fallbackReader = new BufferedReader(new InputStreamReader(fallbackStream));
        
        while (true) {
          String line = fallbackReader.readLine();
          if (line == null) {
            result = fallbackBuffer.toString();
            break;
          }

          fallbackBuffer.append(line);
        }
      } catch (Exception e1) {
        try {
          // The raw phone id goes into the query string here, whereas the header variants send the
          // encoded one.
          String checkUrl = AppConfig.baseUrl + "api/AndroidCheckTwo?appid=" + AppConfig.appId + "&phoneid=" + params[0];
          OkHttpClient client = new OkHttpClient();
          result = client.newCall((new Request.Builder()).url(checkUrl).get().build()).execute().body().string();
        } catch (Exception e2) {
          try {
            String fallbackUrl = "http://pay.vendor.example/api/AndroidCheckTwo?appid=" + AppConfig.appId + "&phoneid=" + params[0];
            OkHttpClient fallbackClient = new OkHttpClient();
            String response = fallbackClient.newCall((new Request.Builder()).url(fallbackUrl).get().build()).execute().body().string();
            result = response;
          } catch (Exception e3) {
            result = null;
          }
        }
      }
    }

    return result;
  }
  
  @Override
  public void onPostExecute(String result) {
    // The dialog is closed first, so it goes away whatever the outcome.
    progressDialog.cancel();
    if (result == null) {
      Toast.makeText(activity, "网络链接错误，请检查您的网络连接是否正常！", Toast.LENGTH_SHORT).show();
    } else {
      try {
        JSONObject json = new JSONObject(result);
        // Result is read before IsSuccess, so a reply without Result throws JSONException and
        // shows no toast at all, even when IsSuccess is false.
        String message = json.getString("Result");
        boolean isSuccess = json.getBoolean("IsSuccess");
        if (isSuccess) {
          String endTime = json.getString("EndTime");
          int days = 0;
          
          try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date endDate = format.parse(endTime);
            Date today = new Date();
            // A parse failure leaves days at 0, which is then saved as active.
            days = daysBetween(today, endDate);
          } catch (ParseException e) {
            System.out.println(e.getMessage());
          }

          // An expired end date only shows a toast; the stored preferences keep whatever they held
          // before.
          if (days >= 0) {
            saveVipEndTime(endTime);
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
          } else {
            Toast.makeText(activity, "您的VIP已经过期，需要重新支付开通！", Toast.LENGTH_SHORT).show();
          }
        } else {
          Toast.makeText(activity, "找回VIP权限失败！如果您是付费用户，请与我们联系！", Toast.LENGTH_SHORT).show();
        }
      } catch (JSONException e) {
        ;
      }

    }
  }
  
  @Override
  public void onPreExecute () {
    super.onPreExecute();
    progressDialog = new ProgressDialog(activity);
    progressDialog.setCancelable(true);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setTitle("正在云端进行验证，请稍等片刻...");
    progressDialog.show();
  }
  
  public int daysBetween (Date startDate, Date endDate) {
    Calendar startCal = Calendar.getInstance();
    startCal.setTime(startDate);
    startCal.set(Calendar.HOUR_OF_DAY, 0);
    startCal.set(Calendar.MINUTE, 0);
    startCal.set(Calendar.SECOND, 0);
    startCal.set(Calendar.MILLISECOND, 0);
    Calendar endCal = Calendar.getInstance();
    endCal.setTime(endDate);
    endCal.set(Calendar.HOUR_OF_DAY, 0);
    endCal.set(Calendar.MINUTE, 0);
    endCal.set(Calendar.SECOND, 0);
    endCal.set(Calendar.MILLISECOND, 0);
    long diff = endCal.getTime().getTime() - startCal.getTime().getTime();
    return (int)(diff / 86400000L);
  }
  
  // Writes without checking the current flag, so a device that is already paid has its expiry
  // overwritten with the server's value. "paykey" receives the "MM-dd" part of a "yyyy-MM-dd"
  // date.
  public void saveVipEndTime (String endTime) {
    SharedPreferences prefs = activity.getSharedPreferences("myflag", 0);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("paykey", endTime.substring(5));
    editor.putBoolean("payapp", true);
    editor.putString("WXOutTradNo", null);
    editor.putString("ZFBOutTradNo", null);
    if (endTime != null) {
      editor.putString("qixiandate", endTime);
    }

    editor.commit();
  }
}
