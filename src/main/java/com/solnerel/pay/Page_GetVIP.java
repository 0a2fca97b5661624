/*
 * VIP purchase screen. It shows the app name, version and device SN, and copies the SN to the
 * clipboard. The get-VIP button starts VipCheckTask, and another opens a feedback popup that sends
 * an ErrorReportTask. The customer-service button picks a toast, a weekend popup or a direct chat
 * link by hour and weekday. At creation, checkPendingOrders reads the "myflag" preferences and,
 * while payapp is unset, starts tasks for any stored trade numbers. Both popups are inflated from
 * layouts, shown centred and created focusable.
 */
package com.solnerel.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.kaoshi.kjcj.R;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

import ui.AppConfig;

import app.payment.VipCheckTask;
import app.payment.VipActivateTask;
import app.payment.ErrorReportTask;
import app.payment.WxOrderTask;

public class Page_GetVIP extends Activity {
	
	/**
	 * Set once in onCreate and used by the copy button; the other buttons fetch the SN again.
	 */
	public String deviceSn;
	
	public void showToast(String msg)
	{
		Toast.makeText(Page_GetVIP.this, msg, Toast.LENGTH_SHORT).show();
	}
	
	//qq对话框
	public void showQqPopup(final Context context, View parent) {
	
	    //获取自定义布局文件的视图
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
	    View popupview = inflater.inflate(R.layout.popup_qqtint, null,false);
	    //创建PopupWindow实例,LayoutParams.MATCH_PARENT分别是宽度和高度
	    final PopupWindow popupWindow = new PopupWindow(popupview,LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
	    
	    popupWindow.setAnimationStyle(R.style.PopupAnimation_alpha);
	    //加上一个背景色，PopupWindow才能被隐藏
	    popupWindow.setBackgroundDrawable(new BitmapDrawable());
	    //显示PopupWindow
	    popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
	
	    //设置点击任意地方消失
	    popupview.setOnTouchListener(new OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	            		popupWindow.dismiss();
			            return false;
				      }  
	    });
	    
	    final TextView myview=(TextView)popupview.findViewById(R.id.tint);
	    
	    myview.setText(Html.fromHtml("周末是客服休息时间，您可以在<strong>QQ上给我们留言您遇到的问题</strong>，我们一定尽快回复进行处理！"));
	    
