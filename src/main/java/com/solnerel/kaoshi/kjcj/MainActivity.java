/*
 * Hosts the main screen: a content area between left and right slide-out menus. onCreate loads
 * saved user, display and pricing settings into the static AppConfig and PayConfig fields, builds
 * the sliding menu, commits the content and menu fragments, re-checks pending orders, starts a
 * background fetch of remote settings and, after one second, an update check and a startup task.
 * Other screens call switchContent to swap the content fragment. Back must be pressed twice within
 * two seconds to quit.
 */
package com.solnerel.kaoshi.kjcj;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import model.StartupTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ui.AppConfig;
import app.ui.CheckUpdateTask;
import app.ui.MainFragment;
import app.ui.RightMenuFragment;
import app.ui.SettingsFragment;

import app.payment.PayConfig;
import app.payment.VipActivateTask;
import app.payment.WxOrderTask;

public class MainActivity extends ActionBarActivity {
	public Fragment mContent;
	public SlidingMenu mSlidingMenu;
	public static int mode = 1;
	/**
	 * Time of the last back press that showed the exit toast; starting at 0 makes the first press
	 * always fall outside the two-second window.
	 */
	public long lastBackPressTime = 0L;
	/**
	 * Set in onCreate to the latest instance, for static access from other classes.
	 */
	public static MainActivity instance;


