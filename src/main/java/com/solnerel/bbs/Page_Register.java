/*
 * Runs the registration screen. It collects a username, a password entered twice, a phone number,
 * sex and agreement to the terms, asks the server to text a six-digit code, and then posts the
 * registration form. The code is made locally in captchaCode and sent, encrypted together with the
 * phone number, a timestamp and the username, to the SendSMS endpoint; the register button later
 * checks the typed code against captchaCode before posting. Both requests run in AsyncTasks whose
 * onPostExecute shows the server's Result text. A successful registration copies the returned
 * profile into AppConfig statics and the "mylogin" preferences, then closes the activity.
 */
package com.solnerel.bbs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.kaoshi.kjcj.Page_WebDis;
import com.solnerel.kaoshi.kjcj.R;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.Encryptor;

import org.json.JSONException;
import org.json.JSONObject;

import ui.AppConfig;

import app.payment.IdEncoder;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Page_Register extends Activity
{
	/**
	 * Read only by the JSON error log in the register task.
	 */
	public final String   logTag=Page_Register.class.getSimpleName();
	public EditText     passwordEdit, confirmPasswordEdit;
	public Button       registerButton ;
	public ImageButton  sexButton;
	public EditText     userNameEdit,phoneEdit,captchaEdit;
	public Button       getCodeButton,privacyButton,agreementButton;
	public CodeCountDownTimer codeTimer;
	/**
	 * Built once per instance from AppConfig.baseUrl when the activity object is constructed.
	 */
	public String       registerUrl=AppConfig.baseUrl+"api/UserRegister2";
	/**
	 * grade is sent unchanged as the "grade" form field. The captchaCode placeholder is replaced
	 * in onCreate before any listener can read it.
	 */
	public String       grade="301",captchaCode="xxxxxx";
	public ImageButton  agreeCheckButton;
	/**
	 * Flipped by agreeCheckButton; validateInput rejects every submission while this is false.
	 */
	public boolean      agreed=false;
	/**
	 * Sent as the "sex" form field and flipped between 1 and 0 by sexButton.
	 */
	public int          sex=1; //性别 1是男 0是女

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_bbsregister);
		//修改状态栏颜色
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getRealMetrics(dm);
			int width = dm.widthPixels;
			int height = dm.heightPixels;
			// Height over width of the real display. For example, 2340x1080 gives 2.17, which is
			// above 1.8, so the bar is tinted; 1920x1080 gives 1.78, so it is not; landscape
			// 1080/2340 gives 0.46, below 0.55, so it is tinted.
			double divide=(float)height/width;
			if(divide>1.8||divide<0.55){
				AppConfig.setStatusBarColor(this, R.color.topbanner);
			}
		}	
		// 初始化控件
		passwordEdit = (EditText) findViewById(R.id.password1);
		confirmPasswordEdit = (EditText) findViewById(R.id.password2);
		registerButton = (Button) findViewById(R.id.btnregister);
		sexButton=(ImageButton) findViewById(R.id.btn_sex);
		userNameEdit=(EditText) findViewById(R.id.uname);
		phoneEdit=(EditText) findViewById(R.id.phonenumber);
		captchaEdit=(EditText) findViewById(R.id.yanzhengcode);
		privacyButton=(Button) findViewById(R.id.btnYinsi);
		agreeCheckButton=(ImageButton) findViewById(R.id.btnChecked);
		agreementButton=(Button) findViewById(R.id.btnusers);
		// 最长时间两分，倒计数为秒
		codeTimer =new CodeCountDownTimer(120000,1000);
		getCodeButton =(Button) findViewById(R.id.btn_getcode);
		//生成验证码
		captchaCode=generateCode();
		// Must run after every findViewById above, because the listeners dereference these fields
		// when clicked.
		bindListeners();
		//退出按钮
		ImageButton imgbtnBack=(ImageButton) findViewById(R.id.ImageButton_back);
		imgbtnBack.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				// 返回， 关闭Activity

				Page_Register.this.overridePendingTransition(
						android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
				Page_Register.this.finish();
			}});
			//显示隐私对话框
			Handler handler = new Handler();     
			// The isFinishing check stops the popup from being shown on an activity that was
			// closed during the one-second delay.
			Runnable runnable =new Runnable(){
				@Override
				public void run() {
					if(!isFinishing())
						showPrivacyPopup(Page_Register.this,Page_Register.this.findViewById(R.id.topbanner));
				} 

			};
			//延时1秒显示
			handler.postDelayed(runnable,1000);

	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Page_Register");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("Page_Register");
		MobclickAgent.onResume(this); 
	}	

	//隐私对话框
	public void showPrivacyPopup(Context context,View anchor){
		View view =((LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.popup_tint, null,false);
		// Full-screen and focusable, so it takes all input until dismissed.
		final PopupWindow popupWindow=new PopupWindow(view,
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, true);
		popupWindow.setAnimationStyle(R.style.PopupAnimation_alpha);
		popupWindow.showAtLocation(anchor,Gravity.CENTER, 0, 0);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// Any touch reaching the popup's root view dismisses it. Returning false leaves the event
		// unconsumed.
		view.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				popupWindow.dismiss();
				return false;
			}   });
		TextView txtHello=(TextView) view.findViewById(R.id.tint);
		//设置textview为html文本
		txtHello.setText(Html.fromHtml("根据国家法律法规要求，使用本应用程序的笔记留言等服务需进行身份信息验证，需进行手机短信验证后进行注册。请仔细阅读《隐私政策》以便了解我们收集、使用、共享、存储信息的情况，以及对信息的保护措施。"));
		
		Button btnOK=(Button) view.findViewById(R.id.btnOk);
		btnOK.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}});
		Button btnAllOk=(Button) view.findViewById(R.id.btnAllOk);
		// With this button hidden, the popup closes through btnOk or a touch.
		btnAllOk.setVisibility(View.GONE);

	}
	
	/**
	 * 输入信息完整性和合法性验证
	 */
	private boolean validateInput()
	{
		// Checks run in a fixed order and stop at the first failure, so the user sees one toast at
		// a time: agreement, password present and matching, name present, name byte length,
		// password length, phone format, password characters.
		if(!agreed){
			Toast.makeText(this, "请勾选同意用户协议和隐私政策后，再进行用户注册!", Toast.LENGTH_LONG).show();
			return false;
		}
		if(passwordEdit.getText().length()==0){
			Toast.makeText(this, "请输入密码!", Toast.LENGTH_LONG).show();
			return false;
	     }
		else if (!passwordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString()))
		{
			Toast.makeText(this, "两次输入密码不一致!", Toast.LENGTH_LONG).show();
			return false;
		}
		if(userNameEdit.getText().length()==0){
			Toast.makeText(this, "请输入用户名!", Toast.LENGTH_LONG).show();
			return false;
		}
		// Length is counted by getByteLength, so "张三" counts as 4 and passes, while the single
		// letter "a" counts as 1 and fails.
		if(getByteLength(userNameEdit.getText().toString())<2||
				getByteLength(userNameEdit.getText().toString())>20) {
			Toast.makeText(this, "用户名长度不合法!", Toast.LENGTH_LONG).show();
			return false;
		}
		// Counted in chars, so 6 to 16 characters of any kind; the character set is checked below.
		if((passwordEdit.getText().length()<6)||(passwordEdit.getText().length()>16)){
			Toast.makeText(this, "密码长度要求6-16位!", Toast.LENGTH_LONG).show();
			return false;
		}
		if(!isValidPhone(phoneEdit.getText().toString())){
			Toast.makeText(this, "手机号格式不正确!", Toast.LENGTH_LONG).show();
			return false;
		}
		// Despite the name pattern_phone, this is applied to the password. "abc123" passes;
		// "abc_12" fails because of the underscore.
		Pattern pattern_phone=Pattern.compile("[0-9a-zA-Z]+"); //密码必须是字母或数字的组合
		Matcher matcher_phone=pattern_phone.matcher(passwordEdit.getText().toString());
		if (!matcher_phone.matches())
		{
			Toast.makeText(this, "密码必须是字母或数字的组合！", Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}

	private void bindListeners()
	{
		//设置性别
		sexButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Two-state toggle; the image and the value change together, so the icon reflects
				// what will be sent.
				if(sex==0){
					sexButton.setImageResource(R.drawable.checkbox_male);
					sex=1;
				}
				else{
					sexButton.setImageResource(R.drawable.checkbox_female);
					sex=0;
				}
			}});
		//用户协议同意情况
		agreeCheckButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(agreed){
					agreeCheckButton.setImageResource(R.drawable.ico_checkno);
					agreed=false;
				}
				else{
					agreeCheckButton.setImageResource(R.drawable.ico_checked);
					agreed=true;
				}
			}});
		//浏览隐私协议
		privacyButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Opens Page_WebDis with the page URL and title passed as the "url" and "name"
				// extras; the agreement button below does the same with agreementUrl.
				Intent intentOne=new Intent();
				Bundle bu=new Bundle();
				intentOne.setClass(Page_Register.this,Page_WebDis.class);
				bu.putString("url", AppConfig.privacyUrl);
				bu.putString("name", "隐私协议");
				intentOne.putExtras(bu);
				startActivity(intentOne); 
			}
		});	
		//浏览用户协议
		agreementButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intentOne=new Intent();
				Bundle bu=new Bundle();
				intentOne.setClass(Page_Register.this,Page_WebDis.class);
				bu.putString("url", AppConfig.agreementUrl);
				bu.putString("name", "用户协议");
				intentOne.putExtras(bu);
				startActivity(intentOne); 
			}
		});	
		//获取验证码
		getCodeButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Sending a code needs the whole form to be valid, including agreement and
				// password, not just the phone number.
				if(!validateInput())
					return;
				// A new code on every request, so a code from an earlier SMS no longer matches.
				// The timer is started right after the task is queued, before the server answers.
				captchaCode=generateCode();
				//请求服务器发送短信验证码
				new AsyncTask<Void, Void, String>() {
					@Override
					public String  doInBackground(Void... param) 
					{        			
						String phoneString=phoneEdit.getText().toString();
						IdEncoder idEncoder= new IdEncoder();
						Long timeMillis=System.currentTimeMillis();
						String userName=userNameEdit.getText().toString();
						// Plain payload in the form phone|code|millis|username, encrypted by
						// IdEncoder before sending.
						String deString=phoneString+"|"+captchaCode+"|"+timeMillis+"|"+userName;

						String ftpTransMessage=idEncoder.encrypt(deString);
						try {
							String urlstring= AppConfig.baseUrl+"api/SendSMS";
							URL url = new URL(urlstring);
							HttpURLConnection conn = (HttpURLConnection) url.openConnection();
							conn.setDoInput(true);  
							conn.setDoOutput(true);  
							conn.setUseCaches(false);  
							conn.setRequestMethod("POST");  
							conn.setRequestProperty("Connection", "Keep-Alive");  
							conn.setRequestProperty("Charset", "UTF-8");  
							// The same millisecond timestamp goes both in this header and inside
							// the encrypted payload.
							conn.setRequestProperty("TimeMillis",timeMillis+"");  
							String end = "\r\n";  
							String twoHyphens = "--";  
							// The boundary must match the one in the Content-Type header and in
							// the closing line written later.
							String boundary = "*****";  
							conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);  
							DataOutputStream ds =new DataOutputStream(conn.getOutputStream());  
							ds.writeBytes(twoHyphens + boundary + end);  	 

							ds.writeBytes("Content-Disposition: form-data; "  
									+ "name=\"content\";"  
									+ "Content-Type:application/octet-stream" + end  
									+ end);  
							// The encrypted text is URL-encoded as UTF-8 and sent as the single
							// part named "content".
							ds.writeBytes(URLEncoder.encode(ftpTransMessage,"utf-8") + end);  
							ds.flush();  
							ds.writeBytes(twoHyphens + boundary + twoHyphens + end);  	         
							ds.flush();    
							// Reading the input stream sends the request and waits for the reply.
							// Lines are joined without separators, which is enough for one JSON
							// object.
							InputStream is = conn.getInputStream();
							StringBuffer b =new StringBuffer();    
							BufferedReader objReader = new BufferedReader(new InputStreamReader(is));  
							String s = null;
							while ((s = objReader.readLine()) != null) {
								b.append(s);
							}	
							ds.close();
							return b.toString();
						}
						catch (Exception e) {
							// Every failure, whether network or HTTP error status, becomes null,
							// which onPostExecute reports as no response.
							return null;
						}  

					}

					@Override
					public void onPostExecute(String res) {
						// On null, or when IsSuccess is false below, the timer is cancelled and
						// onFinish is called directly so the button is re-enabled at once instead
						// of after 120 s.
						if(res==null){
							Toast.makeText(Page_Register.this, "网络端无响应！", Toast.LENGTH_SHORT).show();
							codeTimer.cancel();
							codeTimer.onFinish();
							return;
						}
						//json处理
						try {
							JSONObject jsonObject = null;
							jsonObject = new JSONObject(res);
							// Expects a JSON object with IsSuccess and Result. A JSONException is
							// caught and ignored, so the countdown keeps running in that case.
							if (jsonObject.getBoolean("IsSuccess"))
							{ //发送成功
								String resultString=jsonObject.getString("Result");
								Toast.makeText(Page_Register.this, resultString, Toast.LENGTH_SHORT).show();
							}
							else
							{
								String resultString=jsonObject.getString("Result");
								Toast.makeText(Page_Register.this, resultString, Toast.LENGTH_SHORT).show();
								//发送失败时停止计时器
								codeTimer.cancel();
								codeTimer.onFinish();
							}				
						} catch (JSONException e) {

						}
					}        	
				}.execute(); 

				//启动计时器
				codeTimer.start();
			}});
		//注册按钮
		registerButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(!validateInput())
					return;
				// Exact string comparison with the locally generated code, so a typed code with a
				// leading space is rejected.
				if(!captchaCode.equals(captchaEdit.getText().toString()))
				{
					Toast.makeText(Page_Register.this, "验证码不正确!", Toast.LENGTH_LONG).show();
					return;
				}
				new AsyncTask<Void, Void, String>()
				{
					// Created on the UI thread in onPreExecute before doInBackground runs, and
					// cancelled in onPostExecute.
					public ProgressDialog progressDialog;
					// Kept as task fields so onPostExecute can store the plain password in
					// AppConfig.password.
					public String username, password,phonenumber;
					@Override
					public String doInBackground(Void... params)
					{
						username = userNameEdit
								.getText().toString();
						password = passwordEdit.getText()
								.toString();
						phonenumber = phoneEdit.getText().toString();

						Encryptor lEncrypt = new Encryptor();  

						String android_id = Settings.System.getString(getContentResolver(),
								Settings.Secure.ANDROID_ID);

						String imei =AppConfig.getDeviceSn(Page_Register.this);

						try
						{
							FormBody.Builder builder = new FormBody.Builder();
							// Only the password goes through Encryptor; every other field is sent
							// as plain form data.
							builder.add("password", lEncrypt.encrypt(password));
							builder.add("grade", grade);
							builder.add("Uname", username);
							builder.add("phone", phonenumber);
							builder.add("sex", sex+""); 
							builder.add("phoneid", imei);
							builder.add("Aid", android_id);
							// The typed code is also sent to the server as "code".
							builder.add("code", captchaEdit.getText().toString());
							FormBody formBody= builder.build(); 

							Request request = new  Request.Builder().url(registerUrl).post(formBody).build();
							OkHttpClient httpClient= new OkHttpClient();
							Response response = httpClient.newCall(request).execute();
							String result =response.body().string();		
							Headers headersObject = response.headers();
							// Only the first Set-Cookie header is kept, trimmed to its name=value
							// part: "sid=abc; Path=/" becomes "sid=abc", and a value without ";"
							// is kept whole.
							List<String> cookies=headersObject.values("Set-Cookie");
							if(cookies.size()>0){
								String cookie = cookies.get(0);
								AppConfig.cookie = cookie.indexOf(";") < 0 ? cookie : cookie.substring(0,cookie.indexOf(";"));
							}
							return result;
						}catch(IOException e){
							return null;
						}
					}

					@Override
					public void onPreExecute()
					{
						super.onPreExecute();
						progressDialog = new ProgressDialog(Page_Register.this);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setTitle("正在注册...");
						progressDialog.show();
					}

					@Override
					public void onPostExecute(String res)
					{
						// The dialog is closed before the result is checked, so it goes away on
						// every outcome that reaches this point.
						progressDialog.cancel();
						if(res==null){
							Toast.makeText(Page_Register.this, "注册失败！请检查网络重新注册！", Toast.LENGTH_SHORT).show();
							return;
						}
						try
						{
							JSONObject jsonObject = null;
							jsonObject = new JSONObject(res);
							String resultString=jsonObject.getString("Result");
							if (jsonObject.getBoolean("IsSuccess"))
							{ //注册成功且登录
								Toast.makeText(Page_Register.this, resultString, Toast.LENGTH_SHORT).show();

								//登录成功设置有关参数
								AppConfig.loggedIn=true;			
								// Reads Ugrade, phone, username, UserId, Sex and shiming; if a key
								// is absent, getInt or getString throws and the catch below only
								// logs it, so the activity stays open.
								AppConfig.grade=jsonObject.getInt("Ugrade");
								AppConfig.phone=jsonObject.getString("phone");
								// The password is held in memory only. Its preferences entry is
								// removed below rather than written.
								AppConfig.password=password;
								AppConfig.userName=jsonObject.getString("username");
								AppConfig.userId= jsonObject.getInt("UserId");

								AppConfig.sex = jsonObject.getInt("Sex");
								AppConfig.realNameState = jsonObject.getInt("shiming");

								// 保存登录信息
								SharedPreferences sp = Page_Register.this.getSharedPreferences(
										"mylogin", MODE_PRIVATE);
								SharedPreferences.Editor editor = sp.edit();
								editor.putBoolean("login", AppConfig.loggedIn);
								editor.putInt("grade", AppConfig.grade);
								editor.putString("phone", AppConfig.phone);
								editor.putString("cookie", AppConfig.cookie);
								editor.remove("password");
								editor.putInt("sex", AppConfig.sex);			
								editor.putInt("shiming", AppConfig.realNameState);

								editor.putString("username", AppConfig.userName);
								editor.putInt("userid", AppConfig.userId);
								// commit writes the preferences synchronously, so they are saved
								// before finish closes the screen.
								editor.commit();
								Page_Register.this.finish();
							}
							else
							{//注册失败原因
								Toast.makeText(Page_Register.this,
										resultString, Toast.LENGTH_SHORT).show();
							}

						}
						catch (JSONException e)
						{
							Log.e(logTag, e.toString());
						}
					}

				}.execute();

			}});
	}
	/**
	 * 验证手机格式
	 */
	public boolean isValidPhone(String phone)
	{
		// Exactly 11 digits starting 13 to 19. For example, "13912345678" passes, "12912345678"
		// fails, and a 10-digit number fails.
		Pattern  p = Pattern.compile("^(13|15|16|18|19|14|17)\\d{9}$");  
		Matcher  m = p.matcher(phone);  
		if(m.matches())
			return true;
		else
			return false;
	}

	/**
	 * 字符编码小于128时为单字节字符
	 */
	public static boolean isSingleByte(char c){
		// Integer division by 128 is 0 only for chars below 128: 'A' (65) gives 0 and returns
		// true, while any CJK char gives a non-zero result and returns false.
		if(c/(1<<7)==0)
			return true;
		return false;
	}
	/**
	 * 取字符串的真实字节长度,1汉字=2字节
	 */
	public static int getByteLength(String s) {
		// Each char adds 1 and each non-ASCII char adds 1 more, so "ab张" gives 4; null gives 0. A
		// surrogate pair counts as two chars, so 4 in total.
		int RealLength = 0;
		if (s == null)
			return 0;
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++) {
			RealLength += 1;
			if (!isSingleByte(c[i]))
				RealLength += 1;
		}
		return RealLength;
	}
	//生成6位验证码
	public String generateCode(){
		// Each of the six digits is drawn separately, so leading zeros are kept, as in "042917"; a
		// new SecureRandom is created for every digit.
		String digits="0123456789";
		StringBuilder uid=new StringBuilder(6);
		for(int i=0;i<6;i++){
			uid.append(digits.charAt(new SecureRandom().nextInt(digits.length())));
		}
		return uid.toString();
	}
/**
	 * 该类为倒计时对象，负责计时及UI跟新，实现抽象类CountDownTimer
	 * 重写onTick和onfinish方法
	 */
	public class CodeCountDownTimer extends CountDownTimer{
		/**
		 * 
		 * @param millisInFuture 就是你的定时总长的时间  
		 * @param countDownInterval 就是每次减掉的时间
		 */
		public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onFinish() {
			// Also called directly by the SMS task on failure, so it must only restore the button
			// state.
			getCodeButton.setText("获取验证码");
			getCodeButton.setClickable(true);
		}
		/**
		 *每次计时都会执行的方法
		 */
		@Override
		public void onTick(long millisUntilFinished) {
			getCodeButton.setClickable(false);
			// Remaining seconds are truncated: 119500 ms shows as "(119)". Every tick disables the
			// button again, so it stays locked until onFinish runs.
			getCodeButton.setText("(" + millisUntilFinished / 1000 + ") 秒后重发");
		}
	}	
}
