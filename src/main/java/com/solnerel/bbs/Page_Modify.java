/*
 * Lets a logged-in user change the user name, the gender and, optionally, the password. The fields
 * are prefilled from AppConfig, and the gender button toggles a local sex value between 0 and 1.
 * Save first runs validateForm. An AsyncTask then posts the form with OkHttp to modifyUrl and
 * keeps the first Set-Cookie name=value pair in AppConfig.cookie. On a successful JSON reply, it
 * updates AppConfig and the "mylogin" preferences before closing. An empty new password keeps the
 * current one: the form carries the text "null" and AppConfig.password ends up unchanged.
 */
package com.solnerel.bbs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.solnerel.kaoshi.kjcj.R;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.Encryptor;

import org.json.JSONException;
import org.json.JSONObject;

import ui.AppConfig;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

public class Page_Modify extends Activity {
	public final String logTag = Page_Modify.class.getSimpleName();

	public EditText usernameInput, newPasswordInput, confirmPasswordInput;
	public Button saveButton;
	public ImageButton sexButton;
	/**
	 * Built when the activity object is created, so a later change to AppConfig.baseUrl does not
	 * affect a screen that already exists.
	 */
	public String modifyUrl = AppConfig.baseUrl + "api/UserModify";
	public String statusCode = "301";

