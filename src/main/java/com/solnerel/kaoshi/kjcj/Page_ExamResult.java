/*
 * Shows the score, time and subject of a finished exam, and picks a background and message by
 * score band. The activity registers itself with MyApplication, so the exit choices can close
 * every registered activity at once through finishAll. The answer and view-result actions start no
 * new screen; they finish this one so the activity underneath returns. When the adType/payapp gate
 * fails, they open the pay popup instead. Subject and plan settings are restored from "myflag"
 * preferences while vipPlanList still equals vipPlanListAlt.
 */
package com.solnerel.kaoshi.kjcj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.pay.PayActivityV2;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import ui.AppConfig;

import app.payment.PayConfig;

public class Page_ExamResult extends Activity {

    /**
     * Whole values lose their fraction: 85.0f becomes "85.00", then "85". Any other value uses
     * Float's own string, so 72.5f gives "72.5" and 0.1f gives "0.1" rather than "0.10".
     */
    public String formatScore(float score)
    {
        // 固定使用"."作为小数点，下面按"."拆分
        DecimalFormat fnum  = new DecimalFormat("#0.00", DecimalFormatSymbols.getInstance(Locale.US));
        String sanswer = "";
        sanswer += fnum.format(score);
        // For finite scores the "#0.00" pattern gives a '.' to split on, and index 1 is the two
        // rounded digits. So 84.996f rounds to "85.00" and is shown as "85".
        if(sanswer.split("\\.")[1].equals("00"))
        {
            sanswer = sanswer.split("\\.")[0];
        }else
        {
            sanswer = ""+score;
        }
        return sanswer;
    }

	 public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

