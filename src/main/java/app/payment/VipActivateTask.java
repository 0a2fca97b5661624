/*
 * Re-checks a device's VIP status with a remote service in the background and updates the local
 * paid flag to match. doInBackground builds ids from the phone id argument and the device's
 * android_id, adds the stored paid flag and expiry, then tries up to four GET requests in turn and
 * returns the first body, or null. onPostExecute runs on the UI thread, parses the JSON reply and
 * calls activateVip or expireVip. Both methods write the "myflag" preferences that VipCheckTask
 * also uses. Pass the phone id as the single execute argument.
 */
package app.payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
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
public class VipActivateTask extends AsyncTask<String, Void, String>
{
  // Supplies the content resolver, the preferences and the toast context, so it must stay usable
  // until onPostExecute has run.
  public Activity activity;
  // When false, activation and expiry change stored state without telling the user.
  public boolean showToast;
  
  public VipActivateTask (Activity activity, boolean showToast) {
    this.activity = activity;
    this.showToast = showToast;
  }
  
  @Override
  public String doInBackground (String... params) {
    IdEncoder encoder = new IdEncoder();
    // params[0] must exist; with no execute argument this throws ArrayIndexOutOfBoundsException
    // before any request is made.
    String phoneId = encoder.encrypt(params[0]);
    String androidId = Settings.System.getString(activity.getContentResolver(), "android_id");
    String encodedAndroidId = encoder.encrypt(androidId);
    SharedPreferences prefs = activity.getSharedPreferences("myflag", 0);
    // The stored expiry is sent only when the paid flag is set, so the server sees the date the
    // device currently holds.
    boolean isPaid = prefs.getBoolean("payapp", false);
    String expiryDate = prefs.getString("qixiandate", null);
    HttpURLConnection connection;
    StringBuffer buffer;
    
    try {
      // The first attempt goes to the configured base URL with the ids in request headers and
      // 5-second connect and read timeouts. Any exception moves on to the same request against the
      // fixed host.
      connection = (HttpURLConnection)(new URL(AppConfig.baseUrl + "api/AndroidCheck")).openConnection();
      connection.setDoInput(true);
      connection.setConnectTimeout(5000);
      connection.setRequestMethod("GET");
      connection.setReadTimeout(5000);
      connection.setRequestProperty("phoneid", phoneId);
      connection.setRequestProperty("appid", AppConfig.appId);
      connection.setRequestProperty("androidid", encodedAndroidId);
      if (isPaid) {
        connection.setRequestProperty("qixiandate", expiryDate);
      }

      // A user id is added only when a phone is set and the id is positive, so 0 or a negative id
      // is never sent.
      if (AppConfig.phone != null && AppConfig.userId > 0) {
        connection.setRequestProperty("userid", "" + AppConfig.userId);
      }

      connection.connect();
      InputStream inputStream = connection.getInputStream();
      buffer = new StringBuffer();
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

      String line;
      // readLine drops line terminators, so a multi-line body is joined into one string; JSON
      // parsing is unaffected.
      while ((line = reader.readLine()) != null) {
        buffer.append(line);
      }
      return buffer.toString();
    } catch (Exception e) {
      try {
        URL url = new URL("http://pay.vendor.example/api/AndroidCheck");
        connection = (HttpURLConnection)url.openConnection();
        connection.setDoInput(true);
        connection.setConnectTimeout(5000);
        connection.setRequestMethod("GET");
        connection.setReadTimeout(5000);
        connection.setRequestProperty("phoneid", phoneId);
        connection.setRequestProperty("appid", AppConfig.appId);
        connection.setRequestProperty("androidid", encodedAndroidId);
        if (isPaid) {
          connection.setRequestProperty("qixiandate", expiryDate);
        }
        if (AppConfig.phone != null && AppConfig.userId > 0) {
          connection.setRequestProperty("userid", "" + AppConfig.userId);
        }
        connection.connect();
        InputStream fallbackStream = connection.getInputStream();
        buffer = new StringBuffer();
        BufferedReader fallbackReader = new BufferedReader(new InputStreamReader(fallbackStream));
        while (true) {
          String line = fallbackReader.readLine();
          if (line == null) {
            return buffer.toString();
          }
          buffer.append(line);
        }

      } catch (Exception ex) {
        // The third and fourth attempts switch to the AndroidCheckTwo endpoint through OkHttp.
        // They put the raw phone id and android id in the query string rather than the encoded
        // values in headers.
        try {
          String serviceUrl;
          if (AppConfig.phone != null && AppConfig.userId > 0) {
            serviceUrl = AppConfig.baseUrl + "api/AndroidCheckTwo?appid=" + AppConfig.appId + "&phoneid=" + params[0] + "&androidid=" + androidId + "&userid=" + AppConfig.userId;
          } else {
            serviceUrl = AppConfig.baseUrl + "api/AndroidCheckTwo?appid=" + AppConfig.appId + "&phoneid=" + params[0] + "&androidid=" + androidId;
          }

          return (new OkHttpClient()).newCall((new Request.Builder()).url(serviceUrl).get().build()).execute().body().string();
        } catch (IOException exIO) {
          try {
            String apiUrl;
            if (AppConfig.phone != null && AppConfig.userId > 0) {
              apiUrl = "http://pay.vendor.example/api/AndroidCheckTwo?appid=" + AppConfig.appId + "&phoneid=" + params[0] + "&androidid=" + androidId + "&userid=" + AppConfig.userId;
            } else {
              apiUrl = "http://pay.vendor.example/api/AndroidCheckTwo?appid=" + AppConfig.appId + "&phoneid=" + params[0] + "&androidid=" + androidId;
            }

            return (new OkHttpClient()).newCall((new Request.Builder()).url(apiUrl).get().build()).execute().body().string();
          } catch (IOException exIO2) {
            // Null means all four attempts failed; onPostExecute then returns without changing
            // anything.
            return null;
          }
        }
      }
    }
  }

