/*
 * Share screen that sends a fixed promotional text with the app's download link. onCreate locks
 * the screen to portrait and applies the same tall/wide-screen status-bar color rule as other
 * screens. It then wires three buttons: SMS through a smsto: SENDTO intent, a generic text/plain
 * ACTION_SEND, and an email ACTION_SEND shown in a chooser. Every message is built from shareText
 * and shareUrl.
 */
package com.solnerel.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.solnerel.kaoshi.kjcj.R;

import java.io.IOException;
import java.io.InputStream;

import ui.AppConfig;

public class Page_Share extends Activity {
	public final String shareTitle = "初级会计考试";
	public final String shareUrl = "https://a.app.qq.com/o/simple.jsp?pkgname=com.solnerel.kaoshi.kjcj";
	public final String shareText = "推荐一款2020年初级会计考证神器，刷题方式科学，考题全面。";

	/**
	 * Decodes an image from the app's assets. It returns null when the asset cannot be opened, and
	 * otherwise returns whatever decodeStream produced.
	 */
	private Bitmap loadBitmap(String path) {
		AssetManager am = getResources().getAssets();
		InputStream is = null;
		Bitmap bitmap = null;
		try {
			is = am.open(path);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 强制竖屏
		setContentView(R.layout.page_share);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			DisplayMetrics mDisplayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getRealMetrics(mDisplayMetrics);
			int Width = mDisplayMetrics.widthPixels;
			int Height = mDisplayMetrics.heightPixels;
			float fs = (float) Height / Width;
			// The status bar is tinted only when the height/width ratio is above 1.8 or below
			// 0.55, e.g. 2400/1080 ≈ 2.22.
			if (fs > 1.8 || fs < 0.55) {
				AppConfig.setStatusBarColor(this, R.color.topbanner);
			}
		}

		ImageButton ImageButton_back = (ImageButton) findViewById(R.id.ImageButton_back);
		ImageButton_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		LinearLayout btn_mail = (LinearLayout) findViewById(R.id.btn_mail);
		LinearLayout btn_sms = (LinearLayout) findViewById(R.id.btn_sms);
		LinearLayout btn_other = (LinearLayout) findViewById(R.id.btn_other);
		
		
		btn_sms.setClickable(true);
		btn_mail.setClickable(true);
		btn_other.setClickable(true);

		btn_sms.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A smsto: URI with no number leaves the recipient for the user to enter in the
				// messaging app.
				Uri uri = Uri.parse("smsto:");
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				// The sms_body extra fills in the draft text, with the download link appended
				// after the label.
				intent.putExtra("sms_body", shareText + "下载地址：" + shareUrl);
				startActivity(intent);
			}
		});
		btn_other.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, "选择分享方式");
				intent.putExtra(Intent.EXTRA_TEXT, shareText + "下载：" + shareUrl);
				// FLAG_ACTIVITY_NEW_TASK starts the share target in its own task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		btn_mail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				// 文本的格式
				intent.setType("message/rfc822");
				// 添加默认邮件地址
				String[] emailReciver = new String[] { "" };
				// The recipient array holds a single empty string, so the mail app opens with no
				// address filled in.
				intent.putExtra(Intent.EXTRA_EMAIL, emailReciver);
				// 添加邮件主题
				intent.putExtra(Intent.EXTRA_SUBJECT, "请输入分享邮箱地址！");
				// 添加邮件内容
				intent.putExtra(Intent.EXTRA_TEXT, shareText + "下载：" + shareUrl);

				// The chooser lists the apps that accept message/rfc822 and asks the user to pick
				// one each time.
				Intent chooser = Intent.createChooser(intent, "请选择发邮件应用！");
				Page_Share.this.startActivity(chooser);
			}
		});

	}

	/**
	 * onPause and onResume only call the superclass.
	 */
	@Override
	public void onPause() {

		super.onPause();

	}

	@Override
	public void onResume() {

		super.onResume();

	}

}