			 // Registration lets finishAll, called from the back dialog and the exit popup, close
			 // this screen together with the others.
			 MyApplication.getInstance().addActivity(this);
	        setContentView(R.layout.page_examresult);
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		 // Same ratio test as the record list; for example, 1080x2400 gives about 2.22 and
		 // recolours the status bar.
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			 //取得屏幕分辨率
			 DisplayMetrics metric = new DisplayMetrics();
			 getWindowManager().getDefaultDisplay().getRealMetrics(metric);
			 int width = metric.widthPixels;     // 屏幕宽度（像素）
			 int height = metric.heightPixels;   // 屏幕高度（像素）
			 double shape = (float)height/width;
			 //如果是刘海屏等长宽比特殊的手机，则将顶部颜色改成topbanner的颜色
			 if ( ( shape > 1.8) || (shape < 0.55) )	{
				 AppConfig.setStatusBarColor(this,R.color.topbanner);
			 }
			 //end ui适配
		 }

		 // Restores subjectId and vipPlanList only while the plan list still equals the alternate
		 // value; stored keys override, and missing keys keep the current values.
		 if (PayConfig.vipPlanList.equals(PayConfig.vipPlanListAlt) ) {
			 //初始化课程名,科目值
			 SharedPreferences saveflag = getSharedPreferences("myflag",MODE_PRIVATE);
			 AppConfig.subjectId =  saveflag.getInt("OursKemuID",AppConfig.subjectId);

			 //初始化套餐信息
			 PayConfig.vipPlanList = saveflag.getString("priceinfo",PayConfig.vipPlanList);

			 //初始化屏幕参数
			 DisplayMetrics outMetrics = new DisplayMetrics();
			 getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
			 AppConfig.screenWidth = Math.min(outMetrics.heightPixels, outMetrics.widthPixels);
			 AppConfig.screenHeight = Math.max(outMetrics.heightPixels, outMetrics.widthPixels);
			 AppConfig.density = outMetrics.density;
		 }

	        // getExtras is dereferenced directly, so this screen expects to be started with
	        // extras. A missing score key yields 1, which falls in the below-60 band.
	        Bundle mybundle = this.getIntent().getExtras();
	        float score = mybundle.getFloat("score", 1);//接收信息
			int mode = mybundle.getInt("mode", 0);

			String times = mybundle.getString("times");

			TextView scoreText= (TextView)findViewById(R.id.score);
			TextView timesText= (TextView)findViewById(R.id.times);
			TextView wordsText= (TextView)findViewById(R.id.words);
			TextView classic = (TextView) findViewById(R.id.classic);
			// The font is loaded from assets on every creation and applied to the score, time and
			// message views.
			Typeface typeFace =Typeface.createFromAsset(getAssets(),"light.otf");

			scoreText.setText(formatScore(score));
			timesText.setText(times);
			scoreText.setTypeface(typeFace);
			timesText.setTypeface(typeFace);
			wordsText.setTypeface(typeFace);


			// Falls back to the first subject name unless subjectId matches subjectIds[1].
			String subjectName = AppConfig.kemuNames[0];
			if(AppConfig.subjectId == AppConfig.subjectIds[0]){
				subjectName = AppConfig.kemuNames[0];
			}else if(AppConfig.subjectId == AppConfig.subjectIds[1]){
				subjectName = AppConfig.kemuNames[1];
			}

			classic.setText(subjectName);

			RelativeLayout examResultImage = (RelativeLayout) findViewById(R.id.exam_result_image);//获取当前Activity的xml的RelativeLayout的布局 ID
			// Bands are below 60, then 60 up to but not including 85, then 85 and above. So 84.5
			// gets the middle message and 85 the top one. A NaN score fails every comparison and
			// takes the last branch.
			if (score < 60) {
				examResultImage.setBackgroundResource(R.drawable.bg_cheshen1);
				wordsText.setText("不及格，继续努力！");
			} else if (score >= 60 && score < 85) {
				examResultImage.setBackgroundResource(R.drawable.bg_cheshen2);
				wordsText.setText("恭喜过关，继续努力吧！");
			} else {
				examResultImage.setBackgroundResource(R.drawable.bg_cheshen3);
				wordsText.setText("太厉害了，我们看好你喔！");
			}

	        ((ImageButton)findViewById(R.id.Button_back)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Confirming finishes all registered activities, then sets the slide
					// animation; the negative button has no listener and only closes the dialog.
					AlertDialog.Builder builder = new AlertDialog.Builder(Page_ExamResult.this);
					builder.setTitle("提示");
					builder.setMessage("是否退出？");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							MyApplication.getInstance().finishAll();
							overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
						}
					});
					builder.setNegativeButton("取消", null);
					builder.show();
				}
			}); 
	        
	        Button b1 = (Button)findViewById(R.id.Button_daan);
	        b1.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					boolean payapp = getSharedPreferences("myflag",0).getBoolean("payapp", false);
					// Access requires adType to be a multiple of 10 or payapp to be stored
					// true. Finishing returns to the activity underneath.
					if (AppConfig.adType % 10 == 0 || payapp) {

						//退出动画
		    			overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
						finish();
					}else{
						//vip未开通
						showPayPopup(Page_ExamResult.this,findViewById(R.id.contentall),"需要开启VIP权限后才能查看模拟考试答案解析。<br>开启权限后将解除所有限制！<br><br><font color=#cb3725>"+PayConfig.orderNote+"</font>");
					}
				}
			});
	}

    public boolean onKeyDown(int keyCode, KeyEvent event){
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)){
        	
        	// Pressing back never leaves directly; it opens the exit popup anchored on the SCROLL
        	// view, and returning false reports the key as not handled here.
        	showExitPopup(Page_ExamResult.this,findViewById(R.id.SCROLL));
        }
        return false;
    }

    public void onPause(){
    	super.onPause();
        MobclickAgent.onPageEnd("Page_ExamResult");
        MobclickAgent.onPause(this);
    }

    
    public void onResume(){
    	super.onResume();
        MobclickAgent.onPageStart("Page_ExamResult");
        MobclickAgent.onResume(this);
    }

    /**
     * Used by the pay popup's answer button when payapp is false.
     */
    public void showToast(String msg) {
		Toast.makeText(this, msg,  Toast.LENGTH_LONG).show();
	}

	// 显示开通VIP权限的弹窗
	  public void showPayPopup(Context context, View parent,String myinfo) {
			// Same full-screen popup_pay setup as the record list's version. Here the left button
			// tries to leave for the answers instead of only closing.
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			//当使用页面布局的时候,使用上面的布局对象来获得
			View contentView = layoutInflater.inflate(R.layout.popup_pay,null,false);

			final PopupWindow popupWindow = new PopupWindow(contentView,ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT,true);

			contentView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					popupWindow.dismiss();
					return false;
				}
			});

			// 满屏窗体且获取焦点
			popupWindow.setAnimationStyle(R.style.PopupAnimation_alpha);// 设置动画
			//如果想要popWindow响应窗口之外的触屏事件,我们可以在设置这个属性之前,通过setBackgroundDrawable(new
			//BitmapDrawable())来添加一个背景
			popupWindow.setBackgroundDrawable(new BitmapDrawable());

			// ②.设置窗体显示位置
			popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);

			Button btnOk = (Button) contentView.findViewById(R.id.btnOk);
			btnOk.setText("看答案");

			//查看答案
			btnOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SharedPreferences sharedPreferences = getSharedPreferences("myflag",0);
					boolean payapp = sharedPreferences.getBoolean("payapp", false);
					// Only payapp is checked here, so adType alone does not open the answers
					// from this button.
					if ( payapp ) {
						//退出动画
						overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
						// Finishing uncovers the activity underneath; the popup is then dismissed
						// explicitly.
						finish();

						popupWindow.dismiss();
					}else{
						showToast("需要开启VIP权限后才能查看模拟考试答案解析！");
					}
				}
			});

			Button btnBack = (Button) contentView.findViewById(R.id.btnBack);
			btnBack.setText("开启权限");

			// 开启权限按钮触发事件
			btnBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent myIntent = new Intent();
					myIntent.setClass(Page_ExamResult.this,PayActivityV2.class);
					// This activity stays open under the payment screen. Returning to it re-reads
					// payapp on the next tap of any gated button.
					startActivity(myIntent);

					popupWindow.dismiss();
				}
			});
			ImageView ivCancel = (ImageView) contentView.findViewById(R.id.ivCancel);
			ivCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});

			TextView msgTextView= (TextView)contentView.findViewById(R.id.content);

			msgTextView.setText(Html.fromHtml(myinfo));


		}

	  
	  //显示退出确认弹窗
		public void showExitPopup(Context context, View parent) {
			// Inflates popup_exit the same way as the pay popup. The left button finishes every
			// registered activity. The right button closes the popup and applies the adType/payapp
			// gate, either finishing toward the results or opening the pay popup.
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			//当使用页面布局的时候,使用上面的布局对象来获得
			View contentView = layoutInflater.inflate(R.layout.popup_exit,null,false);

			final PopupWindow popupWindow = new PopupWindow(contentView,ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT,true);

			contentView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					popupWindow.dismiss();
					return false;
				}
			});

			// 满屏窗体且获取焦点
			popupWindow.setAnimationStyle(R.style.PopupAnimation_alpha);// 设置动画
			//如果想要popWindow响应窗口之外的触屏事件,我们可以在设置这个属性之前,通过setBackgroundDrawable(new
			//BitmapDrawable())来添加一个背景
			popupWindow.setBackgroundDrawable(new BitmapDrawable());

			// ②.设置窗体显示位置
			popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);

			Button btnOk = (Button) contentView.findViewById(R.id.btnOk);
			btnOk.setText("退出");

			// 确定按钮触发事件
			btnOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// finishAll runs before dismiss, so the registered activities are already
					// finishing when the popup closes.
					MyApplication.getInstance().finishAll();

					popupWindow.dismiss();
				}
			});

			Button btnBack = (Button) contentView.findViewById(R.id.btnBack);
			btnBack.setText("查看结果");

			// 查看结果按钮触发事件
			btnBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Dismissing first means the exit popup is gone before the pay popup may open
					// in its place.
					popupWindow.dismiss();

					boolean payapp = getSharedPreferences("myflag",0).getBoolean("payapp", false);
					// Uses the same gate as the answer button: adType a multiple of 10, or
					// payapp true.
					if (AppConfig.adType % 10 == 0 || payapp) {
						//退出动画
		    			overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
						finish();
					}else{
						//vip未开通
						showPayPopup(Page_ExamResult.this,findViewById(R.id.contentall),"需要开启VIP权限后才能查看模拟考试答案解析。<br>开启权限后将解除所有限制！<br><br><font color=#cb3725>"+PayConfig.orderNote+"</font>");
					}
				}
			});
			TextView msgTextView= (TextView)contentView.findViewById(R.id.content);
			// Set as plain text, unlike the pay popup's message, which is parsed as HTML.
			msgTextView.setText("您还需要看看考试结果吗？");
		}

}