  @Override
  public void onPostExecute(String result) {
    // A network failure is silent here and leaves the stored status untouched.
    if (result == null) {
      return;
    }
    try {
      JSONObject object = new JSONObject(result);
      // A reply with IsSuccess false also leaves the stored status unchanged, as does any missing
      // field, because its JSONException is swallowed below.
      boolean isSuccess = object.getBoolean("IsSuccess");
      if (isSuccess) {
        String endTime = object.getString("EndTime");
        // If EndTime is not in yyyy-MM-dd form, the parse fails, days stays 0 and the device is
        // treated as still active.
        int days = 0;
        try {
          SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
          Date endDate = format.parse(endTime);
          Date today = new Date();
          days = daysBetween(today, endDate);
        } catch (ParseException e) {
          System.out.println(e.getMessage());
        }

        // An end date of today gives 0 and counts as active; yesterday gives -1 and expires the
        // VIP.
        if (days >= 0) {
          activateVip(endTime);
        } else {
          expireVip();
        }
      }
    } catch (JSONException e) {
    }
  }
  
  // Both dates are cut to local midnight before subtracting, so the time of day cannot change the
  // count. The millisecond difference is then divided by 86,400,000 per day. Fields 11 to 14 are
  // Calendar.HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND.
  public int daysBetween (Date startDate, Date endDate) {
    Calendar startCal = Calendar.getInstance();
    startCal.setTime(startDate);
    startCal.set(11, 0);
    startCal.set(12, 0);
    startCal.set(13, 0);
    startCal.set(14, 0);

    Calendar endCal = Calendar.getInstance();
    endCal.setTime(endDate);
    endCal.set(11, 0);
    endCal.set(12, 0);
    endCal.set(13, 0);
    endCal.set(14, 0);

    long diff = endCal.getTime().getTime() - startCal.getTime().getTime();
    return (int) (diff / 86400000L);
  }

  public void activateVip(String endTime) {
    SharedPreferences prefs = activity.getSharedPreferences("myflag", 0);
    boolean isActivated = prefs.getBoolean("payapp", false);
    // Writes only when the device is not already paid, so a later reply does not refresh an expiry
    // that is already stored.
    if (!isActivated) {
      SharedPreferences.Editor editor = prefs.edit();
      // For a "yyyy-MM-dd" value, substring(5) keeps just "MM-dd".
      editor.putString("paykey", endTime.substring(5));
      editor.putBoolean("payapp", true);
      // Both stored order numbers are cleared on activation, and expireVip clears them too.
      editor.putString("WXOutTradNo", null);
      editor.putString("ZFBOutTradNo", null);
      if (endTime != null) {
        editor.putString("qixiandate", endTime);
      }
      // commit writes synchronously on the calling UI thread before the toast is shown.
      editor.commit();
      if (showToast) {
        Toast.makeText(activity, "恭喜，已成功激活VIP权限！", Toast.LENGTH_SHORT).show();
      }
    }
  }

  public void expireVip() {
    SharedPreferences prefs = activity.getSharedPreferences("myflag", 0);
    boolean isActivated = prefs.getBoolean("payapp", false);
    // Does nothing when the device is already unpaid, so repeated expiry replies do not repeat the
    // toast.
    if (isActivated) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("payapp", false);
      editor.putString("qixiandate", null);
      editor.putString("WXOutTradNo", null);
      editor.putString("ZFBOutTradNo", null);
      editor.commit();
      if (showToast) {
        Toast.makeText(activity, "VIP权限已经过期！", Toast.LENGTH_SHORT).show();
      }
    }
  }
}
