/*
 * Activates a code the user types in. The button reads the text and builds a pipe-joined string of
 * the code, device SN, app version, 365, channel id and Android ID. That string is encrypted with
 * IdEncoder and POSTed as one multipart field on a background thread, with one retry against a
 * second fixed endpoint if the first attempt throws. The JSON reply's Result text is shown as a
 * toast. On IsSuccess, EndTime is stored through saveExpireDate. A spinner dialog covers the
 * request, and both back paths finish the activity with a slide animation.
 */
package com.solnerel.pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.solnerel.kaoshi.kjcj.R;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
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

import app.payment.IdEncoder;

public class Page_FCode extends Activity {
	public EditText fcodeInput;	
	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_fcode);
		//锁定竖屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Button activateBtn = (Button) findViewById(R.id.fnactive);
		activateBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {

						// Looked up on each click and kept in a field so the worker thread can
						// read its text in doInBackground.
						fcodeInput = (EditText) findViewById(R.id.fcode);

						new AsyncTask<Void, Void, String>() {
							
							public String  code;
							public ProgressDialog progressDialog;

							@Override
							public String doInBackground(Void... params) {
								code = fcodeInput.getText().toString();
								String sn = AppConfig.getDeviceSn(Page_FCode.this);
								
								String  andriodId = android.provider.Settings.System.
				    					getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID); 
								// For code "ABC" and SN "S1" this yields "ABC|S1|" followed by
								// version, "|365|", channel id, "|" and Android ID, in that fixed
								// order.
								String deviceId = code+"|"+sn+"|"+AppConfig.appVersion+"|365|"+AppConfig.channelId+"|"+andriodId;
								IdEncoder idEncoder = new IdEncoder();
								String encryptStr = idEncoder.encrypt(deviceId);
								// Any exception here falls through to the catch below. That
								// includes an HTTP status of 400 or higher, which makes
								// getInputStream throw. The catch repeats the same request against
								// a fixed address.
								try {
									URL url = new URL(AppConfig.baseUrl+"api/FCodeActive");
								    String BOUNDARY = "*****"; //boundary
								    HttpURLConnection con = (HttpURLConnection) url.openConnection();

								    /* 输入 输出 设置*/
								    con.setDoInput(true);
								    con.setDoOutput(true);
								    con.setUseCaches(false);

								    /* 设置传送的method=POST */
								    con.setRequestMethod("POST");

								    /* setRequestProperty */
								    con.setRequestProperty("Connection", "Keep-Alive");
								    con.setRequestProperty("Charset", "UTF-8");
								    con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

								    DataOutputStream ds = new DataOutputStream(con.getOutputStream()); 


								    /* 设置content参数*/ 
								    ds.writeBytes("--" + BOUNDARY + "\r\n");
								    ds.writeBytes("Content-Disposition: form-data; name=\"content\";" +
								                   "Content-Type:application/octet-stream" +"\r\n"+"\r\n");
								    ds.writeBytes(URLEncoder.encode(encryptStr,"utf-8")+"\r\n");
								    ds.flush();
								   
							  
								    /* 结束  */
								    ds.writeBytes("--" + BOUNDARY+"--" + "\r\n");
								    ds.flush();

								    // Response lines are joined with no separator, so line breaks
								    // in the reply are dropped before JSON parsing.
								    InputStream is = con.getInputStream();
								
								    StringBuffer sb1 = new StringBuffer();
									  BufferedReader br = new BufferedReader(new InputStreamReader(is));
									  String str;
									  while((str = br.readLine())!= null) {
									   sb1.append(str);
									  }
									 ds.close();
									 return sb1.toString();
							
                                    
								} catch (Exception e) {
									// Same request and body as the first attempt; only the target
									// URL differs.
									try {
										URL url = new URL("http://pay.appvendor.example/api/FCodeActive");

									    String BOUNDARY = "*****"; //boundary
									    HttpURLConnection con = (HttpURLConnection) url.openConnection();

									    /* 输入 输出 设置*/
									    con.setDoInput(true);
									    con.setDoOutput(true);
									    con.setUseCaches(false);

									    /* 设置传送的method=POST */
									    con.setRequestMethod("POST");

									    /* setRequestProperty */
									    con.setRequestProperty("Connection", "Keep-Alive");
									    con.setRequestProperty("Charset", "UTF-8");
									    con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

									    DataOutputStream ds = new DataOutputStream(con.getOutputStream()); 


								        /* 设置content参数*/ 
									    ds.writeBytes("--" + BOUNDARY + "\r\n");
									    ds.writeBytes("Content-Disposition: form-data; name=\"content\";" +
									                   "Content-Type:application/octet-stream" +"\r\n"+"\r\n");
									    ds.writeBytes(URLEncoder.encode(encryptStr,"utf-8")+"\r\n");
									    ds.flush();
									    
								  
									    /* 结束  */
									    ds.writeBytes("--" + BOUNDARY+"--" + "\r\n");
									    ds.flush();

									    InputStream is = con.getInputStream();
									
									    StringBuffer sb1 = new StringBuffer();
										  BufferedReader br = new BufferedReader(new InputStreamReader(is));
										  String str;
										  while((str = br.readLine())!= null) {
										   sb1.append(str);
										  }
										 ds.close();
										 return sb1.toString();
				                        
									} catch (Exception e2) {
										// Null means both attempts failed, and onPostExecute
										// reports it as a connection problem.
										return null;
									}
								}
							}

							@Override
							public void onPreExecute() {
								super.onPreExecute();

								// Built on the UI thread before doInBackground starts.
								// setCancelable lets the user dismiss the dialog, but that does
								// not stop the task.
								progressDialog = new ProgressDialog(Page_FCode.this);

								progressDialog.setCancelable(true);
								progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								progressDialog.setTitle("正再激活，请稍后...");
								progressDialog.show();
							}

							@Override
							public void onPostExecute(String result) {
								
								
								// The dialog is closed before the result is checked, so it goes
								// away on every outcome.
								progressDialog.cancel();
								if(result==null)
								{
									Toast.makeText(Page_FCode.this, "未连接上云端服务器！请检查您的手机网络！", Toast.LENGTH_SHORT).show();	
									return;
								}
								
								SharedPreferences sharedata = getSharedPreferences("mylogin", 0);
								SharedPreferences.Editor sharedataeditor = sharedata.edit();
								try {
									JSONObject jsonobject = new JSONObject(result);
									// A missing Result or IsSuccess key throws JSONException,
									// which is caught silently: no toast is shown, though commit
									// below still runs.
									String resultstr = jsonobject.getString("Result");
									boolean isSuccess = jsonobject.getBoolean("IsSuccess");
									if(isSuccess==true){
										
										//激活成功
										String endtime= jsonobject.getString("EndTime");
										Date enddate=null;
								        try {
								        	// EndTime must match yyyy-MM-dd. A parse failure is
								        	// only printed, and the raw string is still passed to
								        	// saveExpireDate.
								        	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
								        	 enddate = df.parse(endtime);	
								        	 Date now=new Date();
								             int day = daysBetween(now,enddate);
								        	 
									     } catch (ParseException e) {
									        System.out.println(e.getMessage());
									     }
								        
								        saveExpireDate(endtime);
									}
									// Shown for both success and failure replies, since the
									// server's Result text carries the message.
									Toast.makeText(Page_FCode.this, resultstr,Toast.LENGTH_SHORT).show();
								} catch (JSONException e) {
								}
								sharedataeditor.commit();
							}

						}.execute();
					
					}
				});
		
		ImageButton backBtn=(ImageButton)findViewById(R.id.ImageButton_back);
		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Page_FCode.this.overridePendingTransition(R.anim.popup_enter_left,
	                    R.anim.popup_exit_right);
				Page_FCode.this.finish();
				
			}
			
		});

	}

	// 两个日期之间相差的天数（按零点计算）
	public int daysBetween(Date smdate, Date bdate)
	{
	    // Both dates are moved to local midnight, so only calendar days count, not the hours
	    // between them.
	    Calendar cal = Calendar.getInstance();    
	    cal.setTime(smdate);    
	    cal.set(Calendar.HOUR_OF_DAY, 0);
	    cal.set(Calendar.MINUTE, 0);
	    cal.set(Calendar.SECOND, 0);
	    cal.set(Calendar.MILLISECOND, 0);
	    Calendar cal2 = Calendar.getInstance();    
	    cal2.setTime(bdate);    
	    cal2.set(Calendar.HOUR_OF_DAY, 0);
	    cal2.set(Calendar.MINUTE, 0);
	    cal2.set(Calendar.SECOND, 0);
	    cal2.set(Calendar.MILLISECOND, 0);
	    // The gap is divided by 86,400,000 ms. For 10 p.m. on one day and 1 a.m. three days later,
	    // the midnights are 3 days apart, giving 3. An earlier bdate gives a negative count.
	    long between_days=(cal2.getTime().getTime()-cal.getTime().getTime())/(1000L*3600*24);
	    return (int) between_days;           
	}
	
	
	/**
	 * Writes only while payapp is false. Once it is set, later calls change nothing, so a stored
	 * qixiandate is never overwritten here. A null enddate sets the flag without a date.
	 */
	public void saveExpireDate(String  enddate)
	{
		SharedPreferences sharedata = getSharedPreferences("myflag", 0);
		boolean  ispay=sharedata.getBoolean("payapp", false);
		
		if (!ispay) {
			SharedPreferences.Editor sharedataeditor = sharedata.edit();
			sharedataeditor.putBoolean("payapp", true);
			if(enddate!=null)
			{
				sharedataeditor.putString("qixiandate", enddate);//到期日期
			}
			
			sharedataeditor.commit();
		}
	}
	
	// 统计
		@Override
		public void onPause() {
			super.onPause();
			// The analytics pause and resume calls are paired with the lifecycle so session time
			// is counted per screen.
			MobclickAgent.onPause(Page_FCode.this);
		}

		@Override
		public void onResume() {
			super.onResume();
			MobclickAgent.onResume(Page_FCode.this);
		}
		
		// 返回键监听
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {

			// Every path returns false, and super.onKeyDown is never called, so keys other than
			// back get no default handling.
			switch (keyCode) {

			case KeyEvent.KEYCODE_BACK:
				// Only the first back event acts; held-key repeats just return false.
				if (event.getRepeatCount() == 0) {
					Page_FCode.this.finish();
					Page_FCode.this.onDestroy();
					Page_FCode.this.overridePendingTransition(R.anim.popup_enter_left,
		                    R.anim.popup_exit_right);
				} else {
					return false;
				}
				break;
			}
			return false;
		}
}
