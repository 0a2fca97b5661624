/*
 * Wires a settings screen whose handlers change static AppConfig fields and the "myflag" and
 * "mylogin" preferences, then start other activities or rebuild the host's content. onAttach keeps
 * the host, onCreateView inflates the layout and attaches every listener, and onResume repaints
 * labels, crown, night-mode icon and subject highlight from the current state. Choosing a subject
 * persists it and makes the host swap in a fresh MainFragment. Data reset runs on a worker thread
 * and hands back to mHandler, which restarts the app. The exit popup is built on demand, either
 * via showExitPopupAtLogin or by passing an anchor view.
 */
package app.ui;

import ui.AppConfig;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.bbs.Page_Login;
import com.solnerel.kaoshi.kjcj.MainActivity;
import com.solnerel.kaoshi.kjcj.PageAbout;
import com.solnerel.kaoshi.kjcj.Page_User;
import com.solnerel.kaoshi.kjcj.R;
import com.solnerel.pay.Page_GetVIP;
import com.solnerel.pay.PayActivityV2;
import com.solnerel.share.Page_Share;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Settings screen: login state, VIP entry points, night mode, subject choice, data reset and exit
 * popup. Most state lives in the static AppConfig fields and the "myflag" preferences, and the
 * views are refreshed from them in onResume.
 */
public class SettingsFragment extends Fragment {

