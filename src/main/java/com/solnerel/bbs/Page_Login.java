/*
 * Shows the forum login screen. The login button does nothing until the user ticks the agreement
 * box. Once ticked, it reads the account and password fields. An AsyncTask then posts them with
 * device identifiers through ApiClient.login on a background thread while a spinner shows. On a
 * successful JSON reply, the user's fields are copied into the shared AppConfig statics and saved
 * to the "mylogin" preferences, and the screen closes. The other buttons open web pages for the
 * privacy policy, user agreement and password change, or switch to registration.
 */
package com.solnerel.bbs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.solnerel.kaoshi.kjcj.Page_WebDis;
import com.solnerel.kaoshi.kjcj.R;
import com.umeng.analytics.MobclickAgent;

import app.util.Encryptor;
import app.util.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import ui.AppConfig;

import okhttp3.FormBody;

public class Page_Login extends Activity {

	/**
	 * usernameInput and passwordInput stay null until the login button is first pressed; it looks
	 * them up, and the background task then reads them through the getters.
	 */
	public EditText usernameInput, passwordInput;
	public Button userPrivacyButton, userAgreementButton;
	public ImageButton agreeCheckButton;
	/**
	 * Tick-box state, false on every new instance, so the user must tick again each time this
	 * screen is created before logging in.
	 */
	public boolean agreed;

