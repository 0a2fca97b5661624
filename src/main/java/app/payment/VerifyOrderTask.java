/*
 * Checks in the background whether this device holds a paid, unexpired licence and reports 1 or 0
 * through VerifyCallback. doInBackground sends the encrypted device serial to up to four
 * verification URLs in turn and stops at the first one that answers. onPostExecute accepts a JSON
 * reply when IsSuccess is true, Result is long enough and EndTime is not before today, and it then
 * stores the licence in the "myflag" preferences. When the reply is null or lacks IsSuccess, it
 * queries the payment server selected by PayConfig.defaultPlan for the order number passed as the
 * first parameter instead, and reports the pay channel when that query succeeds.
 */
package app.payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ui.AppConfig;

import okhttp3.OkHttpClient;
import okhttp3.Request;

@SuppressLint("SimpleDateFormat")
public class VerifyOrderTask extends AsyncTask<String, Void, String> {
	public interface VerifyCallback {
	    void onResult(int result);
	}
	public VerifyCallback listener;
	public Activity activity;
	public String outTradeNo=null;
	public VerifyOrderTask(Activity activity,VerifyCallback listener) {
		this.activity = activity;
		this.listener=listener;
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	public String doInBackground(String... params) {
		HttpURLConnection con;
		InputStream is;
		BufferedReader reader;
		StringBuffer buffer;
		String line;
		// Kept in a field so onPostExecute can fall back to an order query with it; it may be
		// null.
		outTradeNo=params[0];
		String result = null;
		String phoneid=AppConfig.getDeviceSn(activity);
		IdEncoder encoder = new IdEncoder();

		// The same ciphertext goes in a header for the first two attempts and is URL-encoded into
		// the query string for the last two, because Base64 text can contain '+', '/', '=' and
		// newlines.
		String encodestring = encoder.encrypt(phoneid);

		try {
			URL url = new URL(AppConfig.baseUrl + "api/VerifyOrder");
			con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			// The primary host gets 10-second connect and read timeouts; the fallback host below
			// gets 5 seconds.
			con.setConnectTimeout(10 * 1000);
			con.setRequestMethod("GET");
			con.setReadTimeout(10 * 1000);
			con.setRequestProperty("phoneid", encodestring);
			con.setRequestProperty("appid", AppConfig.appId);
			con.connect();
			is = con.getInputStream();
			buffer = new StringBuffer();
			reader = new BufferedReader(new InputStreamReader(is));
			while (null != (line = reader.readLine())) {
				buffer.append(line);
			}
			result = buffer.toString();
			return result;
		} catch (Exception e) {
			try {
				URL url = new URL("http://pay.example/api/VerifyOrder");
				con = (HttpURLConnection) url.openConnection();
				con.setDoInput(true);
				con.setConnectTimeout(5 * 1000);
				con.setRequestMethod("GET");
				con.setReadTimeout(5 * 1000);
				con.setRequestProperty("phoneid", encodestring);
				con.setRequestProperty("appid", AppConfig.appId);
				con.connect();
				is = con.getInputStream();
				buffer = new StringBuffer();
				reader = new BufferedReader(new InputStreamReader(is));
				while (null != (line = reader.readLine())) {
					buffer.append(line);
				}
				result = buffer.toString();
				return result;
			} catch (Exception e1) {
				try {
					// The last two attempts use a different path, pass appid and phoneid as query
					// parameters and go through OkHttp; if both fail, result is null.
					String baseurl=AppConfig.baseUrl + "api/VerifyOrderTwo?appid="+AppConfig.appId+"&phoneid="+URLEncoder.encode(encodestring,"utf-8");
					result=new OkHttpClient().newCall(new Request.Builder().url(baseurl).get().build()).execute().body().string();
				} catch (Exception e2){
					try {
						String baseurl="http://pay.example/api/VerifyOrderTwo?appid="+AppConfig.appId+"&phoneid="+URLEncoder.encode(encodestring,"utf-8");
						result=new OkHttpClient().newCall(new Request.Builder().url(baseurl).get().build()).execute().body().string();
					} catch (Exception e3){
						result = null;
					}
				}
			}
		}
		return result;
	}
	/**
	 * enddate must be non-null and at least 5 characters long, since substring(5) is taken first;
	 * for a yyyy-MM-dd value, paykey keeps the MM-dd part.
	 */
	public void saveVerifyResult(String enddate)
	{
		SharedPreferences myflag = activity.getSharedPreferences("myflag", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = myflag.edit();
		edit.putString("paykey", enddate.substring(5));
		edit.putBoolean("payapp", true);
		// Storing null acts as removal, so both pending order numbers are cleared.
		edit.putString("WXOutTradNo", null);
		edit.putString("ZFBOutTradNo", null);
		
		if(enddate!=null)
		edit.putString("qixiandate", enddate);
		// commit writes synchronously, so the new values are stored before the listener is called.
		edit.commit();
	}
	@Override
	public void onPostExecute(String result) {
		// A non-null reply without the text IsSuccess is handled like no reply and goes to the
		// order-query fallback.
		if(result!=null && result.contains("IsSuccess"))
		{
			try {
				JSONObject jsonobj = new JSONObject(result);
				String messsage = jsonobj.getString("Result");
				if (jsonobj.getBoolean("IsSuccess")) {
					// Result must be longer than 8 characters to count as a licence.
					if(messsage.length()>8)
					{
						String paykey = "";
						try {
							paykey = messsage.substring(7);
						} catch (Exception e) {
						}
						String enddate = jsonobj.getString("EndTime");
						//比较日期是否过期，没过期
						int result2=0;
						try {
							Date date1 = new SimpleDateFormat("yyyy-MM-dd").parse(enddate);
							// An EndTime three days ahead gives 3 and is accepted; yesterday gives
							// -1, which falls through to onResult(0).
							result2 = daysBetween(new Date(), date1);
						} catch (ParseException e) {
						    System.out.println(e.getMessage());
						}
						if (result2 >= 0) {
							saveVerifyResult(enddate);
							
							listener.onResult(1);
							return;
						}
					}

				}
			} catch (JSONException e) {
			}
			// Reached on a JSON error, a false IsSuccess, a short Result or a past EndTime.
			listener.onResult(0);
			return;
		}
		else
		{
			// A value of 1 selects AliOrderQueryTask and any other value selects WxOrderQueryTask;
			// with a null outTradeNo no query starts and no result is delivered.
			if(PayConfig.defaultPlan==1)
			{
				if(outTradeNo!=null)
				{
					AliOrderQueryTask aliOrderQueryTask=new AliOrderQueryTask(activity,new AliOrderQueryTask.AliOrderQueryCallback() {
						
					@Override
					public void onResult(int result) {
						// The outer listener receives the result first; only a success then
						// triggers a report with "zfb5".
						getListener(VerifyOrderTask.this).onResult(result);
						if(result==1)
						{
							reportPayChannel("zfb5");
						}
					}
				});
			aliOrderQueryTask.execute(outTradeNo);
				}
				
			}
			else
			{
				if(outTradeNo!=null)
				{
				WxOrderQueryTask wxOrderQueryTask = new WxOrderQueryTask(activity,new WxOrderQueryTask.OrderQueryCallback() {
					@Override
					public void onResult(int result) {
						getListener(VerifyOrderTask.this).onResult(result);
						if(result==1)
						{
							reportPayChannel("wx5");
						}
					}
				});
				wxOrderQueryTask.execute(outTradeNo);
				}
			}
		}
	}

	public static VerifyCallback getListener(VerifyOrderTask verifyOrderTask) {
		return verifyOrderTask.listener;
	}
	/**
	 * Builds a record phoneid|basePrice|appId|channel|halfYearDays|androidId|reportTag and hands
	 * it to PayReportTask.
	 */
	public void reportPayChannel(String channel)
	{
		//执行上报服务器
		String deviceInfo;
		String androidId="";
		String phoneid=AppConfig.getDeviceSn(activity);
		androidId = android.provider.Settings.System.getString(  activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		try {
			// The UMENG_CHANNEL metadata, with "channel" removed, is appended: "wx5" plus
			// "channel12" gives "wx512"; NameNotFoundException leaves the argument unchanged.
			channel+=activity.getPackageManager().getApplicationInfo(
					activity.getPackageName(),
					PackageManager.GET_META_DATA).metaData
					.getString("UMENG_CHANNEL").replace("channel", "");
		} catch (PackageManager.NameNotFoundException e) {
		}
		deviceInfo=phoneid+"|"+PayConfig.basePrice+"|"+AppConfig.appId+"|"+channel+"|"+PayConfig.halfYearDays+"|"+androidId+"|"+AppConfig.reportTag;
		PayReportTask asyncTask=new PayReportTask(activity);
		asyncTask.execute(deviceInfo);
	}
	/**
	 * Both dates are cut to local midnight before the millisecond gap is divided by 86,400,000, so
	 * the time of day is ignored: any time today against tomorrow gives 1, the same day gives 0,
	 * and an earlier day gives a negative count.
	 */
	public int daysBetween(Date startday, Date endday) {
		Calendar cal = Calendar.getInstance();
	    cal.setTime(startday);
	    cal.set(Calendar.HOUR_OF_DAY, 0);
	    cal.set(Calendar.MINUTE, 0);
	    cal.set(Calendar.SECOND, 0);
	    cal.set(Calendar.MILLISECOND, 0);
	    // 得到两个日期相差的天数
	 
	    Calendar cal2 = Calendar.getInstance();
	    cal2.setTime(endday);
	    cal2.set(Calendar.HOUR_OF_DAY, 0);
	    cal2.set(Calendar.MINUTE, 0);
	    cal2.set(Calendar.SECOND, 0);
	    cal2.set(Calendar.MILLISECOND, 0);
	    long startL = cal.getTime().getTime();// 拿到每个日期的毫秒数
	    long endL = cal2.getTime().getTime();
	    long olddays = (endL - startL) / (24 * 60 * 60 * 1000);// 换算成天数
	    return (int)(olddays);
	}
}
