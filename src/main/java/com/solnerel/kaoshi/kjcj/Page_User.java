/*
 * onCreate wires four buttons to this activity's onClick. onResume refreshes the name and phone
 * from AppConfig each time the screen returns, and closes it once loggedIn is false. onClick opens
 * the profile or deletion screen, or starts TrueNameTask with a GetTrueName URL built from the
 * base URL, the app id and the user id.
 */
package com.solnerel.kaoshi.kjcj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solnerel.bbs.Page_Modify;
import com.solnerel.bbs.Page_Zhuxiao;

import app.util.TrueNameTask;
import ui.AppConfig;

/** The signed-in user's page: name and phone, and the account jobs (profile, real name, deletion). */
public class Page_User extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_user);
		AppConfig.setStatusBarColor(this, R.color.topbanner);
		findViewById(R.id.ImageButton_back).setOnClickListener(this);
		findViewById(R.id.btn_modify).setOnClickListener(this);
		findViewById(R.id.btn_truename).setOnClickListener(this);
		findViewById(R.id.btn_zhuxiao).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		((TextView) findViewById(R.id.username)).setText(AppConfig.userName);
		((TextView) findViewById(R.id.phone)).setText(AppConfig.phone);
		// Checked on each resume, so a sign-out made on another screen closes this page when it
		// comes back.
		if (!AppConfig.loggedIn) {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_modify:
			startActivity(new Intent(this, Page_Modify.class));
			break;
		case R.id.btn_truename:
			new TrueNameTask(this).execute(AppConfig.baseUrl + "api/GetTrueName?appid=" + AppConfig.appId
					+ "&userid=" + AppConfig.userId);
			break;
		case R.id.btn_zhuxiao:
			startActivity(new Intent(this, Page_Zhuxiao.class));
			break;
		// Only the back button is left to reach this case, so it closes the page.
		default:
			finish();
		}
	}
}