	public Page_Login() {
		agreed = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.page_bbslogin);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// android 8.0版本需要特殊处理，与版本有关
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getRealMetrics(dm);
			// Ratio of real screen height to width: a 1080x2160 screen gives 2.0 and recolours the
			// status bar, while 1080x1920 gives about 1.78 and leaves it alone; below 0.55 catches
			// the same tall shape turned landscape.
			double v = (float) dm.heightPixels / dm.widthPixels;
			if (v > 1.8 || v < 0.55)
				AppConfig.setStatusBarColor(this, R.color.topbanner);
		}

		userPrivacyButton = (Button) this.findViewById(R.id.btnYinsi);
		agreeCheckButton = (ImageButton) this.findViewById(R.id.btnChecked);
		userAgreementButton = (Button) this.findViewById(R.id.btnusers);
		agreeCheckButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each tap flips both the icon and the flag, keeping the image and agreed in step.
				if (isAgreed()) {
					getAgreeCheckButton().setImageResource(R.drawable.ico_checkno);
					setAgreed(false);
				} else {
					getAgreeCheckButton().setImageResource(R.drawable.ico_checked);
					setAgreed(true);
				}
			}
		});
		userPrivacyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent registerIntent = new Intent();
				Bundle bundle = new Bundle();
				registerIntent.setClass(Page_Login.this, Page_WebDis.class);
				bundle.putString("url", AppConfig.privacyUrl);
				bundle.putString("name", "隐私政策");
				registerIntent.putExtras(bundle);
				Page_Login.this.startActivity(registerIntent);

			}
		});
		userAgreementButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent registerIntent = new Intent();
				Bundle bundle = new Bundle();
				registerIntent.setClass(Page_Login.this, Page_WebDis.class);
				bundle.putString("url", AppConfig.agreementUrl);
				bundle.putString("name", "用户协议");
				registerIntent.putExtras(bundle);
				Page_Login.this.startActivity(registerIntent);

			}
		});
		Button loginButton = (Button) this.findViewById(R.id.login);
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Without agreement the handler stops here, before any field lookup or network
				// request.
				if (isAgreed()) {

				} else {
					Toast.makeText(Page_Login.this, "请勾选同意用户协议和隐私政策后，再进行登录!",
							Toast.LENGTH_LONG).show();
					return;
				}
				setUsernameInput((EditText) findViewById(R.id.username));
				setPasswordInput((EditText) findViewById(R.id.password));

				new AsyncTask<Void, Void, String>() {
					public ProgressDialog dialog;
					public String username;
					public String password;

					@Override
					public String doInBackground(Void... params) {
						username = getUsernameInput().getText().toString();
						password = getPasswordInput().getText().toString();
						// Only the password and the Android ID pass through Encryptor; the account
						// and the value from AppConfig.getDeviceSn are sent as they are.
						Encryptor en = new Encryptor();
						String imei = AppConfig.getDeviceSn(Page_Login.this);

						String aid = Settings.System.getString(getContentResolver(),
								Settings.Secure.ANDROID_ID);
						aid = en.encrypt(aid);
						FormBody.Builder formBody = new FormBody.Builder();// 创建表单请求体
						formBody.add("account", username);
						formBody.add("password", en.encrypt(password));
						formBody.add("imei", imei);
						formBody.add("appid", AppConfig.appId);
						formBody.add("Aid", aid);
						FormBody body = formBody.build();
						String result = null;
						try {
							// Any exception from the call leaves result null, which onPostExecute
							// reports as a missing network connection, the same as a null reply.
							result = ApiClient.login("Login2020", body, Page_Login.this);
						} catch (Exception e) {
						}
						return result;
					}

					@Override
					public void onPreExecute() {
						super.onPreExecute();
						dialog = new ProgressDialog(Page_Login.this);
						// Back can dismiss the spinner while the request keeps running;
						// onPostExecute cancels it again either way.
						dialog.setCancelable(true);
						dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						dialog.setTitle("登录中，请稍后...");
						dialog.show();
					}

					@Override
					public void onPostExecute(String result) {
						dialog.cancel();

						if (result == null) {
							Toast.makeText(Page_Login.this, "登陆失败！未找到网络链接", Toast.LENGTH_SHORT)
									.show();
							return;
						}

						// The editor is opened before parsing, so the single commit at the end
						// covers every outcome: a failure reply puts nothing, while a
						// JSONException after some puts still commits those entries.
						SharedPreferences sp = Page_Login.this.getSharedPreferences("mylogin",
								Activity.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();

						try {

							JSONObject json3 = new JSONObject(result);
							String message = json3.getString("Result");
							// The reply must hold "Result" and "IsSuccess"; on success Ugrade,
							// phone, UserId, Sex, shiming and username are also required, and a
							// missing one throws JSONException, which is swallowed so the screen
							// stays open without a further message.
							if (json3.getBoolean("IsSuccess")) {
								Toast.makeText(Page_Login.this, message, Toast.LENGTH_SHORT).show();
								AppConfig.loggedIn = true;
								AppConfig.grade = json3.getInt("Ugrade");
								AppConfig.phone = json3.getString("phone");
								// The typed password goes into AppConfig.password, while any
								// "password" entry in the preferences is removed rather than
								// updated.
								AppConfig.password = password;
								AppConfig.userId = json3.getInt("UserId");
								AppConfig.sex = json3.getInt("Sex");
								AppConfig.realNameState = json3.getInt("shiming");
								editor.putBoolean("login", AppConfig.loggedIn);
								editor.putInt("grade", AppConfig.grade);
								editor.putString("phone", AppConfig.phone);
								// Stores whatever AppConfig.cookie holds at this point; nothing in
								// this class assigns it.
								editor.putString("cookie", AppConfig.cookie);
								editor.remove("password");
								editor.putInt("userid", AppConfig.userId);
								editor.putInt("sex", AppConfig.sex);
								editor.putInt("shiming", AppConfig.realNameState);

								AppConfig.userName = json3.getString("username");
								editor.putString("username", AppConfig.userName);
								// finish only schedules the close, so execution continues to the
								// commit below.
								finish();
							} else {
								Toast.makeText(Page_Login.this, message, Toast.LENGTH_SHORT).show();
							}

						} catch (JSONException e) {
						}
						editor.commit();
					}

				}.execute();
			}
		});
		ImageButton backButton = (ImageButton) this.findViewById(R.id.ImageButton_back);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				finish();

			}
		});
		Button regButton = (Button) this.findViewById(R.id.register);

		regButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				Intent registerIntent = new Intent();

				registerIntent.setClass(Page_Login.this, Page_Register.class);

				Page_Login.this.startActivity(registerIntent);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				// The login screen closes when registration opens, so going back from registration
				// does not return here.
				finish();
			}
		});
		Button btnModifypassword = (Button) this.findViewById(R.id.findpassword);

		btnModifypassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				Intent registerIntent = new Intent();
				Bundle bundle = new Bundle();
				registerIntent.setClass(Page_Login.this, Page_WebDis.class);

				// Password change is handled by a web page under AppConfig.baseUrl, shown in
				// Page_WebDis.
				bundle.putString("url", AppConfig.baseUrl + "BBSManage/initpassword");
				bundle.putString("name", "修改密码");
				registerIntent.putExtras(bundle);
				Page_Login.this.startActivity(registerIntent);

			}
		});

	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the calls in onResume, so each visible period of the screen is bracketed by
		// start and end events.
		MobclickAgent.onPageEnd("Page_Login");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		MobclickAgent.onPageStart("Page_Login");
		MobclickAgent.onResume(this);

	}

	private boolean isAgreed() {
		return this.agreed;
	}

	private void setAgreed(boolean agre) {
		this.agreed = agre;
	}

	private ImageButton getAgreeCheckButton() {
		return this.agreeCheckButton;
	}

	private EditText getUsernameInput() {
		return this.usernameInput;
	}

	private void setUsernameInput(EditText usernameInput) {
		this.usernameInput = usernameInput;
	}

	private EditText getPasswordInput() {
		return this.passwordInput;
	}

	private void setPasswordInput(EditText passwordInput) {
		this.passwordInput = passwordInput;
	}

}
