/*
 * Shows the about screen: app version, device serial with a copy button, and rows that open
 * customer-service chat, policy web pages, a recommendation page, and backup and phone-switch
 * screens. All wiring happens in onCreate; the backup and phone-switch rows are hidden unless the
 * app is marked paid and a payment type is set. The customer-service row chooses between a toast,
 * a weekend popup and the QQ chat by the current hour and weekday. Umeng page tracking starts in
 * onResume and ends in onPause.
 */
package com.solnerel.kaoshi.kjcj;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.recommend.recommend;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

import ui.AppConfig;

import app.payment.PayConfig;

public class PageAbout extends Activity {

	/**
	 * Device serial filled in onCreate; the copy button reads it later.
	 */
	public String sn = "";
	/**
	 * Taps on the clear row; only every sixth tap, starting from the fifth, does anything.
	 */
	public int clickCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);

		// From API 26 the full display size is measured, and the float cast avoids integer
		// division. A 1080x2160 screen gives 2.0 and gets the status bar colour, 1080x1920 gives
		// about 1.78 and keeps the default, and long screens in landscape fall under 0.55.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			DisplayMetrics dm = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
			double aspectRatio = (float) dm.heightPixels / dm.widthPixels;
			if (aspectRatio > 1.8 || aspectRatio < 0.55) {
				AppConfig.setStatusBarColor(this, R.color.topbanner);
			} 
		}
		
		
		// Stays empty if the package lookup fails, leaving only the label prefix.
		String ver = "";
		try {
			ver = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {

		}

        TextView txt_ver=(TextView) findViewById(R.id.txt_ver);
		txt_ver.setText("软件版本：" + ver);
		
		TextView txt_qq=(TextView) findViewById(R.id.txt_qq);
		txt_qq.setText("");
		
		LinearLayout btn_qq= (LinearLayout) findViewById(R.id.btn_qq);
		btn_qq.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {					
					
					// Hour is checked before weekday: an hour below 9 or above 19 gets the toast,
					// e.g. 20:30 gives hour 20; a Saturday at 10:00 gets the weekend popup; only
					// weekday hours 9 through 19 open the chat.
					Calendar ca = Calendar.getInstance();
					
					int hour = ca.get(Calendar.HOUR_OF_DAY);
					
					if (!(hour >= 9 && hour <= 19)) {
						showToast( "人工客服在线时间为周一至周五9:00-17:00，请于工作时间联系客服。");
						return;
					}
					
					int week = ca.get(Calendar.DAY_OF_WEEK);
					if (week == Calendar.SUNDAY||week == Calendar.SATURDAY) {
						showQqPopup(PageAbout.this,findViewById(R.id.txt_qq)); 
						return;
					}
					// Opening the chat URI throws when no app handles it, which is shown as a
					// request to install QQ.
					try{
						String url="mqqwpa://im/chat?chat_type=wpa&uin=" + AppConfig.serviceQq;
						startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
					}catch(Exception e){
						showToast("需要安装了手机QQ，才能跳转。");
					}
			}
		});

		LinearLayout btn_introduce = (LinearLayout) findViewById(R.id.btn_introduce);
		LinearLayout btn_recommend = (LinearLayout) findViewById(R.id.btn_recommend);
		LinearLayout btn_yinsi = (LinearLayout) findViewById(R.id.btn_yinsi);
		LinearLayout btn_user = (LinearLayout) findViewById(R.id.btn_user);
		LinearLayout btn_backup = (LinearLayout) findViewById(R.id.btn_backup);
        LinearLayout btn_switchphone = (LinearLayout) findViewById(R.id.btn_switchphone);
		TextView ttt3 = (TextView) findViewById(R.id.ttt3);

		btn_backup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!AppConfig.loggedIn){
					showToast("需要登录账号后才能使用本功能！");
					return;
				}

				Intent intent = new Intent();
				intent.setClass(PageAbout.this, Page_Backup.class);
				startActivity(intent);
			}
		});
        btn_switchphone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(PageAbout.this, Page_SwitchVIP.class);
                startActivity(intent);
            }
        });

		sn = AppConfig.getDeviceSn(this);
		((TextView) findViewById(R.id.txt_sn)).setText("SN: " + sn);

		LinearLayout btn_clear = (LinearLayout) findViewById(R.id.btn_clear);
		btn_clear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows the UMENG_CHANNEL metadata value on taps 5, 11, 17 and so on; a missing
				// metadata bundle throws and that tap does nothing.
				clickCount++;
				if (clickCount % 6 == 5) {
					try {
						ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(),
								PackageManager.GET_META_DATA);
						String msg = appInfo.metaData.getString("UMENG_CHANNEL");
						Toast.makeText(PageAbout.this, msg, Toast.LENGTH_LONG).show();
					} catch (Exception e) {

					}

				}
			}
		});

		Button btn_copysn = (Button) findViewById(R.id.btn_copysn);
		btn_copysn.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// API 11 and above put the serial on the clipboard as plain-text ClipData; older
				// versions use setText.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager cm = (ClipboardManager)getSystemService(
							Context.CLIPBOARD_SERVICE);
					ClipData mClipData = ClipData.newPlainText("text", sn);
					cm.setPrimaryClip(mClipData);
				} else {
					ClipboardManager cmb = (ClipboardManager) getSystemService(
							Context.CLIPBOARD_SERVICE);
					cmb.setText(sn);
				}

				Toast.makeText(PageAbout.this, "已复制SN到剪贴板。", Toast.LENGTH_SHORT).show();
			}
		});

		btn_introduce.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.setClass(PageAbout.this, Page_WebDis.class);	
				// Page_WebDis receives the page address and title as the url and name extras.
				bundle.putString("url", "http://coupon.example/data/kjcj/web/gaige.html");
				bundle.putString("name", "考试政策");
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		btn_recommend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(PageAbout.this, recommend.class);
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);	
			}
		});
		// Like the other web rows but also passes mode 10, and closes this screen after starting
		// the page.
		btn_yinsi.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.setClass(PageAbout.this, Page_WebDis.class);
				bundle.putString("url", AppConfig.privacyUrl);
				bundle.putString("name", "隐私政策");
				bundle.putInt("mode", 10);
				intent.putExtras(bundle);
				startActivity(intent);
				
				PageAbout.this.finish();
			}
		});

		btn_user.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.setClass(PageAbout.this, Page_WebDis.class);
				bundle.putString("url", AppConfig.agreementUrl);
				bundle.putString("name", "用户协议");
				bundle.putInt("mode", 10);
				intent.putExtras(bundle);
				startActivity(intent);
				PageAbout.this.finish();
			}

		});

		// Backup, phone switch and ttt3 stay hidden unless payapp is true and payType is nonzero;
		// payapp true with payType 0 still hides them.
		if (!getSharedPreferences("myflag", 0).getBoolean("payapp",false) || PayConfig.payType ==0) {
			btn_backup.setVisibility(View.GONE);
            btn_switchphone.setVisibility(View.GONE);
			ttt3.setVisibility(View.GONE);
		}
		
		ImageButton back = (ImageButton) findViewById(R.id.ImageButton_back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes with a slide-out animation rather than the default transition.
				PageAbout.this.finish();
				overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right); 
			}
		});

	}

	@Override
	public void onPause() {
		super.onPause();
		// Page end here and page start in onResume must use the same name for Umeng to pair them.
		MobclickAgent.onPageEnd("PageAbout");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("PageAbout");
		MobclickAgent.onResume(this);
	}

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Popup explaining that weekends are off-hours: its first button tries to open the QQ chat,
	 * the cancel button closes it, and a touch elsewhere on the layout also closes it, returning
	 * false so the touch passes on.
	 */
	public void showQqPopup(Context context, View parent) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = layoutInflater.inflate(R.layout.popup_qqtint, null,
				false); 
		final PopupWindow popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, true);
		popupWindow.setAnimationStyle(R.style.PopupAnimation_alpha);
		popupWindow.showAtLocation( parent,Gravity.CENTER| Gravity.CENTER,0,0 );
		// A background drawable lets the popup close on outside touches and the back key.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

        TextView tint = (TextView) layout.findViewById(R.id.tint);
		tint.setText(Html.fromHtml("周末是客服休息时间，您可以在<strong>QQ上给我们留言您遇到的问题</strong>，我们一定尽快回复进行处理！"));
		
		layout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				popupWindow.dismiss();
				return false;
			}
		});

		Button btnOk = (Button) layout.findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + AppConfig.serviceQq;
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) {
					showToast("需要安装了手机QQ，才能跳转。");
				}
			}
		});

		Button btnBack = (Button) layout.findViewById(R.id.cancel);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

	}
	
}