	/**
	 * Copied from AppConfig.sex at construction; the toggle edits only this copy, and
	 * AppConfig.sex changes only from the server reply.
	 */
	public int sex = AppConfig.sex;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_bbsmodify);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// android 8.0版本需要特殊处理，与版本有关
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getRealMetrics(dm);
			double v = (float) dm.heightPixels / dm.widthPixels;
			if (v > 1.8 || v < 0.55)
				AppConfig.setStatusBarColor(this, R.color.topbanner);
		}

		newPasswordInput = (EditText) this.findViewById(R.id.password1);
		confirmPasswordInput = (EditText) this.findViewById(R.id.password2);

		saveButton = (Button) this.findViewById(R.id.btnregister);

		sexButton = (ImageButton) this.findViewById(R.id.btn_sex);
		usernameInput = (EditText) this.findViewById(R.id.uname);

		usernameInput.setText(AppConfig.userName);
		// 0 shows the female icon and any other value the male one, the same convention the toggle
		// uses.
		if (AppConfig.sex == 0) {
			sexButton.setImageResource(R.drawable.checkbox_female);
		} else {
			sexButton.setImageResource(R.drawable.checkbox_male);
		}
		setupListeners();
		ImageButton backButton = (ImageButton) this.findViewById(R.id.ImageButton_back);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				finish();
			}
		});

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Page_Modify");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		MobclickAgent.onPageStart("Page_Modify");
		MobclickAgent.onResume(this);

	}

	private boolean validateForm() {

		// Password checks run only when a new password was typed, since empty means keep the
		// current one; the mismatch check comes first, so it is reported even when the length is
		// also wrong.
		if (newPasswordInput.getText().length() != 0
				&& !newPasswordInput.getText().toString()
						.equals(confirmPasswordInput.getText().toString())) {

			Toast.makeText(this, "两次输入密码不一致!", Toast.LENGTH_LONG).show();
			return false;
		}
		if (usernameInput.getText().length() == 0) {
			Toast.makeText(this, "请输入用户名!", Toast.LENGTH_LONG).show();
			return false;
		} else if (getDisplayLength(usernameInput.getText().toString()) < 2
				|| getDisplayLength(usernameInput.getText().toString()) > 20) {
			Toast.makeText(this, "用户名长度不合法!", Toast.LENGTH_LONG).show();
			return false;
		}

		if (newPasswordInput.getText().length() != 0
				&& (newPasswordInput.getText().length() < 6 || newPasswordInput
						.getText().length() > 16)) {

			Toast.makeText(this, "密码长度要求6-16位!", Toast.LENGTH_LONG).show();
			return false;
		}
		// matches() needs the whole text to be ASCII letters or digits, so "abc123" passes and
		// "abc_123" fails; empty text would also fail, hence the length guard below.
		Pattern pattern = Pattern.compile("[0-9a-zA-Z]+");
		Matcher matcher = pattern.matcher(newPasswordInput.getText().toString());
		if (newPasswordInput.getText().length() != 0 && !matcher.matches()) {
			Toast.makeText(this, "密码必须是字母或数字的组合！",
			Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	/**
	 * Sums 1 per char plus 1 more for each non-ASCII char, so "a中" gives 1 + 2 = 3; it counts
	 * UTF-16 units, so a character stored as a surrogate pair counts 4, and null gives 0.
	 */
	public static int getDisplayLength(String str) {
		// 特殊处理一下以免空指针
		if (str == null) {
			return 0;
		}
		char[] chars = str.toCharArray();
		// 每个汉字占2个字节
		int displayLength = 0;
		for (int i = 0; i < chars.length; i++) {
			displayLength++;
			// 非Ascii占两个字节
			if (!isAscii(chars[i])) {
				displayLength++;
			}
		}
		return displayLength;
	}

	public static boolean isAscii(char c) {
		// char is unsigned, so integer division by 128 is 0 exactly for 0 to 127: 'z' (122) gives
		// 0 and 'é' (233) gives 1.
		return c / 128 == 0;
	}

	private void setupListeners() {

		sexButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Any value other than 0 is treated as male and switched to female, so after the
				// first tap sex is always 0 or 1.
				if (sex == 0) {
					getSexButton().setImageResource(R.drawable.checkbox_male);
					sex = 1;
				} else {
					getSexButton().setImageResource(R.drawable.checkbox_female);
					sex = 0;
				}
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (!validateForm()) {

					return;
				}

				new AsyncTask<Void, Void, String>() {
					public ProgressDialog dialog;
					public String username;
					public String password;

					@Override
					public String doInBackground(Void... params) {
						username = getUsernameInput().getText().toString();

						// With no new password, the password read back from AppConfig is later
						// stored into AppConfig.password again on success, leaving it unchanged.
						if (getNewPasswordInput().getText().length() == 0) {
							password = AppConfig.password;
						} else {
							password = getNewPasswordInput().getText().toString();
						}
						Encryptor en = new Encryptor();

						String aid = Settings.System.getString(getContentResolver(),
								Settings.Secure.ANDROID_ID);

						String imei = AppConfig.getDeviceSn(Page_Modify.this);
						String response = null;

						try {

							FormBody.Builder formBody = new FormBody.Builder();
							formBody.add("userid", "" + AppConfig.userId);

							if (getNewPasswordInput().getText().length() == 0) {
								// The server receives the literal text "null" in place of a
								// password when none was typed.
								formBody.add("password", "null");
							} else {
								formBody.add("password", en.encrypt(password));
							}

							formBody.add("Uname", username);
							formBody.add("sex", sex + "");
							FormBody body = formBody.build();

							OkHttpClient httpClient = new OkHttpClient();// httpClient请求客户端

							Request request = new Request.Builder()
									.url(getModifyUrl()).post(body).build();// 构造一个请求对象
							// This call blocks the background thread; an IOException leaves
							// response null, which onPostExecute reports as a failed submission.
							Response httpResponse = httpClient.newCall(request).execute();
							// 调用客户端的execute方法进行请求,并返回对应的响应对象
							response = httpResponse.body().string();// 获得响应体的内容
							// Only the first Set-Cookie header is kept, cut at the first
							// semicolon: "SID=abc; Path=/" becomes "SID=abc".
							List<String> cookie = httpResponse.headers().values("Set-Cookie");
							if (cookie.size() > 0) {
								String session = cookie.get(0);
								// 没有属性的Cookie不含分号，此时整段即为name=value
								int end = session.indexOf(";");
								AppConfig.cookie = end >= 0 ? session.substring(0, end) : session;
							}

						} catch (IOException e) {
						}
						return response;

					}

					@Override
					public void onPreExecute() {
						super.onPreExecute();
						dialog = new ProgressDialog(Page_Modify.this);

						dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						dialog.setTitle("正在提交资料...");
						dialog.show();
					}

					@Override
					public void onPostExecute(String result) {
						dialog.cancel();

						if (result == null) {
							Toast.makeText(Page_Modify.this, "修改失败！请检查网络重新提交！",
									Toast.LENGTH_SHORT).show();
							return;
						}

						try {

							JSONObject json3 = new JSONObject(result);
							String message = json3.getString("Result");
							// On success the reply must include "username" and "Sex"; the server's
							// values, not the typed ones, go into AppConfig and the preferences.
							if (json3.getBoolean("IsSuccess")) {
								Toast.makeText(Page_Modify.this, message,
										Toast.LENGTH_SHORT).show();
								AppConfig.loggedIn = true;

								AppConfig.password = password;
								AppConfig.userName = json3.getString("username");
								AppConfig.sex = json3.getInt("Sex");
								SharedPreferences sp = Page_Modify.this.getSharedPreferences(
										"mylogin", MODE_PRIVATE);
								SharedPreferences.Editor editor = sp.edit();
								// Removes any stored "password" entry; the password itself lives
								// only in AppConfig.password.
								editor.remove("password");
								editor.putInt("sex", AppConfig.sex);
								editor.putString("username", AppConfig.userName);
								editor.commit();
								finish();
							} else {
								Toast.makeText(Page_Modify.this, message,
										Toast.LENGTH_SHORT).show();
							}

						} catch (JSONException e) {
							// Parse errors are only logged; the screen stays open with no message
							// to the user.
							Log.e(logTag, e.toString());
						}

					}

				}.execute();

			}
		});

	}

	public boolean isValidPhone(String phone) {

		// Eleven digits starting with 13 to 19: "13812345678" matches, while "12812345678" and a
		// ten-digit number do not.
		Pattern pattern = Pattern.compile("^(13|15|16|18|19|14|17)\\d{9}$");
		Matcher matcher = pattern.matcher(phone);
		return matcher.matches();

	}

	private EditText getUsernameInput() {
		return this.usernameInput;
	}

	private EditText getNewPasswordInput() {
		return this.newPasswordInput;
	}

	private ImageButton getSexButton() {
		return this.sexButton;
	}

	private String getModifyUrl() {
		return this.modifyUrl;
	}

}
