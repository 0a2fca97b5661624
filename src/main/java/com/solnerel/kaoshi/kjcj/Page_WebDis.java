/*
 * Shows a web page named by the launching intent in a WebView, with a title and, when mode is 10,
 * a bar for agreeing to or withdrawing from the privacy terms. The Chrome client turns JavaScript
 * alerts into native dialogs, and PageWebClient shows the loading animation while each page loads.
 * It also sends mailto, geo and tel links to other apps. Agreeing only closes the screen.
 * Withdrawing, after a confirmation dialog, stores a version-suffixed flag and clears the saved
 * login. It then resets the user fields in AppConfig, finishes this screen and MainActivity, and
 * has restartHandler kill the process 300 ms later.
 */
package com.solnerel.kaoshi.kjcj;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ui.AppConfig;

//应用程序隐私声明/协议
public class Page_WebDis extends Activity {
	public WebView webView;//页面内容
	/**
	 * Its background must be an AnimationDrawable, because onCreate casts it; PageWebClient starts
	 * and stops that same animation.
	 */
	public View loadingView;
	public AnimationDrawable loadingAnimation;
	//应用隐私许可
	public String privacyKey="yinsiopen";
	
	@SuppressLint("SetJavaScriptEnabled") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设置页面样式
		setContentView(R.layout.page_htmldis);
		// 设置为竖屏模式
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        //android8.0以上设置状态栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	DisplayMetrics dm = new DisplayMetrics();        	
        	Display display = getWindowManager().getDefaultDisplay();
        	display.getRealMetrics(dm);  	
        	int w=dm.widthPixels;
        	int h=dm.heightPixels;
        	// For example, 1080x2340 gives 2.17, which is above 1.8, so the status bar is
        	// coloured; 1080x1920 gives 1.78, so it is left alone.
        	double aspectRatio=(float)h/w;        	
        	if((aspectRatio>1.8)||(aspectRatio<0.55))
        		AppConfig.setStatusBarColor(this, R.color.topbanner);
        }	

		//获取页面信息
		Intent intent=getIntent();
		// Reads the extras "url" and "name" and an optional "mode", which defaults to 0.
		Bundle  bundle=intent.getExtras(); 
		String url = bundle.getString("url");//获取网址
		String name = bundle.getString("name");//获取标题
		int mode = bundle.getInt("mode", 0);//用于判断页面数据来源
		LinearLayout xuanze=(LinearLayout)findViewById(R.id.xuanze);
		// Only mode 10 shows the agree/decline bar; any other value hides it, so the page is
		// view-only.
		if(mode==10)
			xuanze.setVisibility(View.VISIBLE);
		else
			xuanze.setVisibility(View.GONE);
		
		loadingView = findViewById(R.id.loading_progressBar);//绑定加载图标
		loadingView.setVisibility(View.VISIBLE);
		// The animation starts before the first load, and onPageFinished stops it.
		loadingAnimation = (AnimationDrawable) loadingView.getBackground();		//加载图片动画
		loadingAnimation.start();				
        
		TextView txt_name = (TextView) findViewById(R.id.txt_name);//绑定标题控件
		txt_name.setText(name);		
		
		//页面内容显示
		webView = (WebView) findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.loadUrl(url);
	
        //重载WebChromeClient
		webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                    final JsResult result) {
            	// The dialog cannot be cancelled, so the page's alert returns only after OK calls
            	// result.confirm().
            	new AlertDialog.Builder(Page_WebDis.this).setTitle("提示信息").setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        result.confirm();
                                    }
                                }).setCancelable(false).create().show();
                // Returning true tells the WebView that this dialog handles the alert, so the
                // default one is not shown.
                return true;
            }

        });
		
		webView.setWebViewClient(new PageWebClient());
		
		//返回键
		ImageButton btnBack = (ImageButton) findViewById(R.id.ImageButton_back); 
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Steps back through the WebView history first; the screen closes only when there
				// is nothing left to go back to.
				if (webView.canGoBack()) {// Webview跳转到上一页面
					webView.goBack();
				} else {					
			        overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
					finish();
				}			
			}
		});
		
		//同意使用
		Button btnOk=(Button) findViewById(R.id.btnOk);
		// Nothing is stored on agreement; the screen just closes.
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {					
				//同意隐私条款
		        overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
				finish();
			}
		});
		
		//不同意使用，退出应用
		Button btnCancel=(Button) findViewById(R.id.btncancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		
				AlertDialog dialog = new AlertDialog.Builder(Page_WebDis.this)
				.setTitle("提示")
				.setMessage("您撤回同意后，本APP将退出登录并退出，相关已经被您同意开启的权限您可以进入系统设置中关闭，是否继续？")
				.setPositiveButton("取消", null)
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {	
						
						//隐私许可标记附加版本号
						try {
							// With versionCode 12 the key becomes "yinsiopen12"; if the lookup
							// fails, the key stays "yinsiopen".
							PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
							privacyKey=privacyKey +packageInfo.versionCode;
						} catch (PackageManager.NameNotFoundException e) {}							
						
				        SharedPreferences mysp_yinsi= getSharedPreferences("yinsi", MODE_PRIVATE);
				        SharedPreferences.Editor editor = mysp_yinsi.edit();		           	            		
				        editor.putBoolean(privacyKey, true);
				        // commit() writes synchronously, so the flag reaches storage before the
				        // process is killed below.
				        editor.commit();
						
						
						//移除登录账号等保存信息
				        SharedPreferences mysp = getSharedPreferences("mylogin", MODE_PRIVATE);
				        SharedPreferences.Editor editor1 = mysp.edit();		           	            		
				        // Removes every entry in the "mylogin" preferences, not only the account
				        // fields.
				        editor1.clear();
				        editor1.commit();

						// Puts the shared in-memory user state back to the anonymous, logged-out
						// values.
						AppConfig.cookie=null;
						AppConfig.userName="匿名用户";
						AppConfig.userAvatar="qian";
						AppConfig.loggedIn=false;
						AppConfig.userRole=0;
						AppConfig.grade=0;
						AppConfig.phone=null;
						AppConfig.userId=0;
						MainActivity.instance.finish();
						finish();
						
						
				        Message msg = new Message();
				        msg.what = 1;
				        // The message is handled on the main thread 300 ms after both finish()
				        // calls have been made.
				        restartHandler.sendMessageDelayed(msg, 300);		
					}
				})
				.create();
				dialog.show();
			}
		});	//不同意使用，退出应用
	}
	
    /**
     * Kills this app's own process by its pid; System.exit runs only if the kill has not already
     * ended the process.
     */
    private void killProcess() {		
        int id = android.os.Process.myPid();
        android.os.Process.killProcess(id);
        System.exit(0);	
	}
	
	//延时重启应用
	public Handler restartHandler = new Handler() {
        public void handleMessage(Message msg) {
			// Only message code 1 shows the toast and kills the process; any other code is
			// ignored.
			if (msg.what == 1) {
 				Toast.makeText(Page_WebDis.this, "正在重启应用...", Toast.LENGTH_SHORT).show();	
 				killProcess();
 			}
        } 	
	};
	
	/**
	 * Reads until read() returns -1 and joins all chunks, decoded once, so a character split
	 * between chunks stays whole. An empty stream gives "". The stream is not closed here.
	 */
	public String readStream(InputStream is) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] bytes = new byte[4096];
		while (true) {
			int hasRead = is.read(bytes);
			if (hasRead == -1) {
				break;
			}else{
				buffer.write(bytes, 0, hasRead);
			}
		}
		// toString() decodes with the platform default charset.
		return buffer.toString();//将字节转换为字符串
	}
	
	//网页加载类
    public class PageWebClient extends WebViewClient{
    	//页面初始化
    	@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Runs for every load, including links handled below, so the spinner comes back on
			// each navigation.
			loadingAnimation.start();				
			loadingView.setVisibility(View.VISIBLE);
		}
		
    	//点击网页元素
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Sets the cache mode back to default on every link the page follows.
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);				
			// These schemes open in another app through ACTION_VIEW. Every other URL loads in this
			// WebView, and returning true stops a second, default load.
			if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			} else {
				view.loadUrl(url);
			}
			return true;
		}
		
		//页面加载完成
    	@Override
		public void onPageFinished(WebView view, String url) {
			// Hides the spinner when a load finishes.
			loadingAnimation.stop();
			loadingView.setVisibility(View.GONE);
		}
	}

}
