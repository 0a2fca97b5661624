/*
 * Shows the syllabus page for one class id in a WebView, taken either from the local dagang table
 * or from the server. onCreate reads classid and title from the intent and looks up the stored
 * row. A row with the same title is shown at once; a row with another title sets saveMode 1, a
 * missing row sets saveMode 2, and both start fetchFromServer. The fetch thread posts the response
 * or an error text to handler, which cleans the text, shows it, and then updates or inserts the
 * row according to saveMode. Content containing the goggeyehttp: marker is loaded as a URL, with
 * the marker removed, instead of as HTML.
 */
package com.solnerel.kaoshi.kjcj;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ui.AppConfig;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class Page_Daganginfo extends Activity{
	public WebView webView;
	public ListView listView;
	public String title;
	public String htmlContent;
	
	

	/**
	 * fetchFromServer sets these two fields before its thread starts, so they are in place when
	 * the handler receives a message.
	 */
	public LinearLayout progressLayout;
	public AnimationDrawable loadingAnimation;
	
	public int classId = 0;
	/**
	 * 0 means the stored row is shown and nothing is written; 1 means a row exists with another
	 * title and is updated; 2 means there is no row and one is inserted.
	 */
	public int saveMode = 0;
	public String pendingText;

	
	/**
	 * The message codes for a failed fetch and a fetched body.
	 */
	public final int msgError=0x109;
	public final int msgContent=0x108;

	@SuppressLint("HandlerLeak")
	public Handler handler = new  Handler() {
		@Override
		public void handleMessage(Message message) {
			if (!Thread.currentThread().isInterrupted()) {
				if(message.what== msgContent) {
					loadingAnimation.stop();
					progressLayout.setVisibility(View.GONE);	
					// The first and last characters are dropped, for example the quotes around a
					// response such as "<p>a</p>". Escaped line breaks are then removed, and
					// escaped quotes and backslashes are restored. Backslashes are restored last,
					// so an escaped backslash is not read again as part of another escape.
					String content=((String) message.obj).substring(1);
					content=content.substring(0, content.length() - 1);
					content=content.replace("\\r\\n","").replace("\\r", "").replace("\\n", "")
					.replace("\\\"","\"").replace("\\'","'").replace("\\\\","\\");

					if(content.contains("goggeyehttp:")){
						webView.loadUrl(content.replace("goggeyehttp:",""));
					}
					else{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
							// Sent as base64, so '+' stays '+' and a '#' (as in the colours) does
							// not end the page.
							webView.loadData(Base64.encodeToString(wrapHtml(content).getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
						}
						else {
							// URLEncoder turns spaces into '+', which this loadData path would
							// show literally, so they are turned back into spaces.
							webView.loadData(URLEncoder.encode(wrapHtml(content)).replaceAll("\\+", " "), "text/html; charset=utf-8", "utf-8");
						}
					}
					
					// The cleaned text, not the raw response, is stored, so a later visit with the
					// same title shows it without fetching.
					SQLiteDatabase db=AppConfig.openDatabase(Page_Daganginfo.this);
					if(db!=null) {
						if (saveMode == 1) {
							ContentValues values = new ContentValues();
							values.put("content",content);
							values.put("title",title);
							// The update matches on classid; saveMode 2 instead inserts a new row
							// carrying that classid.
							db.update("dagang", values, "classid=" +classId, null);
						} 
						else if (saveMode == 2) {
							ContentValues values = new ContentValues();
							values.put("content",content);
							values.put("title",title);
							values.put("classid",classId);
							db.insert("dagang",null,values);
						}
						if(db!=null)db.close();
					}

				} else if (message.what == msgError) {
					loadingAnimation.stop();
					progressLayout.setVisibility(View.GONE);
					Toast.makeText(Page_Daganginfo.this,(String) message.obj, Toast.LENGTH_LONG).show();
				}
			}
			super.handleMessage(message);
		}
	};

	@SuppressLint("NewApi")
	public void onCreate(Bundle instance) {
		super.onCreate(instance);
		setContentView(R.layout.page_webinfo);
		 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
        //版本大于=8.0的窄屏幕风格的处理
   	 if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
   		  DisplayMetrics displayMetrics = new DisplayMetrics();
             getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
             int width = displayMetrics.widthPixels;
             int height=displayMetrics.heightPixels;
             float hf=height;
             float wf=width;
             double aspectRatio=hf/wf;
   		  if(aspectRatio>1.8 ||aspectRatio<0.55 ){
   		         AppConfig.setStatusBarColor(Page_Daganginfo.this,R.color.topbanner);
   		  }
   	   }

		Bundle bundle = getIntent().getExtras();
		// classid falls back to 0 when the extra is absent.
		classId = bundle.getInt("classid");
		title = bundle.getString("title");
		
		((TextView) findViewById(R.id.class_name)).setText(title);
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		}
		else {
			webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		}
		
		SQLiteDatabase db = AppConfig.openDatabase(this);
		if(db==null){
			Toast.makeText(Page_Daganginfo.this, "数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！", Toast.LENGTH_LONG).show();
			Page_Daganginfo.this.finish();
			return;	
		}
		
		try{
			Cursor cs = db.rawQuery(
							"select * from dagang where classid=" + classId+ " order by ID asc", null);
		
			if (cs.moveToFirst()) {
				// The stored content is used only when its title equals the requested one. A
				// different title counts as outdated and triggers a refetch.
				if(cs.getString(cs.getColumnIndex("title")).equals(title)){
					saveMode=0;
					String content = cs.getString(cs.getColumnIndex("content"));
					if(content.contains("goggeyehttp:"))
						webView.loadUrl(content.replace("goggeyehttp:",""));
					else{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
							webView.loadData(Base64.encodeToString(wrapHtml(content).getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
						}
						else {
							webView.loadData(URLEncoder.encode(wrapHtml(content)).replaceAll("\\+", " "), "text/html; charset=utf-8", "utf-8");
						}
					}	
				}
				else{
					saveMode=1;
					fetchFromServer();	
				}			
			}
			else {

				saveMode=2;
				fetchFromServer();	
			}
			if(cs!=null)cs.close();		
			}
		catch(Exception ex){
			}   
		// The database is closed here, before any fetch result arrives. The handler opens its own
		// connection for the write.
		if(db!=null)db.close();

		
		// 返回，回到上级界面
		ImageButton back_button = (ImageButton) findViewById(R.id.ImageButton_back);
		back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Page_Daganginfo.this.overridePendingTransition(
						android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
				Page_Daganginfo.this.finish();
			}
		});
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press finishes the page with a slide animation. Returning false
		// still lets the default key handling run.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			finish();
			overridePendingTransition(
					android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
		}
		return false;
	}	

	@Override
	public void onPause() {
		super.onPause();
		 // onPageEnd here pairs with onPageStart in onResume, under the same page name.
		 MobclickAgent.onPageEnd("Page_Webinfo");
		 MobclickAgent.onPause(this);
	}
	@Override
	public void onResume() {
		super.onResume();
		 MobclickAgent.onPageStart("Page_Webinfo");
		 MobclickAgent.onResume(this);
  }	
	/**
	 * Wraps body content in a page with a device-width viewport and fixed styles for headings,
	 * paragraphs, links, round b markers and images, so both loadData paths render it the same
	 * way.
	 */
	private String wrapHtml(String content) {

		 String header ="<head>"+ 
         "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> <style>"
         + "body{color:#505050;font-family:Helvetica Neue}"
         + "a{color:#505050;text-decoration:none}"
         + "t1{font-size:17px;padding:15px 0 15px 0;margin:15px 10px 5px 10px;color:#000;"
         +"background-image:-webkit-linear-gradient(90deg,#dddddd,#dddddd 50%,#f9f9f9 50%);"
         +"background-size:100%1px;background-repeat:no-repeat;background-position:bottom}"
         +"h3{font-size:17px;padding:15px 0 0 0;margin:15px 10px 5px 10px;color:#8b0009;"
         +"background-image:-webkit-linear-gradient(90deg,#dddddd,#dddddd 50%,#f9f9f9 50%);"
         + "background-size:100%1px;background-repeat:no-repeat;background-position:top}"
         +"h4{font-size:16px;padding:0 10px 0 30px}"
         +"p{font-size:16px;padding:0 6px 0 6px;line-height:24px;clear:both;text-align:justify;text-justify:inter-ideograph;color:#383838}"
         + "b{border-radius:40px;width:16px;height:16px;line-height:16px;font-size:12px;float:left;text-align:center;margin-right:5px;margin-top:2px;margin-left:-20px;font-family:Helvetica Neue;background:#5aa646;color:#fff;text-align:center}"
         + "b a{color:#fff;text-decoration:none}"
         + ".img{width:100%;text-align:center;font-size:12px;padding-top:15px}"
         + ".img img{margin-bottom:10px}"
         +"span{color:#C90}"
         + "</style></head>";
		return "<html>" +header + "<body>" + content + "</body></html>";
	}

	/**
	 * Shows the loading view and starts its animation, then fetches in a background thread. The
	 * body or a network error text comes back through handler, which stops the animation in both
	 * cases.
	 */
	private void fetchFromServer() {
		progressLayout = (LinearLayout) findViewById(R.id.progress);
		View loadingView = findViewById(R.id.pb);
		loadingView.setVisibility(View.VISIBLE);
		progressLayout.setVisibility(View.VISIBLE);
		loadingAnimation = (AnimationDrawable) loadingView.getBackground();
		loadingAnimation.start();
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				
				try {
					  // Connect and read each time out after 5000 ms. Any exception, including a
					  // timeout or an error status that makes getInputStream throw, goes to the
					  // catch and is reported as a network error.
					  URL url = new URL(AppConfig.baseUrl+"api/DagangInfo?appid="+AppConfig.appId+"&classid="+classId);
					  HttpURLConnection conn =(HttpURLConnection) url.openConnection();
					  conn.setDoInput(true);                     
					  conn.setConnectTimeout(5000);                   
				      conn.setRequestMethod("GET");                
					  conn.setReadTimeout(5000);
					  conn.connect();
				      InputStream is = conn.getInputStream();
				      StringBuffer sb = new StringBuffer();	
					  BufferedReader bf = new BufferedReader(new InputStreamReader(is));	  
				      String line = "";
				         // Lines are joined without separators, so real line breaks in the
				         // response are dropped. Only the escaped ones remain for the handler to
				         // remove.
				         while((line=bf.readLine())!=null){
				        	 sb.append(line);
				           }
				           
					String result = sb.toString();
						// The whole body travels in the message's obj. Nothing is saved until the
						// handler runs on the main thread.
						handler.sendMessage( handler.obtainMessage(msgContent, result));
					 
				} catch (Exception e) {
					handler.sendMessage( handler.obtainMessage(msgError, "网络错误！"));
				}				
			}
		});
		th.start();
	}

}
