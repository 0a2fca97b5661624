/*
 * Moves this device's VIP status to another device identified by a typed serial number. The commit
 * button checks the payapp flag in the myflag preferences, then shows a confirmation popup. The
 * popup's submit button calls requestActivation, which shows a spinner and sends the old and new
 * serials to the server on a worker thread. The worker reports through resultHandler with
 * successWhat or errorWhat, and on success the handler clears the local VIP flag.
 */
package com.solnerel.kaoshi.kjcj;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

import ui.AppConfig;

@SuppressLint("InflateParams")
public class Page_SwitchVIP extends Activity {
 
    public ProgressDialog progressDialog;
    public EditText snInput;
    @SuppressLint("HandlerLeak")
	public Handler resultHandler;
    public int state=0;
    public String updateDate="20160101";
    /**
     * Message codes shared by the worker thread and resultHandler. The error text travels in
     * msg.obj.
     */
    public final int errorWhat = 265;
    public final int successWhat = 264;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_switchvip);        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        snInput=(EditText) findViewById(R.id.edit_content);
        Button btnUpdateVersion=(Button) this.findViewById(R.id.btn_commit);
        btnUpdateVersion.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Preferences are opened in mode 0 (private). A missing payapp key counts as not
				// VIP, so the popup appears only when payapp is true.
				SharedPreferences sharedata = Page_SwitchVIP.this.getSharedPreferences("myflag", 0);
				boolean isvip = sharedata.getBoolean("payapp", false);
				if (!isvip)
					showToast("当前手机不是VIP用户，没有操作权限！");
				else
				{
					// The typed serial is shown in red inside the HTML message so it can be
					// checked before submitting. requestActivation reads it from the field again
					// when the request runs.
					String newphoneid = snInput.getText().toString();
					showPayPopup(Page_SwitchVIP.this, Page_SwitchVIP.this.findViewById(R.id.btn_commit),
							"您输入的新手机SN码为：<br><br><font color=#D40714>" + newphoneid + "</font><br><br>请确认是否正确，注意大小写。<br><br>提示激活成功后本手机VIP权限将失效！");
				}
			}
		});        
        
        ImageButton btnBack=(ImageButton)  this.findViewById(R.id.ImageButton_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
				finish();
			}
		});
        
        // Built on the main thread, so worker results cancel the dialog and show toasts on the UI
        // thread. requestActivation creates progressDialog before starting the worker, so it
        // exists whenever a message arrives.
        resultHandler = new Handler() {
    		
  		  @Override
  		  public void handleMessage(android.os.Message msg) {
  			if(!Thread.currentThread().isInterrupted()){

            switch (msg.what) {            
         
            // Success clears the payapp flag, which removes VIP access on this device. The
            // server's Result text is not shown.
            case successWhat:
            	progressDialog.cancel();
            	clearVipFlag();
            	showToast("已经激活新手机VIP权限，本手机VIP权限已失效！");            		
            	break;  	       
            case errorWhat: 
            	progressDialog.cancel();            	
            	showToast((String)msg.obj);            		
            	break;           
              }  
            }
  		    super.handleMessage(msg);  		  	
  	      } 
  	   } ;
        
    }

    
    @Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {
         if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
         	this.finish();
          	overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
         }
         return false;
     }    
    @Override
    public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Page_SwitchVIP"); 
		MobclickAgent.onPause(this);
	}
    @Override
    public void onResume() {
    	super.onResume();
    	MobclickAgent.onPageStart("Page_SwitchVIP"); 
    	MobclickAgent.onResume(this);    	
	 }
  	  
	private void requestActivation(){
		
		// The spinner is cancelable. If the user dismisses it, the request keeps running and its
		// result still arrives as a toast.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
		progressDialog.setTitle("正在向服务器提交请求...");
		progressDialog.show();
	
		final Thread t=new Thread(new Runnable() {
			
			@Override
			public void run() {
				String result = "",htmlContent="";
				// Both serials are read on the worker thread: the current device's from AppConfig,
				// and the new one from the input field as it stands when the thread runs.
				String oldsn=AppConfig.getDeviceSn(Page_SwitchVIP.this);
				String newsn=snInput.getText().toString();
				HttpURLConnection con = null;
				try {
					// Parameters travel as HTTP request headers on a GET, not in the URL. Only the
					// user name is URL-encoded as UTF-8. Connect and read each time out after 5
					// seconds.
					URL url = new URL(AppConfig.baseUrl+"api/SwitchSNinAn");
							
					con = (HttpURLConnection) url.openConnection();// 根据URL生成HttpURLConnection
					con.setDoInput(true);
					con.setConnectTimeout(5000);// 设置相关属性
					con.setRequestMethod("GET");
					con.setReadTimeout(5000);
					con.setRequestProperty("username", URLEncoder.encode(AppConfig.userName, "utf-8"));
					con.setRequestProperty("appid", AppConfig.appId);
					con.setRequestProperty("oldsn", oldsn);
					con.setRequestProperty("phoneid", newsn);
					con.connect();// 建立连接
					
					InputStream is = con.getInputStream();// 输入流，以便接收相关信息
					StringBuffer sb = new StringBuffer();// 生成字符串对象
					String readLine;
					BufferedReader responseReader=new BufferedReader( new InputStreamReader(is));//去读字符串所有的内容
					
					// Lines are joined without separators, which is enough for a JSON body.
					while (((readLine = responseReader.readLine()) != null)) {
					    sb.append(readLine);
					}
					htmlContent = sb.toString();// 读取相关数据并生成字符串对象
					
					if (htmlContent == null)
					{
						 resultHandler.sendMessage(resultHandler.obtainMessage(errorWhat,"网络错误，请检查网络是否正常！"));
						return;
					}
					// The body must be a JSON object with a string Result and a boolean IsSuccess.
					// A missing key or a malformed body throws, and the catch reports it as a
					// network error.
					JSONObject resultObject = new JSONObject(htmlContent);
					result=resultObject.getString("Result");
					boolean IsSuccess=resultObject.getBoolean("IsSuccess");
					// On failure, the server's Result text becomes the toast message.
					if(IsSuccess)
					{
						resultHandler.sendMessage(resultHandler.obtainMessage(successWhat, result));
					}
					else
					{
						resultHandler.sendMessage(resultHandler.obtainMessage(errorWhat,result));
					}
				} catch (Exception e) {
					resultHandler.sendMessage(resultHandler.obtainMessage(errorWhat,"网络错误，请检查网络是否正常！"));
				}
			
			}			
		});
		t.start();			
	}
	public void clearVipFlag(){
		
		// commit writes synchronously, so the flag is cleared in storage before the toast appears.
		SharedPreferences.Editor sharedata = getSharedPreferences("myflag", 0).edit();
		sharedata.putBoolean("payapp", false);
		sharedata.commit();// 提交数据
        
	}
	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();	
	}
	/**
	 * Shows a full-screen, focusable popup centred over btnPay, with content rendered as HTML.
	 * Touching its root view dismisses it, and the listener returns false so the touch stays
	 * unconsumed.
	 */
	public void showPayPopup(Context context, View btnPay,String content)
	{		
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);  
		View popupView = layoutInflater.inflate(R.layout.popup_pay, null,false);
		final PopupWindow pop =new PopupWindow(popupView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,true);	   
	   
		 popupView.setOnTouchListener(new View.OnTouchListener(){
	   @Override
	   public boolean onTouch(View v, MotionEvent event) {
	    pop.dismiss();         
	    return false;
	   }	   
	  });  
	   
		pop.setAnimationStyle(R.style.PopupAnimation_alpha);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.showAtLocation(btnPay, Gravity.CENTER, 0, 0);
		
	  // The view with id btnOk is relabelled as cancel and only dismisses the popup, while btnBack
	  // becomes the submit button.
	  Button btnCancal=(Button) popupView.findViewById(R.id.btnOk); 
	  btnCancal.setText("取消");
	  btnCancal.setOnClickListener(new Button.OnClickListener(){
	   @Override
	   public void onClick(View v) {
	    pop.dismiss();
	   }	   
	  });
	  
	  Button button = (Button) popupView.findViewById(R.id.btnBack);
	  button.setText("提交");
	  button.setOnClickListener(new Button.OnClickListener(){
	   @Override
	   public void onClick(View v) {
		   // The request, with its spinner over the activity, starts before the popup is
		   // dismissed.
		   requestActivation();
	    pop.dismiss();
	   } 
	  });
	   
	  ImageView ivCancel=(ImageView) popupView.findViewById(R.id.ivCancel);
	  ivCancel.setOnClickListener(new ImageView.OnClickListener(){
	   @Override
	   public void onClick(View v) {
	    pop.dismiss();
	   } 
	  }); 
	 
	  TextView txtMsg=(TextView) popupView.findViewById(R.id.content);
	  txtMsg.setText(Html.fromHtml(content));
	  txtMsg.setTextSize(16);
	 }
}
