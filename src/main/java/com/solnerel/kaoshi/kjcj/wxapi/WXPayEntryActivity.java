/*
 * Shows the result of a purchase and checks the order on the server. When PayConfig.defaultPlan is
 * 1, the order number comes from the intent extra "trade_no". Otherwise the WeChat SDK passes its
 * payment response through handleIntent to onResp, and the order number is read from the
 * "WXOutTradNo" entry in the "myflag" preferences. A successful route calls queryPayResult, which
 * shows a loading dialog, waits 2 s, runs VerifyOrderTask and sets the result icon and text. On
 * success with no logged-in user it offers login or registration in a popup. The failure routes
 * remove the stored order number.
 */
package com.solnerel.kaoshi.kjcj.wxapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solnerel.bbs.Page_Login;
import com.solnerel.bbs.Page_Register;
import com.solnerel.kaoshi.kjcj.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import model.LoadingDialog;

import ui.AppConfig;

import app.payment.PayConfig;
import app.payment.VerifyOrderTask;

//微信支付
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	public TextView priceText;
	public TextView resultHint;
	/**
	 * Created in onCreate and used again by onNewIntent, so the SDK handles intents that reach a
	 * reused activity.
	 */
	public IWXAPI api;	
	public static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	/**
	 * Created on first use by showProgressDialog and set back to null by dismissProgressDialog.
	 */
	public LoadingDialog progressDialog;
	public ImageView resultImage;
	public TextView resultText;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.pay_result);
		
		resultImage=(ImageView)findViewById(R.id.result_img);
		resultText=(TextView)findViewById(R.id.result_txt);
		priceText=(TextView)findViewById(R.id.price);
		resultHint=(TextView)findViewById(R.id.result);
		
		TextView datetext=(TextView)findViewById(R.id.buydays);
    	datetext.setText(""+PayConfig.halfYearDays+"天");
		
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		// If the intent carries an SDK response, this calls back into onResp or onReq.
		api.handleIntent(getIntent(), this);
		
		
		// Under plan 1, a missing trade number or one shorter than 10 characters counts as
		// failure; "12345" goes to the failure branch without any server check.
		if(PayConfig.defaultPlan==1){
			String code=getIntent().getExtras().getString("trade_no");
			if(code!=null&&code.length()>=10)
				queryPayResult(code);
			else{
				resultImage.setImageResource(R.drawable.ic_payresult_fail);
				resultText.setText("支付宝支付失败！");
				//删除存储在本机的编号
		        SharedPreferences mysp_zfb = getSharedPreferences("myflag", 0);  
		        SharedPreferences.Editor editor_zfb = mysp_zfb.edit();
		        // Putting null for a string key removes it, so the old order number cannot be used
		        // again.
		        editor_zfb.putString("ZFBOutTradNo",null);	 
				editor_zfb.commit();
			}				
			// Both branches show the same base price, prefixed with the yuan sign.
			priceText.setText("￥"+PayConfig.basePrice);
		}else{
			priceText.setText("￥"+PayConfig.basePrice);
		}
		
		
		//返回
		ImageButton btnBack = (ImageButton) findViewById(R.id.ImageButton_back); 
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		//返回
		Button btnBack2 = (Button) findViewById(R.id.btnBack2);
		btnBack2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		

	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent means later getIntent() calls return the new one.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with MobclickAgent.onResume in onResume, so analytics can track time on this
		// screen.
		MobclickAgent.onPause(WXPayEntryActivity.this);
	}
	
	@Override
	public void onResp(BaseResp resp) {//判断用户是否支付成功
		// Only payment responses are handled; any other response type is ignored.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {//支付返回

			// An errCode of 0 means the SDK reported success; the server check below still decides
			// what the screen shows.
			if(resp.errCode == 0){				
		        SharedPreferences sp_weixin = getSharedPreferences("myflag", 0);  
				String code = sp_weixin.getString("WXOutTradNo",null);//得到微信支付的订单号
				queryPayResult(code);
			}else{
				resultImage.setImageResource(R.drawable.ic_payresult_fail);
				resultText.setText("微信支付失败！");	
				//删除存储在本机的编号
		        SharedPreferences mysp_weixin = getSharedPreferences("myflag", 0);   
		        SharedPreferences.Editor editor_weixin = mysp_weixin.edit();  
				editor_weixin.putString("WXOutTradNo",null);	  	
				editor_weixin.commit();	    
			}	
			
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
 
	//提示注册或者登录
	public void showLoginPrompt(final Context ctx, View parent) {      
		// The popup fills the screen and is focusable, so it takes input until one of its buttons
		// closes it.
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vPopupWindow = inflater.inflate(R.layout.popup_exit, null, false);// 引入窗口配置文件
		// 创建弹出窗口
		final PopupWindow pop = new PopupWindow(vPopupWindow, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);      
		pop.setAnimationStyle(R.style.PopupAnimation_alpha);//设置显示隐藏动画      
		// The popup is placed in the window of the parent view, which must already be attached.
		pop.showAtLocation(parent, Gravity.CENTER, 0, 0); //设置窗口显示位置
			
		TextView planTitle = (TextView) vPopupWindow.findViewById(R.id.content);//显示提示内容
		planTitle.setText(Html.fromHtml("恭喜您付费成功！检测到您尚未登录账号，请登录或注册后，享用VIP用户全部功能。"));
		
		
		Button btn1 = (Button) vPopupWindow.findViewById(R.id.btnOk);
		btn1.setText("登录");
		btn1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pop.dismiss();
				Intent intent1=new Intent();  
				intent1.setClass(WXPayEntryActivity.this, Page_Login.class);
				startActivity(intent1);
			}
		});
		
		Button btn2 = (Button) vPopupWindow.findViewById(R.id.btnBack);
		btn2.setText("注册");
		btn2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pop.dismiss();
				Intent intent1=new Intent();  
				intent1.setClass(WXPayEntryActivity.this, Page_Register.class);
				startActivity(intent1);				
			}
		});		
	}

	//取消等待提示
	private void dismissProgressDialog(){
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	//显示等待提示
	private void showProgressDialog(){
		// Reuses an existing dialog, so calling this again does not stack a second one.
		if(progressDialog == null){
			progressDialog = LoadingDialog.createDialog(WXPayEntryActivity.this);
			progressDialog.setMessage("正在完成支付...");
		}
		progressDialog.show();
	}
	
	//查询支付状态
	@SuppressLint("SimpleDateFormat")
	public void queryPayResult(String out_trade_no){
		showProgressDialog();
		// The Handler uses the calling thread's looper, so the check starts on the main thread
		// 2000 ms later.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The task gets the order number; only a result of 1 counts as paid, and any other
				// value shows the failure text.
				new VerifyOrderTask(WXPayEntryActivity.this, new VerifyOrderTask.VerifyCallback() {
		            @Override
		            public void onResult(int success) {
		            	dismissProgressDialog();
		            	String way="";
		            	// The label comes from defaultPlan, not from the route that called this
		            	// method.
		            	if(PayConfig.defaultPlan==1)
		            		way="支付宝";
		            	else
		            		way="微信";
		            	
		            	if(success == 1){
		            		resultImage.setImageResource(R.drawable.ic_payresult_succeed);
		        			resultText.setText(way+"支付成功！");	
		        			resultHint.setVisibility(View.VISIBLE);
		            		
		            		// The login/register prompt appears only after a successful check
		            		// while no user is logged in, and it is anchored on the top banner.
		            		if(!AppConfig.loggedIn)
		            			showLoginPrompt(WXPayEntryActivity.this,WXPayEntryActivity.this.findViewById(R.id.topbanner));	
		            	}else{	    
		            		resultImage.setImageResource(R.drawable.ic_payresult_fail);
		            		resultText.setText(way+"支付失败！");
		            		resultHint.setVisibility(View.VISIBLE);
		            	}

		            }
		        }).execute(out_trade_no);	
		
			}
		}, 2000);
		
        	
	}
}