	/**
	 * Set in onAttach; subjectClickListener calls into it to rebuild the host's content.
	 */
	public MainActivity ma;
	public View rootView;
	public TextView username;
	public Button btnLogin;
	public LinearLayout btnGetVip;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the fragment is attached to any other activity
		// type.
		ma = (MainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.page_setting, null);
		username = (TextView) rootView.findViewById(R.id.username);
		btnLogin = (Button) rootView.findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Logged in means both the flag is set and a token exists; onResume uses the same test to
				// pick the labels.
				if (AppConfig.loggedIn && AppConfig.cookie != null) {
					// commit writes synchronously, so the cleared login is on disk before the
					// labels change.
					SharedPreferences.Editor editor = getActivity().getSharedPreferences("mylogin", Context.MODE_PRIVATE).edit();
					editor.clear();
					editor.commit();
					AppConfig.cookie = null;
					AppConfig.userName = "匿名用户";
					AppConfig.userAvatar = "qian";
					AppConfig.loggedIn = false;
					AppConfig.userRole = 0;
					AppConfig.grade = 0;
					AppConfig.phone = null;
					AppConfig.userId = 0;
					// These labels must match the logged-out branch of onResume.
					username.setText("尚未登录");
					btnLogin.setText("马上登录");
				} else {
					Intent intent = new Intent();
					intent.setClass(getActivity(), Page_Login.class);
					startActivity(intent);
				}
			}
		});
		// The font is loaded from assets on every view creation and applied to the eight text
		// labels below.
		Typeface lig = Typeface.createFromAsset(getActivity().getAssets(), "light.otf");
		LinearLayout btn_ke1 = (LinearLayout) rootView.findViewById(R.id.lay_ke1);
		LinearLayout btn_ke2 = (LinearLayout) rootView.findViewById(R.id.lay_ke2);
		// One shared listener serves both subject rows and tells them apart by view id.
		btn_ke1.setOnClickListener(subjectClickListener);
		btn_ke2.setOnClickListener(subjectClickListener);
		((TextView) rootView.findViewById(R.id.txt_ke1)).setTypeface(lig);
		((TextView) rootView.findViewById(R.id.txt_ke2)).setTypeface(lig);
		((TextView) rootView.findViewById(R.id.txt2)).setTypeface(lig);
		((TextView) rootView.findViewById(R.id.txt3)).setTypeface(lig);
		((TextView) rootView.findViewById(R.id.txt5)).setTypeface(lig);
		((TextView) rootView.findViewById(R.id.txt6)).setTypeface(lig);
		((TextView) rootView.findViewById(R.id.txt7)).setTypeface(lig);
		((TextView) rootView.findViewById(R.id.txt8)).setTypeface(lig);

		LinearLayout btnClear = (LinearLayout) rootView.findViewById(R.id.btn_clear);
		LinearLayout btnAbout = (LinearLayout) rootView.findViewById(R.id.btn_about);
		LinearLayout btnShare = (LinearLayout) rootView.findViewById(R.id.btn_share);
		LinearLayout btnNightMode = (LinearLayout) rootView.findViewById(R.id.btn_nightmode);

		LinearLayout btnVip = (LinearLayout) rootView.findViewById(R.id.btn_vip);
		btnGetVip = (LinearLayout) rootView.findViewById(R.id.btn_getvip);
		btnGetVip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), Page_GetVIP.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.popup_enter2, R.anim.popup_exit2);
			}
		});
		btnVip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences preferences = getActivity().getSharedPreferences("myflag", 0);
				// Only when payapp is set does the row report status instead of opening the
				// payment screen.
				boolean vipFlag = preferences.getBoolean("payapp", false);
				String qixiandate = preferences.getString("qixiandate", null);
				if (vipFlag) {
					if (qixiandate != null) {
						try {
							// The stored value is parsed as yyyy-MM-dd and re-rendered without
							// zero padding, so a stored month 03 and day 05 show as 3 and 5; a
							// value that fails to parse shows no toast at all.
							Date myDate = new SimpleDateFormat("yyyy-MM-dd").parse(qixiandate);
							String qx = formatDate(myDate, "yyyy年M月d日");
							Toast.makeText(getActivity(), "VIP到期时间：" + qx, Toast.LENGTH_LONG).show();
						} catch (Exception e) {

						}
					} else
						Toast.makeText(getActivity(), "您已经开通了VIP权限！", Toast.LENGTH_SHORT).show();
					// A VIP user never reaches the payment screen from this row.
					return;
				}
				Intent intent = new Intent();
				intent.setClass(getActivity(), PayActivityV2.class);
				startActivity(intent);
			}
		});

		btnNightMode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences.Editor editor = getActivity().getSharedPreferences("myflag", Context.MODE_PRIVATE).edit();
				// The static flag and the preference are flipped together; onResume reads only the
				// static flag, so both must stay in step.
				if (AppConfig.nightMode) {
					editor.putBoolean("nightmode", false);
					AppConfig.nightMode = false;
					((ImageView) rootView.findViewById(R.id.auto_open)).setImageResource(R.drawable.btn_lightmode_off);
				} else {
					editor.putBoolean("nightmode", true);
					AppConfig.nightMode = true;
					((ImageView) rootView.findViewById(R.id.auto_open)).setImageResource(R.drawable.btn_lightmode_on);
				}
				editor.commit();
			}
		});

		btnShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), Page_Share.class);
				startActivity(intent);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});

		btnClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity())
						.setTitle("清除所有数据")
						.setMessage("您将要清除所有数据，恢复到首次安装软件状态，是否确定执行？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// resetAllData does file deletion, so it runs off the UI thread;
								// the restart is sent back through mHandler.
								new Thread(new Runnable() {
									@Override
									public void run() {
										resetAllData();
									}
								}).start();

							}
						}).setNegativeButton("取消", null).create().show();
			}
		});

		btnAbout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), PageAbout.class);
				startActivity(intent);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});

		((ImageView) rootView.findViewById(R.id.user)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The avatar uses a different test from the login button: a positive userId and a
				// non-null name, so after logout (userId 0) it opens the login page.
				if (AppConfig.userId > 0 && AppConfig.userName != null) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), Page_User.class);
					startActivity(intent);
					getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				} else {
					Intent intent = new Intent();
					intent.setClass(getActivity(), Page_Login.class);
					startActivity(intent);
				}
			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every return to this screen, so a login made in Page_Login shows up here without
		// extra wiring.
		if (AppConfig.loggedIn && AppConfig.cookie != null) {
			username.setText(AppConfig.userName);
			btnLogin.setText("注销");
		} else {
			username.setText("尚未登录");
			btnLogin.setText("马上登录");
		}

		SharedPreferences preferences = getActivity().getSharedPreferences("myflag", 0);
		boolean payapp = preferences.getBoolean("payapp", false);

		// Either condition turns the crown gold and hides the get-VIP row; only the adType case
		// also hides the VIP row. For example, adType 20 gives remainder 0 and hides both rows,
		// while adType 13 with payapp true hides only the get-VIP row.
		if (AppConfig.adType % 10 == 0 || payapp) {
			((ImageView) rootView.findViewById(R.id.crown)).setImageResource(R.drawable.golden_crown);
			btnGetVip.setVisibility(View.GONE);
			// When payapp alone applies, btn_vip keeps whatever visibility it already had.
			if (AppConfig.adType % 10 == 0)
				((LinearLayout) rootView.findViewById(R.id.btn_vip)).setVisibility(View.GONE);
		} else {
			((ImageView) rootView.findViewById(R.id.crown)).setImageResource(R.drawable.gray_crown);
			btnGetVip.setVisibility(View.VISIBLE);
		}

		if (AppConfig.nightMode)
			((ImageView) rootView.findViewById(R.id.auto_open)).setImageResource(R.drawable.btn_lightmode_on);
		else
			((ImageView) rootView.findViewById(R.id.auto_open)).setImageResource(R.drawable.btn_lightmode_off);

		// Both tabs are greyed first, then at most one is highlighted. A subjectId matching
		// neither entry leaves both grey.
		resetSubjectTabs();
		if (AppConfig.subjectId == AppConfig.subjectIds[0]) {
			((TextView) rootView.findViewById(R.id.txt_ke1)).setTextColor(getActivity().getResources().getColor(R.color.font_color_blue2));
			((ImageView) rootView.findViewById(R.id.ico_ke1)).setImageResource(R.drawable.ico_point_blue);
		} else if (AppConfig.subjectId == AppConfig.subjectIds[1]) {
			((TextView) rootView.findViewById(R.id.txt_ke2)).setTextColor(getActivity().getResources().getColor(R.color.font_color_blue2));
			((ImageView) rootView.findViewById(R.id.ico_ke2)).setImageResource(R.drawable.ico_point_blue);
		}
	}

	/**
	 * Greys both subject tabs; callers then highlight at most one, so exactly the chosen tab ends
	 * up blue.
	 */
	private void resetSubjectTabs() {
		((TextView) rootView.findViewById(R.id.txt_ke1)).setTextColor(getActivity().getResources().getColor(R.color.font_color_sunny_gray));
		((TextView) rootView.findViewById(R.id.txt_ke2)).setTextColor(getActivity().getResources().getColor(R.color.font_color_sunny_gray));
		((ImageView) rootView.findViewById(R.id.ico_ke1)).setImageResource(R.drawable.ico_point);
		((ImageView) rootView.findViewById(R.id.ico_ke2)).setImageResource(R.drawable.ico_point);
	}

	private void restartApp() {
		// The fragment keeps its activity until destruction, so the getActivity calls after finish
		// still reach it.
		getActivity().finish();
		Intent i = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
		// CLEAR_TOP makes the fresh launch drop any activities above the launcher entry.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	@SuppressLint("SimpleDateFormat")
	public static String formatDate(Date date, String format) {
		// An invalid pattern makes the SimpleDateFormat constructor throw, and the caller then
		// gets the fixed text "time wrong" instead of an exception.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			return sdf.format(date);
		} catch (Exception ex) {
			ex.printStackTrace();
			return "time wrong";
		}
	}

	public void showExitPopupAtLogin() {
		// Anchors the popup to the login button; with Gravity.CENTER and zero offsets the anchor
		// only supplies the window to attach to.
		showExitPopup(getActivity(), rootView.findViewById(R.id.btn_login));
	}

	public void showExitPopup(Context context, View btn) {
		LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View popupView = mLayoutInflater.inflate(R.layout.popup_exit, null, false);
		// Fills the screen and is focusable, so it takes key and touch input while shown.
		final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
		popupView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch that reaches the popup's own background closes it; returning false
				// leaves the event unconsumed.
				popupWindow.dismiss();
				return false;
			}
		});

		popupWindow.setAnimationStyle(R.style.PopupAnimation_alpha);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAtLocation(btn, Gravity.CENTER, 0, 0);

		// The popup layout is shared, so both buttons' text, colour and handlers, and the message,
		// are set here after showing.
		Button okBtn = (Button) popupView.findViewById(R.id.btnOk);
		okBtn.setText("退出");
		okBtn.setBackgroundResource(R.drawable.bg_btn_red_s);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
				System.exit(0);
				popupWindow.dismiss();
			}
		});

		Button cancelBtn = (Button) popupView.findViewById(R.id.btnBack);
		cancelBtn.setText("取消");
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		TextView content = (TextView) popupView.findViewById(R.id.content);
		content.setText("是否退出应用？");
	}

	public OnClickListener subjectClickListener = new OnClickListener() {
		public void onClick(View v) {
			ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
			// Only lay_ke1 and lay_ke2 are registered with this listener, so one of the two cases
			// always runs before the shared steps below.
			switch (v.getId()) {
			case R.id.lay_ke1:
				// Index 0 of subjectIds, kemuNames and the ke1 views belong together, as do index
				// 1 and the ke2 views; the highlight mirrors the one in onResume.
				AppConfig.subjectId = AppConfig.subjectIds[0];
				resetSubjectTabs();
				((TextView) rootView.findViewById(R.id.txt_ke1)).setTextColor(getActivity().getResources().getColor(R.color.font_color_blue2));
				((ImageView) rootView.findViewById(R.id.ico_ke1)).setImageResource(R.drawable.ico_point_blue);
				actionBar.setTitle(AppConfig.kemuNames[0]);
				break;
			case R.id.lay_ke2:
				AppConfig.subjectId = AppConfig.subjectIds[1];
				resetSubjectTabs();
				((TextView) rootView.findViewById(R.id.txt_ke2)).setTextColor(getActivity().getResources().getColor(R.color.font_color_blue2));
				((ImageView) rootView.findViewById(R.id.ico_ke2)).setImageResource(R.drawable.ico_point_blue);
				actionBar.setTitle(AppConfig.kemuNames[1]);
				break;
			}
			// The choice is saved before the content is rebuilt, so it survives a restart of the
			// app.
			SharedPreferences.Editor editor = getActivity().getSharedPreferences("myflag", Context.MODE_PRIVATE).edit();
			editor.putInt("OursKemuID", AppConfig.subjectId);
			editor.commit();
			// The old content is reset and a new MainFragment replaces it, so the main page is
			// rebuilt for the newly chosen subject.
			ma.resetContent();
			MainFragment mf = new MainFragment();
			ma.switchContent(mf);
		}
	};

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the fragment, which
	 * lets the worker thread in resetAllData post the restart safely.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// 1 is the only code sent, from resetAllData once files are gone.
			if (msg.what == 1) {
				Toast.makeText(getActivity(), "初始化数据成功！正在重启应用...", Toast.LENGTH_SHORT).show();
				restartApp();
			}
		}
	};

	public void resetAllData() {
		SharedPreferences preference = getActivity().getSharedPreferences("myflag", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		Map<String, ?> all = preference.getAll();
		// Only progress counters whose keys contain "pagenow_" or "donenum_" are zeroed; other
		// flags such as nightmode, payapp and OursKemuID are kept.
		for (String key : all.keySet()) {
			if (key.contains("pagenow_") || key.contains("donenum_"))
				editor.putInt(key, 0);
		}
		editor.commit();
		try {
			// false keeps the dataPath folder itself and removes only what is inside it.
			deleteRecursive(AppConfig.dataPath, false);
			Message msg = new Message();
			msg.what = 1;
			// The 300 ms delay gives the commit and deletions a moment before the toast and
			// restart.
			mHandler.sendMessageDelayed(msg, 300);
		} catch (IOException e) {
		}
	}

	// Deletes everything under the path; the path itself only when value is true.
	public void deleteRecursive(String fileName, boolean value) throws IOException {
		// An empty or null path is ignored, so an unset dataPath deletes nothing.
		if (TextUtils.isEmpty(fileName))
			return;
		File file = new File(fileName);
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				// Children are always passed true so they are removed; for example, with
				// dataPath/a/b.txt, b.txt is deleted first, then a is empty and deleted, while
				// dataPath stays.
				deleteRecursive(files[i].getAbsolutePath(), true);
			}
		}

		if (value) {
			if (!file.isDirectory())
				file.delete();
			else if (file.listFiles().length == 0) {
				file.delete();
			}
		}
	}

}