	/**
	 * Undoes tab navigation on the action bar, restores full-screen swiping, replaces the content
	 * frame's fragment, then after 50 ms closes the open menu onto the content.
	 */
	public void switchContent(Fragment fragment) {

		getSupportActionBar().setNavigationMode(android.support.v7.app.ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().removeAllTabs();
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		mContent = fragment;
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame_id, mContent).commit();
		
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				mSlidingMenu.showContent();
			}
		}, 50);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instance = this;
		// Saved settings load only while vipPlanList equals vipPlanListAlt; since the block then
		// replaces vipPlanList with the stored priceinfo, a later onCreate in the same process
		// skips it once a different list was stored. Missing keys fall back to defaults such as
		// font size 16 and the current subjectId.
		if (PayConfig.vipPlanList.equals(PayConfig.vipPlanListAlt)) {
			SharedPreferences pLogin = getSharedPreferences("mylogin", MODE_PRIVATE);
			AppConfig.cookie = pLogin.getString("cookie", null);
			AppConfig.phone = pLogin.getString("phone", null);
			AppConfig.userName = pLogin.getString("username", "匿名账户");
			AppConfig.password = pLogin.getString("password", "");
			AppConfig.loggedIn = pLogin.getBoolean("login", false);
			AppConfig.sex = pLogin.getInt("sex", 0);
			AppConfig.grade = pLogin.getInt("grade", 0);
			AppConfig.userId = pLogin.getInt("userid", 0);
			AppConfig.realNameState = pLogin.getInt("shiming", 0);
			SharedPreferences pFlag = getSharedPreferences("myflag", MODE_PRIVATE);
			AppConfig.nightMode = pFlag.getBoolean("nightmode", false);
			AppConfig.fontSize = pFlag.getFloat("fontsize", 16.0f);
			AppConfig.subjectId = pFlag.getInt("OursKemuID",
					AppConfig.subjectId);
			PayConfig.vipPlanList = pFlag
					.getString("priceinfo", PayConfig.vipPlanList);

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Shorter and longer sides are used, so the values describe portrait in either
			// orientation: a 1920x1080 reading gives width 1080 and height 1920.
			AppConfig.screenWidth = Math.min(dm.heightPixels, dm.widthPixels);
			AppConfig.screenHeight = Math.max(dm.heightPixels, dm.widthPixels);
			AppConfig.density = dm.density;
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.content_frame);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getSupportActionBar().setElevation(0.0f);
		}

		// Takes the position of subjectId in subjectIds and the name at that position in
		// kemuNames, so the arrays must stay parallel; with no match the title is unchanged.
		for (int i = 0; i < AppConfig.subjectIds.length; i++) {
			if (AppConfig.subjectId == AppConfig.subjectIds[i]) {
				getSupportActionBar().setTitle(AppConfig.kemuNames[i]);
				break;
			}
		}
		initSlidingMenu();
		// On restore the fragment saved in onSaveInstanceState is reused instead of a new
		// MainFragment.
		if (savedInstanceState != null) {
			mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
		} else {
			mContent = new MainFragment();
		}
		initFragments();

		checkPendingOrders();
		checkRemoteConfig();
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				new CheckUpdateTask(MainActivity.this,
						findViewById(R.id.content_frame_id)).execute();
				new StartupTask(MainActivity.this).execute("ok");
			}
		}, 1000);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.acbar_item, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Held keys repeat with a nonzero count and are ignored. Example: a press at 10000 ms
		// shows the toast; a second at 11500 ms is within 2000 ms and quits; one at 13000 ms only
		// shows the toast again.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {


			long currentTime = System.currentTimeMillis();
			if ((currentTime - lastBackPressTime) > 2 * 1000) {
				Toast.makeText(this, "再按一次退出华云题库！",
						Toast.LENGTH_SHORT).show();
				lastBackPressTime = currentTime;
				return true;
			} else {
				finish();
				System.exit(0);
			}

		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// This action button opens the right menu; home toggles the left one.
		case R.id.btn_moreuse:
			mSlidingMenu.showSecondaryMenu();
			return true;
		case android.R.id.home:
			mSlidingMenu.toggle();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	// Re-checks unfinished WeChat and Alipay orders when the app is not yet paid.
    private void checkPendingOrders(){
		// Same myflag file as onCreate, since mode 0 is MODE_PRIVATE. Nothing runs once payapp is
		// true; a WeChat order is re-queried by its trade number, while a stored Alipay number
		// only triggers VipActivateTask with the device serial.
		SharedPreferences settings = getSharedPreferences("myflag", 0);
		String wx_outtradeno = settings.getString("WXOutTradNo", null);
		String zfb_outtradeno = settings.getString("ZFBOutTradNo", null);
		if (!settings.getBoolean("payapp", false)) {
			if (wx_outtradeno != null) {
				new WxOrderTask(this).execute(wx_outtradeno);
			}
			if (zfb_outtradeno != null) {
				String sn = AppConfig.getDeviceSn(MainActivity.this);
				new VipActivateTask(this, true).execute(sn);
			}
		}
	}

	// Loads the remote settings file after a short delay and stores its values.
	private void checkRemoteConfig(){
		SharedPreferences settings = getSharedPreferences("myflag", 0);
		// Runs only for an unpaid app while vipPlanList still equals vipPlanListAlt; network and
		// parsing happen on a plain thread off the main thread.
		if (!settings.getBoolean("payapp", false)&&PayConfig.vipPlanList.equals(PayConfig.vipPlanListAlt)) {
			new Thread(new Runnable() {
				public void run() {
					InputStream stream = null;
					Document doc = null;
					try {
						// Waits three seconds first; connect and read are each capped at five
						// seconds.
						Thread.sleep(3000);
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						URL url = new URL("http://coupon.example/data/kjcj/yun20190118.xml");
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("GET");
						conn.setDoInput(true);
						conn.setConnectTimeout(5000);
						conn.setReadTimeout(5000);
						conn.connect();

						stream = conn.getInputStream();
						doc = factory.newDocumentBuilder().parse(stream);
						Element root = doc.getDocumentElement();
						stream.close();
						// Only the first SYSINFO element is read; with none, node is null and the
						// next line throws into the catch, so nothing is saved.
						Element node = (Element) root.getElementsByTagName("SYSINFO").item(0);
						PayConfig.orderNote = node.getAttribute("payword").replace("*#68#*","\n\r");
						SharedPreferences settings = getSharedPreferences("myflag", 0);
						SharedPreferences.Editor edit = settings.edit();
						// An absent attribute reads as an empty string, so a blank priceinfo keeps
						// the current plan list.
						if (null != node.getAttribute("priceinfo") && !node.getAttribute("priceinfo").equals("")) {
							PayConfig.vipPlanList = node.getAttribute("priceinfo");
							edit.putString("priceinfo", PayConfig.vipPlanList);
						}
						// Integer.valueOf throws on a missing or non-numeric ad value, skipping
						// the qq and domain steps and the commit, so fields set above change in
						// memory only.
						if (AppConfig.adType != Integer.valueOf(node.getAttribute("ad"))) {
							AppConfig.adType = Integer.valueOf(node.getAttribute("ad"));
							edit.putInt("ad",AppConfig.adType);
						}
						if(null != node.getAttribute("qq") && !node.getAttribute("qq").equals("")){
							AppConfig.serviceQq = node.getAttribute("qq");
							edit.putString("ServiceQQ", AppConfig.serviceQq);
						}
						if(null != node.getAttribute("domain") && !node.getAttribute("domain").equals("") ){
							// The domain becomes the base URL with the http scheme in front and a
							// slash after it.
							AppConfig.baseUrl= "http://"+node.getAttribute("domain")+"/";
							edit.putString("httpurl",AppConfig.baseUrl);
						}
						edit.commit();
					} catch (Exception e) {

					}

				}
			}).start();
		}
	}

	
	@Override
	public void onPause() {	
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getSupportFragmentManager().putFragment(outState, "mContent", mContent);
	}

	/** Drops the content shown for the old subject; switchContent then shows the new subject's. */
	public void resetContent() {
		getSupportFragmentManager().beginTransaction().remove(mContent).commit();
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	/**
	 * Fills the content frame, the left menu with SettingsFragment and the right menu with
	 * RightMenuFragment, each in its own transaction.
	 */
	private void initFragments() {
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame_id, mContent)
				.commit();
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame_id, new SettingsFragment()).commit();
		getSupportFragmentManager().beginTransaction().replace(R.id.right_frame_id,
				new RightMenuFragment()).commit();
	}

	/**
	 * Left-and-right menu attached to the whole window, so the action bar slides with the content;
	 * the right menu gets its own width.
	 */
	public void initSlidingMenu() {
		mSlidingMenu = new SlidingMenu(this);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		mSlidingMenu.setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
		mSlidingMenu.setShadowDrawable(R.drawable.shadow);
		mSlidingMenu.setSecondaryShadowDrawable(R.drawable.rightshadow);
		mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mSlidingMenu.setFadeEnabled(false);
		mSlidingMenu.setFadeDegree(0.5f);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		mSlidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
		mSlidingMenu.setMenu(R.layout.menu_frame);
		mSlidingMenu.setSecondaryMenu(R.layout.right_frame);
		mSlidingMenu.setRightBehindWidthRes(R.dimen.slidingmenu_right_offset);
	}

	public void showExitPopupDefault() {
		if (AppConfig.adType/100==1)
			showExitPopup(this, findViewById(R.id.content_frame_id));
		else
			showExitPopup(this, findViewById(R.id.content_frame_id));
	}

	/**
	 * Full-screen focusable popup whose first button quits the app and second button closes it;
	 * any other touch on the layout also closes it without consuming the touch.
	 */
	public void showExitPopup(Context context, View parent) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = layoutInflater.inflate(R.layout.popup_exit, null, false);
		final PopupWindow popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT, true);
		popupWindow.setAnimationStyle(R.style.PopupAnimation_alpha);
		Button btnOk = (Button) layout.findViewById(R.id.btnOk);
		btnOk.setText("退出");
		btnOk.setBackgroundResource(R.drawable.bg_btn_red_s);
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				System.exit(0);
				popupWindow.dismiss();
			}
		});
		Button btnBack = (Button) layout.findViewById(R.id.btnBack);
		btnBack.setText("取消");
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		TextView content = (TextView) layout.findViewById(R.id.content);
		content.setText("是否退出应用？");
		
		// The background drawable lets outside touches and the back key close the popup.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		
		
		layout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				popupWindow.dismiss();
				return false;
			}
		});

	}
}