	    final Button btnok=(Button)popupview.findViewById(R.id.btnOk);
	    btnok.setOnClickListener(new OnClickListener() {
	    
    	@Override
    	public void onClick(View arg0) {
    		try {
    		       String url = "mqqwpa://im/chat?chat_type=wpa&uin="+AppConfig.serviceQq;
    		       // startActivity throws when no app handles the mqqwpa URI; the catch turns that
    		       // into a toast, and the popup stays open.
    		       startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    		     
    		      } catch (Exception e) {
    		       // 未安装手Q或安装的版本不支持
    		       showToast("需要安装了手机QQ，才能跳转。");
    		      }
    	}
    	});
	    
	    
	    final Button btncancel=(Button)popupview.findViewById(R.id.cancel);
	    btncancel.setOnClickListener(new OnClickListener() {
	    
    	@Override
    	public void onClick(View arg0) {
    		
    		popupWindow.dismiss();
    	}
    	});	
	   
	}
		
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_getvip);	
		
		//锁定竖屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// The status-bar tint is applied only on Android O or later, for tall or wide screens. For
		// example, 1080×2160 gives a ratio of 2.0, which exceeds 1.8 and triggers it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			DisplayMetrics dm=new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getRealMetrics(dm);
			int width=dm.widthPixels;
			int height=dm.heightPixels;
			double ratio=(float) height /(float) width;
			if( ratio> 1.8 || ratio<0.55)
				AppConfig.setStatusBarColor(this, R.color.topbanner);
		}
		
		// Runs before the views are filled; any tasks it starts finish asynchronously.
		checkPendingOrders(); //检查未完成的订单
			
		deviceSn=AppConfig.getDeviceSn(this);
		TextView tv = (TextView) findViewById(R.id.appname);
		tv.setText("APP："+getString(R.string.app_name)+"("+AppConfig.appVersion+")");
		
		tv = (TextView) findViewById(R.id.imeis);
		tv.setText(" SN："+deviceSn);
		
		Button btn = (Button) findViewById(R.id.btn_copysn);
		btn.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				// Both branches copy the SN. The older path uses the deprecated setText call.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					 ClipData cd = ClipData.newPlainText("text", deviceSn); //imeis
			           cm.setPrimaryClip(cd); 
				}
				else
				{
					ClipboardManager cmb = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE); 
					cmb.setText(deviceSn); //imeis//设置内容到剪贴板 
				}
				Toast.makeText(Page_GetVIP.this,"已复制SN到剪贴板。",Toast.LENGTH_SHORT).show();
			}
		});
		   		
		btn = (Button) findViewById(R.id.btn_getvip);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				String deviceId = AppConfig.getDeviceSn(Page_GetVIP.this);
				new VipCheckTask(Page_GetVIP.this).execute(deviceId);
			}

		});
		
		btn = (Button) findViewById(R.id.btn_jiucuo);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showFeedbackPopup (Page_GetVIP.this,findViewById(R.id.topbanner));
			}
		});	
		
		ImageButton backBtn = (ImageButton) findViewById(R.id.ImageButton_back);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Page_GetVIP.this.overridePendingTransition(R.anim.popup_enter_left,
	                    R.anim.popup_exit_right);
				Page_GetVIP.this.finish();
			}
		});
		
		btn= (Button) findViewById(R.id.btn_qq);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// 获取当前时间 
				Calendar c = Calendar.getInstance(); 
				int hour = c.get(Calendar.HOUR_OF_DAY);
				// Hours 9 through 19 inclusive pass: 19:30 goes on, while 20:00 or 8:59 only shows
				// the toast.
				if(hour<9||hour>19)
				{
					showToast( "人工客服在线时间为周一至周五9:00-17:00，请于工作时间联系客服。");
					return;
				}
				
				int week = c.get(Calendar.DAY_OF_WEEK);
				// Calendar numbers Sunday as 1 and Saturday as 7, so weekends get the message
				// popup and weekdays open the chat directly.
				if(week==1||week==7)
				{
					showQqPopup (Page_GetVIP.this,findViewById(R.id.btn_qq));
				}
				else
				{
					try {
					       String url = "mqqwpa://im/chat?chat_type=wpa&uin="+AppConfig.serviceQq;
					       startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					      } catch (Exception e) {
					       // 未安装手Q或安装的版本不支持
					       showToast("需要安装了手机QQ，才能跳转。");
					      }
				}				
			}

		});
	}

	
	// 返回键监听
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			// As on the activation screen, only the first back event finishes, and every path
			// returns false.
			if (event.getRepeatCount() == 0) {
				Page_GetVIP.this.finish();
				Page_GetVIP.this.overridePendingTransition(R.anim.popup_enter_left,
	                    R.anim.popup_exit_right);
			} else {
				return false;
			}
			break;
		}
		return false;
	}

	// 统计
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(Page_GetVIP.this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(Page_GetVIP.this);
	}
	

	private void checkPendingOrders(){
		SharedPreferences sharedata = getSharedPreferences("myflag", 0);
		// Keys are read exactly as spelled here; a writer must use the same strings.
		String WXOutTradeNo= sharedata.getString("WXOutTradNo", null);
		String ZFBOutTradeNo= sharedata.getString("ZFBOutTradNo", null);
		boolean  ispay=sharedata.getBoolean("payapp", false);
		
		// Nothing runs once payapp is true. Otherwise both tasks can start if both trade numbers
		// are stored.
		if (!ispay)
		{
			if(WXOutTradeNo!=null)
			{
				new WxOrderTask(this).execute(WXOutTradeNo);
			}
			if(ZFBOutTradeNo!=null)
			{
				String deviceId = AppConfig.getDeviceSn(this); 
				new VipActivateTask(this,true).execute(deviceId);
			}
		}
	}
	
	public void showFeedbackPopup(final Context context, View parent) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
	    //获取自定义布局文件的视图
	    View popupview = inflater.inflate(R.layout.popup_jiucuo, null,false);
	    //创建PopupWindow实例,LayoutParams.WRAP_CONTENT分别是宽度和高度
	    final PopupWindow popupWindow = new PopupWindow(popupview,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
	     
	   

	    popupWindow.setAnimationStyle(R.style.PopupAnimation_menu);
	    popupWindow.setBackgroundDrawable(new BitmapDrawable());
	    //显示PopupWindow
	    popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
	    final EditText  contentInput=(EditText)popupview.findViewById(R.id.contentTxt);
	    final EditText  contact=(EditText)popupview.findViewById(R.id.contact);
	    contentInput.setHint("意见内容");
	    
	    Button btnOk=(Button)popupview.findViewById(R.id.btnOk);
	    btnOk.setOnClickListener(new OnClickListener() {
	    
	    	 
	    	
	    	@Override
	    	public void onClick(View arg0) {

	    		String content=contentInput.getText().toString();
	    			
	    		// Any non-empty text passes, including whitespace only; empty input shows a toast
	    		// and keeps the popup open.
	    		if(content!=null&&content.length()>=1){
					
					String contactno=contact.getText().toString();
					if(contactno==null)
							contactno="";
					String deviceId = AppConfig.getDeviceSn(Page_GetVIP.this);
					// Positional arguments for ErrorReportTask: endpoint URL, "999", the content,
					// and the SN joined to the contact. For SN "S1" and an empty contact, the last
					// one is "S1： ".
					String[] parameters=new String[]
	    					{AppConfig.baseUrl+"api/PostJiucuo","999",content,deviceId+"： "+contactno};
	    			// The popup closes right after the task starts, without waiting for its
	    			// result.
	    			new ErrorReportTask(Page_GetVIP.this).execute(parameters);
					//反馈后关闭
					popupWindow.dismiss();
		    		
				}else{
					showToast("内容不能为空！");
				}
	    		
	    		
	    	}
	    	});		   
	}
	
}
