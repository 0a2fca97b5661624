/*
 * Runs the app's start screen: it loads saved login and settings into the static AppConfig and
 * PayConfig fields, asks for privacy consent and storage/phone permissions, then moves on to the
 * intro or main screen. checkForUpdate runs on a worker thread. It copies the bundled question
 * database, moves old answers across and reads a remote XML config that can raise an upgrade
 * dialog. Worker threads never touch views: they post numbered messages to mainHandler
 * (navigation, dialogs, toasts) or to downloadHandler (APK download progress and the
 * answer-migration progress dialog). Leaving the splash needs two check-ins, the 3-second timer
 * message and the end of the config fetch, coordinated through splashReady, while navigated stops
 * later messages from navigating again.
 */
package com.solnerel.kaoshi.kjcj;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import check.SelfPermission;

import request.PermissionRequester;

import model.StartupTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ui.AppConfig;

import app.payment.VipActivateTask;
import app.payment.PayConfig;

public class Page_Index extends Activity {

    /**
     * Created in showDownloadPopup and used by downloadHandler messages 1 and 2, so those messages
     * only work once a download popup has been shown.
     */
    public PopupWindow downloadPopup;
    public TextView downloadStatusText;
    /**
     * Message 999 replaces this with a fresh dialog; messages 888 and 1000 act on whichever
     * instance is current at that moment.
     */
    public ProgressDialog updateDialog;
    public ProgressBar downloadProgressBar;
    /**
     * Filled from PackageInfo in onCreate and left at 0 if the lookup fails; it is compared with
     * savedVersion and with the remote version attribute.
     */
    public int versionCode;
    public int savedLogoVersion;
    /**
     * savedVersion and firstRun come from this activity's own preferences and are written back in
     * mainHandler case 1, so the intro screen shows once per new version code.
     */
    public int savedVersion;
    public boolean firstRun;
    /**
     * Rendezvous flag: the first of the timer and the config fetch to finish sets it, and the
     * second clears it and sends message 1.
     */
    public boolean splashReady = false;
    /**
     * Set as soon as navigation or the upgrade dialog starts, so late timer, timeout or fetch
     * results do nothing.
     */
    public boolean navigated = false;
    /**
     * True until old answers have been migrated into the database named by AppConfig.databaseName,
     * because the stored key includes that name.
     */
    public boolean checkOldData = false;
    /**
     * onCreate appends the version code, for example versionCode 57 gives the key yinsiopen57, so
     * consent is stored per app version and asked again after an upgrade.
     */
    public String privacyKey = "yinsiopen";
    /**
     * checkForUpdate appends a current-time query parameter to this address so each fetch bypasses
     * HTTP caches.
     */
    public static final String UPDATE_URL="http://updates.example/data/kjcj/yun20190118.xml";
    public String updateUrl = null;
    public String newVersionName =null;
    public String updateNotes = null;
    public String currentVersionName = null;
    /**
     * Matched in onRequestPermissionsResult; it is the only request code that method handles.
     */
    public static final int REQUEST_CODE = 1;
    public static byte[] DES_IV = {1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Hidden in onCreate and shown only with the upgrade dialog, so the user can skip to
     * navigation through message 1.
     */
    public Button enterButton;
    /**
     * onRequestPermissionsResult reads grantResults by position (0 phone state, 1 read storage),
     * so reordering this array changes which denial message is shown.
     */
    @SuppressLint("SimpleDateFormat")
	public String[] permissions = new String[]{
    		Manifest.permission.READ_PHONE_STATE,
    		Manifest.permission.READ_EXTERNAL_STORAGE,
    		Manifest.permission.WRITE_EXTERNAL_STORAGE
    		};
    
    	@SuppressLint("HandlerLeak")
       	public Handler mainHandler = new Handler(){
    		
    	    @Override
    		public  void handleMessage(Message msg) {
    	    	switch (msg.what) {
    	    	case 555:
    	    		// The logo view is only an anchor for showAtLocation; posting this with a
    	    		// delay rather than calling it from onCreate gives the window time to attach,
    	    		// which a PopupWindow needs.
    	    		showPrivacyPopup(Page_Index.this,findViewById(R.id.logo));
    	    		break;
    	    	case 333:
    	    		// Timer side of the rendezvous: if the config fetch already checked in,
    	    		// navigate now, otherwise mark this side as done.
    	    		if(navigated==false){
    	    			 if (splashReady) {
    	    				 splashReady=false; 
    	    				 Message message = new Message();
                       message.what = 1;
                       mainHandler.sendMessage(message);
                   } else {
                   	splashReady = true;
                   }
    	    		}
    	    		break;
    	    	case 666:
    	    		// Six-second timeout sent after migration: it navigates only if one side has
    	    		// already checked in and never sets the flag itself.
    	    		if(navigated==false){
    	    			 if (splashReady) {//启动界面已经显示
    	    				 splashReady=false; 
    	    				 Message message = new Message();
  		        	    		message.what = 1;
  		        	    		mainHandler.sendMessage(message);
   		                }
    	    		}
    	    		break;
    	    	case 888:
    	    		showPermissionPopup(Page_Index.this,findViewById(R.id.logo));
    	    		break;
    	    	case 1:
    	    		// Set before starting the next activity so any rendezvous message still queued
    	    		// becomes a no-op.
    	    		navigated = true; 
    	    		// For example, a saved ver of 56 with a current versionCode of 57 opens the
    	    		// intro even when first is already false.
    	    		if (firstRun||versionCode>savedVersion) {
      		        	Intent intent = new Intent();
      		        	intent.setClass(Page_Index.this, PageIntroduce.class);
      		        	Bundle mbundle = new Bundle();
      		        	mbundle.putInt("pagein", 0);
      		        	intent.putExtras(mbundle);
      		        	// getPreferences is the activity-private file read in onCreate, so these
      		        	// keys feed savedVersion and firstRun on the next launch.
      		        	SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
      		        	editor.putBoolean("first", false);
      		        	editor.putInt("ver", versionCode);
      		        	editor.commit();
      		        	startActivity(intent);
      		        	overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
      		        	Page_Index.this.finish();
      	        }else{
    	        	Intent intent = new Intent();
      		        	intent.setClass(Page_Index.this,MainActivity.class);
      		        	startActivity(intent);
      		        	overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
      		        	Page_Index.this.finish();
    	        }
    		        break;
    	    	case 3:
    	    		// The server marks line breaks in the notes with this token; they become CRLF
    	    		// before display.
    	    		updateNotes = replaceAllOccurrences(updateNotes,"*#68#*", "\r\n");
    	    		enterButton.setVisibility(View.VISIBLE);
    	    		// Marks navigation as handled so the pending 333/666 messages do not leave the
    	    		// screen while the dialog is open.
    	    		navigated = true;
    	    	 	AlertDialog.Builder ab = new AlertDialog.Builder(Page_Index.this)
    	    	 	.setTitle("升级提示")
    	    	 	.setMessage("检查到有新的软件版本，是否升级？"
    	    	 	+ "\n[当前版本]：" + currentVersionName
    	   			+ "\n[新的版本]：" + newVersionName
    	   			+ "\n[软件更新说明]：\n" + updateNotes)
    	    	 .setPositiveButton("直接下载", new DialogInterface.OnClickListener() {
    	    	 	@Override
    	    	 	public void onClick(DialogInterface dialog, int which) {
    	    	 		// updateUrl is only set when the remote version is newer; it stays null if
    	    	 		// the url attribute lookup did not run.
    	    	 		if (updateUrl != null) {//开始下载最新
    	    	 			showDownloadPopup(updateUrl);
    	    	 		} else {//获取安装地址失败了
    	    	 			showToast("获取升级地址失败！！");
    	    	 			Intent intent = new Intent();
    	    	 			intent.setClass(Page_Index.this,MainActivity.class);
    	    	 			startActivity(intent);
        					Page_Index.this.finish();
        					Page_Index.this.onDestroy();
        					System.gc();
    	    	 		}
    	    	 	}
				}).setNeutralButton("市场下载",new  DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the app's own store listing and leaves this screen and the dialog
						// in place.
						Uri uri=Uri.parse("market://details?id=com.solnerel.kaoshi.kjcj");  
						Intent intent=new Intent(Intent.ACTION_VIEW,uri);  
						startActivity(intent);
					}
				})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							// Cancelling skips the intro check and goes straight to the main
							// screen.
							public void onClick(DialogInterface dialog,int which) {
								// 取消跳转
								Intent intent = new Intent();
		    	 				intent.setClass(Page_Index.this,MainActivity.class);
		    	 				startActivity(intent);
    							Page_Index.this.finish();
    							Page_Index.this.onDestroy();
    							System.gc();
    							overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							}
						});
    	    	 	ab.create().show();
    	    		break;
    	    	case 1000:
    	    		
