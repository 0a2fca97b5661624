package ui;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.solnerel.kaoshi.kjcj.R;

import app.ui.BuildConfig;

/**
 * The app's shared settings and the signed-in session, one static field per value. Page_Index and
 * MainActivity load them from the preferences "mylogin" and "myflag" and from the server's config.
 */
public class AppConfig {
	// server and pages
	public static String baseUrl = "http://questionbank.example/";
	public static String privacyUrl = "http://coupon.example/data/kjcj/web/yinsi.html";
	public static String agreementUrl = "http://coupon.example/data/kjcj/web/user.html";
	public static String appId = "kjcj";
	public static String appVersion = BuildConfig.VERSION_NAME;
	public static String channelId = BuildConfig.FLAVOR;
	public static String serviceQq = "800000000";
	// placeholders of the auth texts sent inside encrypted headers
	public static String authHead = "AUTH_HEAD_PLACEHOLDER";
	public static String replyAuth = "REPLY_AUTH_PLACEHOLDER";
	public static String deleteAuth = "DELETE_AUTH_PLACEHOLDER";
	public static String reportTag = "REPORT_TAG_PLACEHOLDER";
	public static String share = "0";
	/** Server "ad" value: last digit 0 = everything free, 1 = answers locked; /100 == 1 shows ads. */
	public static int adType = 1;
	public static int bulu = 0;
	public static boolean debugMode = false;

	// the signed-in user (prefs "mylogin")
	public static String cookie = null;
	/** Also the signed-in marker: null when nobody is signed in. */
	public static String phone = null;
	public static String userName = "匿名账户";
	public static String password = "";
	public static String userAvatar = "qian";
	public static boolean loggedIn = false;
	public static int sex = 0;
	public static int grade = 0;
	public static int userId = 0;
	public static int realNameState = 0;
	/** 999 = forum admin. */
	public static int userRole = 0;
	public static String includeContact = "0";

	// subjects and question bank
	public static int[] subjectIds = { 1, 2 };
	public static String[] kemuNames = { "初级会计实务", "经济法基础" };
	public static String[] subjectTotals = { "25", "24" };
	public static int subjectId = subjectIds[0];
	public static int fatherClassId = 1;
	public static int examType = 1;
	public static int dagangFatherId = 1;
	public static int dagangVersion = 1;
	public static int pageSize = 100;
	public static boolean idSearchEnabled = true;
	public static String dataPath = Environment.getExternalStorageDirectory().getPath() + "/solnerel/kjcj";
	public static String databaseName = "cjdata.db";
	public static String cacheDir = dataPath + "/cache";

	// display
	public static int screenWidth = 720;
	public static int screenHeight = 1280;
	public static float density = 2.0f;
	public static float fontSize = 16.0f;
	public static boolean nightMode = false;

	/** The question database, null when it can't be opened; the caller closes it. */
	public static SQLiteDatabase openDatabase(Context context) {
		String path = dataPath;
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			path = "/data/data/com.solnerel.kaoshi.kjcj/databases";
		}
		try {
			return SQLiteDatabase.openDatabase(path + "/" + databaseName, null, SQLiteDatabase.OPEN_READWRITE);
		} catch (Exception e) {
			return null;
		}
	}

	/** The id the app and its server know this device by. */
	public static String getDeviceSn(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "0000000000000000" : id.toUpperCase();
	}

	public static void setStatusBarColor(Activity activity, int colorRes) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorRes));
		}
	}

	/** A crown beside a reply's author for a graded member. */
	public static void setLevelImage(ImageView view, int level) {
		view.setImageResource(R.drawable.golden_crown);
		view.setVisibility(level > 0 ? View.VISIBLE : View.GONE);
	}
}
