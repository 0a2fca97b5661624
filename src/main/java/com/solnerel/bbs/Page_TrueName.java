/*
 * Reads the truename and shenfenID extras from the starting intent into two text views. A missing
 * name shows the not-verified text, and the back button closes the screen.
 */
package com.solnerel.bbs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solnerel.kaoshi.kjcj.R;

import ui.AppConfig;

/** Shows the real name and ID number the server holds for the user (extras truename, shenfenID). */
public class Page_TrueName extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_truename);
		AppConfig.setStatusBarColor(this, R.color.topbanner);
		Bundle extras = getIntent().getExtras();
		// extras is null when the intent carries none, so each read checks it first.
		String name = extras == null ? null : extras.getString("truename");
		((TextView) findViewById(R.id.truename)).setText(name == null ? "未实名认证" : name);
		((TextView) findViewById(R.id.shenfenID)).setText(extras == null ? null : extras.getString("shenfenID"));
		findViewById(R.id.ImageButton_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