    	    		// Lets worker threads show a toast, since a Toast has to be created on the
    	    		// main thread.
    	    		showToast((String) msg.obj);
    	    		break;
    	    	case 2:
    	    		// Shown after a permission denial, with the reason text passed in msg.obj.
    	    		new android.app.AlertDialog.Builder(Page_Index.this)
					.setTitle("提示").setMessage((String)msg.obj)
					.setPositiveButton("开启权限",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							//请求赋予权限
							PermissionRequester.requestPermissions(Page_Index.this, permissions, REQUEST_CODE);
						}
					})
					.setNeutralButton("继续",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Continues without the permissions and without starting
							// checkForUpdate, so no database copy or config fetch happens on this
							// path.
							Message message = new Message();
		    				message.what = 1;
		    				mainHandler.sendMessage(message);
						}
					})
					.setNegativeButton("退出", new DialogInterface.OnClickListener() {
						@SuppressLint("SdCardPath")
						public void onClick(DialogInterface dialog,int which) {
							//退出程序
							android.os.Process.killProcess(android.os.Process.myPid());
							System.exit(0);
						}
					})
					.create().show();//显示对话框
    	    		break;
    	    	default:
    	    		break;
    	    	}
    	    }
    	};

    public Handler downloadHandler = new Handler(){
	    	@SuppressLint("ShowToast")
		    @Override
	    	public void handleMessage(Message msg) {
	    		// Progress and install messages are skipped if the main thread has been
	    		// interrupted; super.handleMessage still runs either way.
	    		if (!Thread.currentThread().isInterrupted()){
	        	switch (msg.what){
	            	case 1://更新进度
	                	// 计算百分比
	                	long count = msg.arg1 * 100L / msg.arg2;
	                	downloadProgressBar.setProgress((int) (count % 100));
	                	downloadStatusText.setText("已经下载：" + msg.arg1/1024 + "KB/" + msg.arg2/1024 + "KB");
	                	break;
	            	case 2://安装
	               		downloadPopup.dismiss();
	               		// msg.obj holds only the file name; the download thread saved it under
	               		// AppConfig.dataPath.
	               		String apkPath = AppConfig.dataPath + "/" + msg.obj;
	               		// The APK is only handed to the installer if its package name and signing
	               		// certificates match this installed app.
	               		if (hasSameSignature(apkPath)) {
	               			installApk(Page_Index.this, apkPath);
	               		} else {
	               			showToast("安装包校验失败！");
	               		}
	               		break;
	            	case -1://下载出错
	         	   		String error = msg.getData().getString("error");
	                	showToast(error);
	                	break;
	            	case 999://显示更新进度框
	            		// Posted by migrateAnswers from the worker thread; the dialog is not
	            		// cancelable, so only message 1000 removes it.
	            		updateDialog = new ProgressDialog(Page_Index.this);
	           			updateDialog.setCancelable(false);
	           			updateDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	           			updateDialog.setTitle("正在更新题库, 请勿关闭。");
	           			updateDialog.setProgress(0);
	           			updateDialog.setMax(100);
	           			updateDialog.show();	      
	           			break; 
	            	case 888://更新进度
	            		// arg1 is a percentage from 0 to 99 computed in migrateAnswers.
	            		updateDialog.setProgress(msg.arg1);    		    
	            		break;
	            	case 1000://移除进度条
	            		updateDialog.cancel();
	            		break;
	            	default:
	                	break;
	        	}
	    	  	}
	            super.handleMessage(msg);
	        }
    	};
    //下载进度等数据传递
    private void sendDownloadMessage(int what, int arg1, int arg2, Object obj){
        // Can be called from the download thread, since it only posts to downloadHandler.
        Message message = new Message();
        message.what = what;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = obj;
        downloadHandler.sendMessage(message);
    }
    
    @SuppressLint("SdCardPath")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.indexs);
        // On Android O and later the status bar is tinted; older versions hide it with the
        // fullscreen flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppConfig.setStatusBarColor(this, R.color.bgindex);
        }
        else 
        {
        	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);    
        }
        //强制为竖屏     
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        updateDialog = new ProgressDialog(this);
        //介绍内容
        showIntroAnimation();
        //登陆等基本信息
        SharedPreferences login = getSharedPreferences("mylogin", MODE_PRIVATE);
  		// Restores the login session into the static AppConfig fields, with anonymous defaults
  		// when no login has been saved.
  		AppConfig.cookie = login.getString("cookie", null);
  		AppConfig.phone = login.getString("phone", null);
  		AppConfig.userName = login.getString("username", "匿名账户"); 
  		AppConfig.password = login.getString("password", ""); 
  		AppConfig.loggedIn = login.getBoolean("login", false);
  		AppConfig.sex = login.getInt("sex", 0);
  		AppConfig.grade = login.getInt("grade", 0);
  		AppConfig.userId = login.getInt("userid", 0);
  		AppConfig.realNameState = login.getInt("shiming", 0);
		//初始配置
		SharedPreferences flag = getSharedPreferences("myflag", MODE_PRIVATE);
		// Each default is the value AppConfig or PayConfig already holds, so a missing key leaves
		// the built-in value unchanged.
		AppConfig.nightMode = flag.getBoolean("nightmode",false);
		AppConfig.fontSize = flag.getFloat("fontsize", 16);
		AppConfig.subjectId = flag.getInt("OursKemuID",AppConfig.subjectId);
		AppConfig.serviceQq = flag.getString("ServiceQQ",AppConfig.serviceQq);
    	AppConfig.baseUrl=flag.getString("httpurl", AppConfig.baseUrl);
		checkOldData = flag.getBoolean("ifCheckOldData"+AppConfig.databaseName, true);
		//VIP相关配置
		PayConfig.vipPlanList = flag.getString("priceinfo",PayConfig.vipPlanList);
		PayConfig.payType =  flag.getInt("moneymode",PayConfig.payType);
		AppConfig.adType=flag.getInt("ad",AppConfig.adType);
		PayConfig.vipLevel= flag.getInt("payver",0);
		
		PackageManager pm = getPackageManager();  
    	PackageInfo pinfo = null;
    	try {
    		// Must run before privacyKey is built and before the intro check, both of which use
    		// versionCode.
    		pinfo = pm.getPackageInfo(getPackageName(), 0);
    		versionCode=pinfo.versionCode; 
    		currentVersionName = pinfo.versionName;
    	} catch (android.content.pm.PackageManager.NameNotFoundException e1) {}
    	privacyKey+=versionCode; 
    	
        // Activity-scoped preferences, the same file mainHandler case 1 writes to.
        SharedPreferences logopre = getPreferences(MODE_PRIVATE);
        savedLogoVersion = logopre.getInt("logovertion", 0);
	    savedVersion = logopre.getInt("ver", 0);
	    firstRun = logopre.getBoolean("first", true);
	    SharedPreferences yinsi = getSharedPreferences("yinsi", MODE_PRIVATE);
        // True until the privacy popup's agree button stores false under this version's key.
        boolean runYinsi = yinsi.getBoolean(privacyKey, true);
        
    	
        new StartupTask(this).execute("ok");
 
        DisplayMetrics dm = new DisplayMetrics();
    	this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Width is stored as the shorter side and height as the longer, whatever the current
        // orientation.
        AppConfig.screenWidth=Math.min(dm.heightPixels, dm.widthPixels);
        AppConfig.screenHeight=Math.max(dm.heightPixels, dm.widthPixels);
        AppConfig.density=dm.density;
    	//跳转按钮
		enterButton = (Button)this.findViewById(R.id.enter);
		enterButton.setVisibility(View.GONE);
        enterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message message = new Message();
  	        	message.what = 1;
  	        	mainHandler.sendMessage(message);
			}
		});
       
        // With no consent stored for this version, only the privacy popup is scheduled;
        // permissions and checkForUpdate wait for its agree button.
        if (runYinsi) {
        	Message message = new Message();
        	message.what = 555;
        	mainHandler.sendMessageDelayed(message, 1000);
        	
      }else{
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    	    int writeResult = SelfPermission.check(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    	    // The phone-state result is discarded; only the storage permission decides whether the
    	    // permission popup is shown.
    	    SelfPermission.check(this, Manifest.permission.READ_PHONE_STATE);
    	    if ( writeResult != PackageManager.PERMISSION_GRANTED ) {
    	    	Message message = new Message();
        	    message.what = 888;
        	    mainHandler.sendMessageDelayed(message, 600);
	        	// Returning here defers checkForUpdate and the timer until
	        	// onRequestPermissionsResult grants the permissions.
	        	return;
        	}
    	}
    	// Starts the worker and, in parallel, the 3-second timer side of the rendezvous.
    	checkForUpdate(); 
        Message message = new Message();
        message.what = 333;
        mainHandler.sendMessageDelayed(message, 3000);
      }    
    }
    
	@Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
   
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Only the first back press of a key-down sequence opens the exit prompt, so holding the
    	// key does not stack dialogs.
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
    		new android.app.AlertDialog.Builder(this)
    		.setTitle("提示").setMessage("请确认是否完全退出程序！")
    		.setPositiveButton("退出", new DialogInterface.OnClickListener() {
    			@SuppressLint("SdCardPath")
				public void onClick(DialogInterface dialog,int which) {
    				//退出程序
    				android.os.Process.killProcess(android.os.Process.myPid());
    				System.exit(0);
    			}
    		}).setNegativeButton("取消", null).create().show();//显示对话框

    }
    	// Returns false for every key, including back after the prompt is shown.
    	return false;
    }

	@Override  
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE:
                // Both phone state and read storage must be granted to continue with the same
                // steps as onCreate's granted path.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {			
                	//检查更新
                	checkForUpdate(); 
                    Message message = new Message();
            	    message.what = 333;
            	    mainHandler.sendMessageDelayed(message, 3000);
                } else if (grantResults.length > 1 && grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                	// Read storage was denied, whatever the phone-state result.
                	mainHandler.sendMessage(mainHandler.obtainMessage(2, "您拒绝了开启读写手机存储空间权限，将导致无法载入练习题数据库到手机，本软件使用功能将会不正常！！！"));
                } else{
                	// Reached when only phone state was denied, and also when grantResults has
                	// fewer than two entries, such as a cancelled request.
                	mainHandler.sendMessage(mainHandler.obtainMessage(2, "您拒绝了读取手机IMEI权限，如果您是付费的VIP用户，将可能会无法开启VIP权限！"));
                }
                break;
        }
    }

    /**
     * Encrypts with DES in CBC mode using the fixed DES_IV and the key string's bytes, then
     * hex-encodes; PKCS5 padding rounds up to 8-byte blocks, so a 5-byte input gives 8 bytes or 16
     * hex characters.
     */
    public static String encryptDes(String encryptString, String encryptKey) throws Exception {
        IvParameterSpec iv = new IvParameterSpec(DES_IV);
        SecretKeySpec keySpec = new SecretKeySpec(encryptKey.getBytes(), "DES");
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
        byte[] encryptedData = cipher.doFinal(encryptString.getBytes());
        return bytesToHex(encryptedData);
    }

    /**
     * Reverses encryptDes with the same IV and key; an odd-length hex string makes hexToBytes
     * return null, which doFinal rejects with an exception that reaches the caller.
     */
    public static String decryptDes(String decryptString, String decryptKey) throws Exception {
        byte[] byteMi = hexToBytes(decryptString);
        IvParameterSpec iv = new IvParameterSpec(DES_IV);
        SecretKeySpec keySpec = new SecretKeySpec(decryptKey.getBytes(), "DES");
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
        byte[] decryptedData = cipher.doFinal(byteMi);
        return new String(decryptedData);
    }

    /**
     * Decodes each two-character pair as a base-16 byte, so "0aff" gives {0x0a, -1}; odd length
     * returns null, an empty string returns an empty array, and non-hex characters throw
     * NumberFormatException.
     */
    public static byte[] hexToBytes(String hexString) {
        if (hexString.length() % 2 == 1) {
            return null;
        }
        byte[] resultBytes = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length(); i += 2) {
            resultBytes[i / 2] = (byte) (Integer.decode("0x" + hexString.substring(i, i + 2)) & 0xFF);
        }
        return resultBytes;
    }

    /**
     * Lower-case hex with a leading zero for values below 16, so {10, -1} gives "0aff"; this is
     * the inverse of hexToBytes.
     */
    public static String bytesToHex(byte[] byteArray) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < byteArray.length; i++) {
            String tmp = Integer.toHexString(byteArray[i] & 0xFF);
            if (tmp.length() == 1)
                sb.append("0" + tmp);
            else {
                sb.append(tmp);
            }
        }
        return sb.toString();
    }

    /**
     * Literal (non-regex) replacement of non-overlapping matches from left to right: "a*#68#*b"
     * with CRLF gives "a", CRLF, "b"; text after the last match is appended unchanged.
     */
    public static String replaceAllOccurrences(String originalStr, String patternStr, String replaceStr) {
        StringBuffer sb = new StringBuffer();
        int index = 0;
        int lastEndIndex = 0;
        index = originalStr.indexOf(patternStr);
        while (index != -1) {
            sb.append(originalStr.substring(lastEndIndex, index));
            sb.append(replaceStr);
            lastEndIndex = index + patternStr.length();
            index = originalStr.indexOf(patternStr, lastEndIndex);
        }
        if (lastEndIndex < originalStr.length()) {
            sb.append(originalStr.substring(lastEndIndex));
        }
        return sb.toString();
    }

    /**
     * Must run on the main thread, because it initialises the share SDK and starts
     * uploadDeviceInfo; the slow work then continues on a new thread.
     */
    public void checkForUpdate() {
//===========================================友盟分享=============	
        UMShareAPI.get(this);
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);
     //  ====================================发送当前用户信息及VIP认证========
        uploadDeviceInfo(); 
        new Thread(new Runnable() {
        	@SuppressLint("SimpleDateFormat")
			@Override
        	public void run() {
        		// If the database cannot be put in place there is nothing to wait for, so the
        		// splash is left at once and the config fetch is skipped.
        		if (!copyDatabaseFromAssets()) {
        			splashReady = false; 
        			Message message = new Message();
        	    	message.what = 1;
       		    	mainHandler.sendMessage(message);
        		}else{
        		//==============================================
            		SharedPreferences.Editor flag= getSharedPreferences("myflag", MODE_PRIVATE).edit();
            		// Queued on the same editor as the config values below, so it is saved by
            		// whichever commit runs first.
            		flag.putString("saveimei",AppConfig.getDeviceSn(Page_Index.this));
            		// The flag is cleared only when migration reports success, so a missing old
            		// database or an unopenable target retries on the next launch.
            		if (checkOldData) {
                     if (Page_Index.this.migrateLocalAnswers()) {
    				flag.putBoolean("ifCheckOldData"+AppConfig.databaseName, false);
    				flag.commit(); // kept even when the config below can't be fetched
    			    }
                     }
            		//==============================================   
            	    Message msgSC = new Message();
                	// Fallback for a slow fetch: after six seconds this navigates if the timer has
                	// already checked in.
                	msgSC.what = 666;
                	mainHandler.sendMessageDelayed(msgSC, 6000);
                	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 
                	// Entity references in the downloaded XML are not expanded.
                	dbf.setExpandEntityReferences(false);
                   	Element root = null;
                    try{
                        URL url = new URL(UPDATE_URL + "?_=" + System.currentTimeMillis());
                        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();  
            			httpURLConnection.setDoInput(true);
            			// Five-second connect and read timeouts bound how long the fetch can hold
            			// the splash before the catch block checks in.
            			httpURLConnection.setReadTimeout(5000);
            			httpURLConnection.setConnectTimeout(5000);
            			httpURLConnection.setUseCaches(false);
            			httpURLConnection.connect();
                        InputStream is = httpURLConnection.getInputStream();
                        DocumentBuilder db = dbf.newDocumentBuilder(); 
                        Document dom = db.parse(is);
                        root = dom.getDocumentElement();
                        if (is!=null) is.close();
                        // All server settings are attributes of the first SYSINFO element.
                        Element sys=(Element)root.getElementsByTagName("SYSINFO").item(0);
                        
                        // getAttribute returns an empty string for a missing attribute, so
                        // Integer.valueOf throws; the rest of parsing, the version check and the
                        // commit are then skipped and the catch block checks in, but values
                        // already assigned stay in memory.
                        PayConfig.payType = Integer.valueOf(sys.getAttribute("moneymode")); 
                   		// Stored values are rewritten only when they differ from the current ones.
                   		if(PayConfig.vipLevel!= Integer.valueOf(sys.getAttribute("payver"))){
                   			PayConfig.vipLevel= Integer.valueOf(sys.getAttribute("payver"));
                   			flag.putInt("payver",PayConfig.vipLevel);
                   		}
                   		AppConfig.dagangVersion= Integer.valueOf(sys.getAttribute("dagangver"));
                   		flag.putInt("moneymode",PayConfig.payType);
                   		// An empty or absent attribute keeps the locally saved value rather than
                   		// clearing it.
                   		if(sys.getAttribute("priceinfo")!= null&& !sys.getAttribute("priceinfo").equals("")){
                   			PayConfig.vipPlanList=sys.getAttribute("priceinfo");
                   			flag.putString("priceinfo",PayConfig.vipPlanList);
                   		}
                   		if(AppConfig.adType!= Integer.valueOf(sys.getAttribute("ad"))){
                   			AppConfig.adType= Integer.valueOf(sys.getAttribute("ad"));
                   			flag.putInt("ad",AppConfig.adType);
                   		}
                   		AppConfig.bulu= Integer.valueOf(sys.getAttribute("bulu")); 
                   		if(sys.getAttribute("qq")!= null&& !sys.getAttribute("qq").equals("")){
                   			AppConfig.serviceQq=sys.getAttribute("qq");
                   			flag.putString("ServiceQQ",AppConfig.serviceQq);
                   		}
                   		// The attribute holds a bare host name; the http scheme and a trailing
                   		// slash are added to form the base address.
                   		if(sys.getAttribute("domain")!= null&& !sys.getAttribute("domain").equals("")){
                   			AppConfig.baseUrl="http://"+sys.getAttribute("domain")+"/";
                   			flag.putString("httpurl",AppConfig.baseUrl);
                   		}
                   		// Saves every preference change queued above in one commit.
                   		flag.commit();
                   		
                        int verCodeNow = Integer.valueOf(sys.getAttribute("version"));
                        // Same line-break token as the update notes, but replaced with LF then CR
                        // here.
                        PayConfig.orderNote = sys.getAttribute("payword").replace("*#68#*", "\n\r");
                        // An upgrade is offered only when the remote version code is strictly
                        // greater than the installed one.
                        if (verCodeNow > versionCode) {
                               updateUrl = sys.getAttribute("url");
                               newVersionName = sys.getAttribute("versionname");
                               // The notes are the text of SYSINFO's first child node.
                               updateNotes = sys.getFirstChild().getNodeValue();
               	    		   Message message = new Message();
                   	    	   message.what = 3;
              		    	   mainHandler.sendMessage(message);
                        } else {
                        	// No update: this is the fetch side of the rendezvous, mirroring
                        	// mainHandler case 333.
                        	if(navigated==false){
                        		if (splashReady) {
                   	    		   splashReady=false; 
                   	    		   Message message = new Message();
                   			       message.what = 1;
                   			       mainHandler.sendMessage(message);
                   	    		   } else {
                   	    		   splashReady = true;
                   	    		   }
                 	    		} 
                        }       
                    }catch (Exception e){
                    	 // Network, parse or number errors still count as a check-in, so the
                    	 // splash exits offline once the timer fires.
                    	 if(navigated==false){
                    		 if (splashReady) {
               	    		   splashReady=false; 
               	    		Message message = new Message();
               				message.what = 1;
               				mainHandler.sendMessage(message);
               	    		   } else {
               	    		   splashReady = true;
               	    		   }
             	    		} 
                    }
        		}	
            }
        }).start();
    }
    
    /**
     * Shows the full-screen consent popup anchored on the logo; agreeing continues with the same
     * permission check as onCreate, while declining can still enter the app without the update
     * flow.
     */
    public void showPrivacyPopup(Context mContext,View parent) {
		LayoutInflater layoutInflater =(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View barView = layoutInflater.inflate(R.layout.popup_private, null, false);
		final PopupWindow popwindow = new PopupWindow(barView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		popwindow.setAnimationStyle(R.style.PopupAnimation_alpha);
		popwindow.showAtLocation(parent, Gravity.CENTER, 0,0);
		
		TextView tint = (TextView) barView.findViewById(R.id.tint);
		tint.setText(Html.fromHtml("尊敬的用户，我们非常重视用户的隐私和个人信息保护，希望您仔细阅读《隐私政策》和《用户协议》，以便了解我们收集、使用、共享、存储信息的情况，以及对信息的保护措施。<br>\n"
		   + "本软件需要获取<strong><font color=#606060>读写设备存储空间</font></strong>权限用于在设备存储上读写题库数据库；获取<strong><font color=#606060>读取手机状态信息</font></strong>权限用于获取设备识别码与用户的VIP权限绑定。上述权限均不会默认开启，只有经过您的后续同意才会在为实现相应功能或服务时使用。<br>"
		   + "点击“同意并继续”可继续使用我们的产品及服务。若点击“不同意”则相关服务不可用。"));

		Button btn_ok = (Button) barView.findViewById(R.id.btnOk);
		 btn_ok.setOnClickListener(new View.OnClickListener() {
		 @Override
		 public void onClick(View v) {
			 // The consent is stored under the per-version privacyKey before anything else, so the
			 // popup is not shown again for this version even if permissions are then refused.
			 popwindow.dismiss();
			 SharedPreferences.Editor yinsi = getSharedPreferences("yinsi", MODE_PRIVATE).edit();
			 yinsi.putBoolean(privacyKey, false);
			 yinsi.commit();
			 // Unlike onCreate, both storage and phone-state permissions must already be granted
			 // here to skip the permission popup.
			 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	    int writeResult = SelfPermission.check(Page_Index.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	    	    int phoneResult = SelfPermission.check(Page_Index.this, Manifest.permission.READ_PHONE_STATE);
	    	    if ( writeResult != PackageManager.PERMISSION_GRANTED||phoneResult != PackageManager.PERMISSION_GRANTED) {
	    	    	showPermissionPopup(Page_Index.this,findViewById(R.id.logo));
		        	return;
	        	}
	    	}
	    	checkForUpdate(); 
	        Message message = new Message();
	        message.what = 333;
	        mainHandler.sendMessageDelayed(message, 3000);
		 }
		});

		Button btn_back = (Button) barView.findViewById(R.id.btnBack);
		btn_back.setOnClickListener(new View.OnClickListener() {
		@Override
		 public void onClick(View v) {
			// The positive button only closes this prompt and leaves the consent popup open.
			new android.app.AlertDialog.Builder(Page_Index.this)
			.setTitle("提示").setMessage("您拒绝了隐私政策及权限开启，继续使用会造成部分功能无法开启，是否继续使用本应用程序？")
			.setPositiveButton("再想想", null)
			.setNeutralButton("继续", new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface arg0, int arg1) {
    					Message message = new Message();
    					message.what = 1;
    					mainHandler.sendMessage(message);
    				}
    			})
    		.setNegativeButton("退出", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog,int which) {
    					android.os.Process.killProcess(android.os.Process.myPid());
    					System.exit(0);
    				}
    			}).create().show();
			}
		});
		Button btn_yinsi = (Button) barView.findViewById(R.id.btnYinsi);
		btn_yinsi.setOnClickListener(new View.OnClickListener() {
		 @Override
		 public void onClick(View v) {
		 // Opens the web page screen with the privacy policy address and title as extras.
		 Intent intent = new Intent();
		 Bundle mbundle = new Bundle();
		 intent.setClass(Page_Index.this,Page_WebDis.class);
		 mbundle.putString("url", AppConfig.privacyUrl);
		 mbundle.putString("name", "隐私政策");
		 intent.putExtras(mbundle);
		 startActivity(intent);
		 }
		});
		Button btn_user = (Button) barView.findViewById(R.id.btnUSER);
		btn_user.setOnClickListener(new View.OnClickListener() {
		 @Override
		 public void onClick(View v) {
		 Intent intent = new Intent();
		 Bundle mbundle = new Bundle();
		 intent.setClass(Page_Index.this,Page_WebDis.class);
		 mbundle.putString("url", AppConfig.agreementUrl);
		 mbundle.putString("name", "用户协议");
		 intent.putExtras(mbundle);
		 startActivity(intent);
		 }
		});
	}
    
    /**
     * Explains the permissions before the system request; its OK button is the path into
     * onRequestPermissionsResult.
     */
    public void showPermissionPopup(Context mContext,View parent) {
		LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View barView = layoutInflater.inflate(R.layout.pop_quanxian, null, false);
		final PopupWindow popwindow = new PopupWindow(barView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		popwindow.setAnimationStyle(R.style.PopupAnimation_alpha); 
		popwindow.showAtLocation(parent, Gravity.CENTER, 0,0);
		Button btn_saveflag = (Button) barView.findViewById(R.id.btnOk);
		btn_saveflag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			 	popwindow.dismiss();
			 	// The popup is dismissed first so the system permission dialog is not covered.
			 	PermissionRequester.requestPermissions(Page_Index.this, permissions,REQUEST_CODE);
			}
		}); 
		Button btn_yinsi = (Button) barView.findViewById(R.id.btnYinsi);
		btn_yinsi.setOnClickListener(new View.OnClickListener() {
			 @Override
		  	 public void onClick(View v) {
		  	 Intent intent = new Intent();
		  	 Bundle mbundle = new Bundle();
		  	 intent.setClass(Page_Index.this,Page_WebDis.class);
		  	 mbundle.putString("url", AppConfig.privacyUrl);
		  	 mbundle.putString("name", "隐私政策");
		  	 intent.putExtras(mbundle);
		  	 startActivity(intent);
			}
    	});
		Button btn_user = (Button) barView.findViewById(R.id.btnUSER);
		btn_user.setOnClickListener(new View.OnClickListener() {
		 @Override
		  public void onClick(View v) {
		 Intent intent = new Intent();
		 Bundle mbundle = new Bundle();
		 intent.setClass(Page_Index.this,Page_WebDis.class);
		 mbundle.putString("url", AppConfig.agreementUrl);
		 mbundle.putString("name", "用户协议");
		 intent.putExtras(mbundle);
		 startActivity(intent);
		 }
		});
	}
    
    /**
     * Holds one answered question from the old database: source table, question id, chosen answer
     * and favourite value, copied between databases by migrateAnswers.
     */
    public class AnswerRecord {

        public int myAnswer, quesId, fav;
        public String tableName;

        public void setTableName(String s) {
            tableName = s;
        }

        public void setFav(int n) {
            fav = n;
        }

        public void setMyAnswer(int n) {
            myAnswer = n;
        }

        public void setQuesId(int s) {
            quesId = s;
        }

        public String getTableName() {
            return tableName;
        }

        public int getMyAnswer() {
            return myAnswer;
        }

        public int getQuesId() {
            return quesId;
        }

        public int getFav() {
            return fav;
        }
    }

    /**
     * Returns false when no old database file exists or it cannot be opened, which keeps
     * checkOldData set.
     */
    private boolean migrateLocalAnswers() {
        SQLiteDatabase oldAnswerDb = openDatabase(Page_Index.this);
        boolean migrateSuccess = false;
        if (oldAnswerDb != null)
            migrateSuccess = migrateAnswers(oldAnswerDb);
        return migrateSuccess;
    }
    //向服务器发送激活数据
    @SuppressLint("SimpleDateFormat")
	private void uploadDeviceInfo(){
    	// Expires VIP status when the saved expiry date (yyyy-MM-dd) is before today, then always
    	// sends the device serial to VipActivateTask.
    	SharedPreferences login = getSharedPreferences("myflag", MODE_PRIVATE);
    	String QXDate=login.getString("qixiandate", null);
    	if(QXDate!=null){
    		int dates = 0;
			try {
				// A parse failure leaves dates at 0, which counts as not expired.
				Date fromDate=new SimpleDateFormat("yyyy-MM-dd").parse(QXDate);
				Date toDate =new Date();
				dates=daysBetween(toDate,fromDate);
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
    		// daysBetween(today, expiry) is negative only when the expiry day is earlier than
    		// today; for example an expiry two days ago gives -2.
    		if(dates<0){
    			//权限文件时间已到
    			new VipActivateTask(Page_Index.this,true).expireVip();
    		}
    	}
    	//读取手机识别码发送激活码
		String ymei=AppConfig.getDeviceSn(Page_Index.this);
		new VipActivateTask(Page_Index.this,true).execute(ymei);
    }
//===================================
    @SuppressLint({ "ShowToast", "SdCardPath" })
	private boolean copyDatabaseFromAssets() {
    	// Uses AppConfig.dataPath when external storage is mounted and the app's internal
    	// databases folder otherwise.
    	String DatabasePath = AppConfig.dataPath;
    	if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    		DatabasePath = "/data/data/com.solnerel.kaoshi.kjcj/databases";
    	}
    	try {
    		String databaseFilename = DatabasePath + "/" + AppConfig.databaseName;
            File dirf = new File(DatabasePath);
        	// Creates the folder first, since FileOutputStream fails when the parent directory is
        	// missing.
        	if (!dirf.exists()) {
        	    dirf.mkdirs();
        	}
        	File myFile = new File(databaseFilename);
        	// The bundled database is copied only when no file exists, so an existing copy and its
        	// saved answers are never overwritten.
        	if (!myFile.exists()) {
        		InputStream is = getAssets().open("picture/cjdata.db");
    	        FileOutputStream fos = new FileOutputStream(databaseFilename);
    	        byte[] buffer = new byte[1024];
    	        int count = 0;
                // Streams the asset in 1 KB chunks.
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }
                fos.flush();
                fos.close();
                is.close();
        	}
        	return true;
    	} catch (Exception e) {
    		 // Reports the failure through mainHandler, because this runs on the worker thread.
    		 mainHandler.sendMessage(mainHandler.obtainMessage(1000, "拷贝数据库失败！"));
    		 return false;
    	}
    }
 //=================
    private boolean hasSameSignature(String apkPath) {
        // Accepts the downloaded archive only if it parses, carries this app's package name and
        // has exactly the same set of signing certificates as the installed app; any exception
        // counts as a mismatch.
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                    || !getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            // Comparing as sets ignores the order in which certificates are listed.
            return new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Hands the APK to the system installer; on Android 7.0 and later a file path cannot be shared
     * directly, so a content URI is used instead.
     */
    public void installApk(Context context, String filePath){
    	Intent intent  = new Intent(Intent.ACTION_VIEW);
    	File file = new File(filePath); 
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//7.0以上
    	// The authority must match a FileProvider declared for this package with the .fileProvider
    	// suffix, or getUriForFile throws.
    	Uri apkUri = FileProvider.getUriForFile(context, getPackageName() + ".fileProvider",file);
    	intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);   	
    	intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
    	}else{
    		// Older versions share the plain file URI and start the installer in a new task.
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
    	}
    	startActivity(intent); 
    	}
    
    
    @SuppressLint("ShowToast")
	public void showToast(String txt){ 
    	// Main thread only; callers on worker threads use mainHandler message 1000.
    	Toast.makeText(Page_Index.this, txt, Toast.LENGTH_SHORT).show(); 
    }
   
    /**
     * Gives the intro text its font from the light.otf asset and starts its entrance animation.
     */
    private void showIntroAnimation(){
    	TextView t = (TextView) findViewById(R.id.jieshao);
    	Typeface fontFace = Typeface.createFromAsset(getAssets(), "light.otf");
    	t.setTypeface(fontFace);
    	Animation popAnim = AnimationUtils.loadAnimation(Page_Index.this, R.anim.popup_jieshao);
    	t.startAnimation(popAnim);
    }
    
    /**
     * Shows a popup 90 percent of the screen width (1080 px gives 972 px) and downloads the APK on
     * a new thread, reporting through downloadHandler.
     */
    public void showDownloadPopup(final String downloadUrl) {
		LayoutInflater layoutInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View barView = layoutInflater.inflate(R.layout.popup_download, null,
				false);
		downloadPopup=new PopupWindow(barView, AppConfig.screenWidth*9/10,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		downloadProgressBar = (ProgressBar) barView.findViewById(R.id.down_pb);
		downloadStatusText = (TextView) barView.findViewById(R.id.tv);
		Button btn_tocode = (Button) barView.findViewById(R.id.BtnCancel);
		btn_tocode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel only closes the popup; the download thread keeps running.
				downloadPopup.dismiss();
			}
		});
		downloadPopup.setAnimationStyle(R.style.PopupAnimation);
		downloadPopup.showAtLocation((View) Page_Index.this.findViewById(R.id.logo),
				Gravity.CENTER, 0, 0);
			new Thread() {
            @Override
            public void run() {
                int count;
                int downLoadFileSize = 0;
                // A millisecond time stamp keeps each download's file name distinct.
                String downLoadFileName = System.currentTimeMillis() + ".apk";
                try {
                    URL url = new URL(downloadUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(5 * 1000);
                    conn.setConnectTimeout(5 * 1000);
                    conn.setRequestProperty("Charset", "UTF-8");
                    conn.setRequestMethod("GET");
                    InputStream is;
                    FileOutputStream fileOutputStream = null;
                    // Any status other than 200 sends no message, so the popup just stays open.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // 获取文件大小
                        int fileSize = conn.getContentLength();
                        is = conn.getInputStream();
                        if (is != null) {
                            File file = new File(AppConfig.dataPath, downLoadFileName);
                            fileOutputStream = new FileOutputStream(file);

                            byte[] buf = new byte[1024];
                            // 写入到文件中
                            while ((count = is.read(buf)) != -1) {
                                fileOutputStream.write(buf, 0, count);
                                // 累计下载的文件大小
                                downLoadFileSize = downLoadFileSize + count;

                                // Sent after every chunk with bytes so far and the Content-Length,
                                // which drive the percentage in downloadHandler.
                                sendDownloadMessage(1, downLoadFileSize, fileSize,
                                        null);
                            }
                            is.close();
                        }
                        // Passes only the file name; downloadHandler rebuilds the full path from
                        // AppConfig.dataPath.
                        sendDownloadMessage(2, 0, 0, downLoadFileName);
                        if (fileOutputStream != null) {
                            fileOutputStream.flush();
                            fileOutputStream.close();
                        }
                    }
                } catch (Exception e) {
                    // Reports any network or file error through downloadHandler case -1.
                    sendDownloadMessage(-1, 0, 0, null);
                }
            }
        }.start();
    }
    /**
     * Returns whole calendar days from smdate to bdate after cutting both back to midnight in the
     * default time zone; negative when bdate is earlier.
     */
    public int daysBetween(Date smdate,Date bdate){
    	Calendar cal = Calendar.getInstance();
        cal.setTime(smdate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        smdate = cal.getTime();
        cal.setTime(bdate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        bdate = cal.getTime();
        // For example 23:00 one day and 01:00 the next both become midnight, 86,400,000 ms apart,
        // which gives 1.
        long between_days = (bdate.getTime() - smdate.getTime()) / (1000 * 3600 * 24);
        return (int) (between_days);
    }
    
    /**
     * Opens this app's system settings page, using the details-settings action on Gingerbread and
     * later and the old settings component on Froyo and earlier.
     */
    private void openAppSettings(Context mContext) {
		Intent appIntent = new Intent();
		appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			appIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			appIntent.setData(Uri.fromParts("package", getPackageName(), null));
		} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			appIntent.setAction(Intent.ACTION_VIEW);
			appIntent.setClassName("com.android.settings",
					"com.android.settings.InstalledAppDetails");
			appIntent.putExtra("com.android.settings.ApplicationPkgName",
					getPackageName());
		}
		startActivity(appIntent);
	}
    @SuppressLint("SdCardPath")
	public void deleteOldDatabases(){
    	 // Deletes the two older fixed-name question databases and their journal files from the
    	 // same folder copyDatabaseFromAssets uses; errors are ignored.
    	 try {
         	String DatabasePath = AppConfig.dataPath;
         	if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
         		DatabasePath = "/data/data/com.solnerel.kaoshi.kjcj/databases";
         	}
    		 String DatabaseNew=DatabasePath+"/data20191222.db";
    		 String DatabaseOld=DatabasePath+"/data20190813.db";
    		 String DatabaseJornalNew=DatabasePath+"/data20191222.db-journal";
    		 String DatabaseJornalOld=DatabasePath+"/data20190813.db-journal";
    		 //题库
    		 File myFilenew = new File(DatabaseNew);
    		 File myFileOld = new File(DatabaseOld);
    		 File myFilenewj = new File(DatabaseJornalNew);
    		 File myFileOldj = new File(DatabaseJornalOld);
    		 if (myFilenew.exists()) {  
       			myFilenew.delete();
       		 }
    		 if (myFileOld.exists()) {  
    			 myFileOld.delete();
        	 }
    		 if (myFilenewj.exists()) {  
        		myFilenewj.delete();
        	 }
    		 if (myFileOldj.exists()) {  
        		myFileOldj.delete();
        	 }
         }
         catch (Exception e)
         {}
    }
    

	/**
	 * Opens an older-format database from the data folder, preferring data20191222.db over
	 * data20190813.db, and returns null if neither exists or opening fails.
	 */
	@SuppressLint("SdCardPath")
	public static SQLiteDatabase openDatabase(Activity context) {
		String DatabasePath = AppConfig.dataPath;
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			DatabasePath = "/data/data/com.solnerel.kaoshi.kjcj/databases";
		}
		String DatabaseNew=DatabasePath+"/data20191222.db";
    	String DatabaseOld=DatabasePath+"/data20190813.db";
    	File myFilenew = new File(DatabaseNew);
   		File myFileOld = new File(DatabaseOld);
    	// Existence is checked first, so openOrCreateDatabase never creates a new file here.
    	if (myFilenew.exists()) {  
    		try {
    			return SQLiteDatabase.openOrCreateDatabase(DatabaseNew, null);
  		    } catch (Exception e) {
  		    	return null;
  	     		}
       	}else if (myFileOld.exists()) {  
    		try {
			    return SQLiteDatabase.openOrCreateDatabase(DatabaseOld, null);
		     }
		    catch (Exception e) {
		    	return null;
	     		}
    	}
         return null;
     }
    
    /**
     * Copies answers and favourites from the old database into the current one, showing progress
     * through downloadHandler; a false return keeps the migration pending for the next launch.
     */
    private boolean migrateAnswers(SQLiteDatabase db) {
        //进行数据拷贝
      	downloadHandler.sendMessage(downloadHandler.obtainMessage(999, null));
        String[] tableName = {
                "exam", "zhenti"
        };

        List<AnswerRecord> listARecord = new ArrayList<AnswerRecord>();

        Cursor c = null;
        for (int i = 0; i < tableName.length; i++) {
            // Errors are handled per table, so a table missing from the old database adds no
            // records and does not stop the other one.
            try {
                // Rows with myanswer -1 are skipped, so only answered questions are carried over,
                // in id order.
                String sql = "select quesid,myanswer,fav from " + tableName[i] + " where myanswer<>-1 order by id asc";
                c = db.rawQuery(sql, null);
                if (c.moveToFirst()) {
                    do {
                        AnswerRecord aRecord = new AnswerRecord();
                        aRecord.setQuesId(c.getInt(c.getColumnIndex("quesid")));
                        aRecord.setFav(c.getInt(c.getColumnIndex("fav")));
                        aRecord.setMyAnswer(c.getInt(c.getColumnIndex("myanswer")));
                        aRecord.setTableName(tableName[i]);
                        listARecord.add(aRecord);
                    } while (c.moveToNext());
                }
            } catch (Exception e) {

            } finally {
                try {
                    if (c != null)
                        c.close();
                } catch (Exception e2) {

                }
            }
        }

        // The old database is closed before the target is opened, since both may be in the same
        // folder.
        db.close();

        int nCount = listARecord.size();
        // Nothing to copy still counts as success, so the flag is cleared and the check is not
        // repeated.
        if (nCount == 0) { 
        	//关闭进度条
        	downloadHandler.sendMessage(downloadHandler.obtainMessage(1000, null));
        	return true;
        }
        SQLiteDatabase saveDB = AppConfig.openDatabase(this);
        if (saveDB == null) {
            //关闭进度条	
        	downloadHandler.sendMessage(downloadHandler.obtainMessage(1000, null));
        	return false;
        }

        for (int i = 0; i < nCount; i++) {
            ContentValues uCValues = new ContentValues();
            uCValues.put("myanswer", listARecord.get(i).getMyAnswer());
            // fav is written only when nonzero, so a favourite already set in the target is never
            // cleared by an unmarked old row.
            if (listARecord.get(i).getFav() != 0) {
                uCValues.put("fav", listARecord.get(i).getFav());
            }
            saveDB.update(listARecord.get(i).getTableName(), uCValues, "quesid=" + listARecord.get(i).getQuesId(), null);
            // Reports on every tenth row; with 250 rows, i = 120 gives 48 percent, and the value
            // stays below 100 because i is always less than nCount.
            if (i % 10 == 0) {
                Message message = new Message();
        		message.what = 888;
        		message.arg1 = i * 100 / nCount;
        		downloadHandler.sendMessage(message);
            }
        }

        saveDB.close();
        listARecord.clear();

        //关闭进度条		
        downloadHandler.sendMessage(downloadHandler.obtainMessage(1000, null));
        return true;
    }
   
  }
