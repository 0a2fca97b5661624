/*
 * Loads every row of the examresult3 table into ExamRecord objects when the activity is created.
 * It shows them in a list and handles taps, the back button and a delete-all button. The database
 * handle opened in onCreate is kept in a field and used by the delete handler. closeDatabase
 * closes that handle, sets it to null and finishes the activity, so a second call does nothing.
 * While PayConfig.vipPlanList still equals vipPlanListAlt, static AppConfig and PayConfig values
 * are first restored from the "myflag" preferences.
 */
package com.solnerel.kaoshi.kjcj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.pay.PayActivityV2;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import model.ExamRecord;

import app.ui.ExamRecordAdapter;
import ui.AppConfig;

import app.payment.PayConfig;

/**
 * Lists saved exam results from the examresult3 table and opens a chosen one in Page_Exam3.
 * Opening details is gated by adType or the stored payapp flag.
 */
public class Page_ExamRecord3 extends Activity
{
	public ListView listView;
	public String times, data;

	public int selectedIndex;

	/**
	 * Filled in cursor order, so a tapped list position indexes the matching record. The delete
	 * button clears this same object in place, so the adapter that holds it sees the change.
	 */
	public List<ExamRecord> records;

	/**
	 * Null once closeDatabase has run; the null check there keeps a second close and finish from
	 * happening.
	 */
	public SQLiteDatabase database ;
	
	public ExamRecordAdapter adapter = null;

	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_examrecord);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Only on API 26 and above is the full panel measured. For example, 2340x1080 gives a
		// ratio of about 2.17, which is above 1.8, so the status bar takes the top-banner colour.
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

		// This block runs only while vipPlanList equals vipPlanListAlt. Current values serve as
		// defaults when the preference keys are absent.
		if (PayConfig.vipPlanList.equals(PayConfig.vipPlanListAlt)  ) {
			//初始化课程名,科目值
			SharedPreferences saveflag = getSharedPreferences("myflag",MODE_PRIVATE);
			AppConfig.subjectId =  saveflag.getInt("OursKemuID",AppConfig.subjectId);

			//初始化套餐信息
			PayConfig.vipPlanList = saveflag.getString("priceinfo",PayConfig.vipPlanList);

			//初始化屏幕参数
			DisplayMetrics outMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
			// Width gets the smaller side and height the larger whatever the rotation, so
			// 1920x1080 in landscape still stores width 1080 and height 1920.
			AppConfig.screenWidth = Math.min(outMetrics.heightPixels, outMetrics.widthPixels);
			AppConfig.screenHeight = Math.max(outMetrics.heightPixels, outMetrics.widthPixels);
			AppConfig.density = outMetrics.density;
		}
		
        TextView classname = (TextView)findViewById(R.id.class_name);
        classname.setText("考试记录");

		// On failure the activity finishes and returns before any query, list or listener is set
		// up.
		database = AppConfig.openDatabase(this);
		if( database == null){
			Toast.makeText(Page_ExamRecord3.this,
					"数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		records = new ArrayList<ExamRecord>();
		
		Cursor c = null;
		try	{
			c = database.rawQuery("select * from examresult3", null);

			int count = c.getCount();	

			// The dialog's only button closes the screen. Code continues past it, so an empty list
			// and its adapter are still built underneath.
			if (count <= 0){//如果为空应该提示
				new AlertDialog.Builder(this)   
		        .setTitle("提示")   
		        .setMessage("目前没有考试记录！")   
		        .setPositiveButton("退出", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						closeDatabase();
					}
				})
		        .create()   
		        .show();		
			}
			
			// The loop is bounded by getCount rather than by moveToNext's result, and each column
			// is looked up by name on every row.
			if (c.moveToFirst()) {
				for (int i = 0; i < count; i++) {
					ExamRecord info1 = new ExamRecord();
					info1.setSubjectId(c.getInt(c.getColumnIndex("class")));
					info1.setScore(c.getFloat(c.getColumnIndex("score")));
					info1.setTime(c.getString(c.getColumnIndex("time")));
					info1.setDateTime(c.getString(c.getColumnIndex("datetime")));
					info1.setData(c.getString(c.getColumnIndex("data")));

					records.add(info1);
					c.moveToNext();
				}
			}
		}finally  {
			// Closing in finally releases the cursor even if a column lookup throws; an exception
			// from close itself is ignored.
			if (c != null) {
				try {
					c.close();
				} catch (Exception e) {
				}
			}
		} 

		if(records.size() == 0){//如果为空应该提示
			classname.setText("未找到相关内容！");
		}

		listView = ((ListView) findViewById(R.id.itemlist));
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// If the constructor throws, the exception is printed and adapter stays null when it is
		// passed to setAdapter.
		if(adapter==null){
			try {
				adapter = new ExamRecordAdapter(this, records);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){// 列表项被单击事件处理
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				// The flag is read on every tap, so a payment saved while this screen is open
				// takes effect on the next tap.
				boolean payapp = getSharedPreferences("myflag",0).getBoolean("payapp", false);
				// Details open when adType is a multiple of 10 or payapp is stored true;
				// otherwise the VIP popup is shown.
				if (AppConfig.adType % 10 == 0 || payapp) {
					Intent myIntent = new Intent();
					myIntent.setClass(Page_ExamRecord3.this, Page_Exam3.class);
					Bundle mybundle = new Bundle();
					// Page_Exam3 receives mode 999 together with the tapped record's time and data
					// strings.
					mybundle.putInt("mode",999);
					mybundle.putCharSequence("times", records.get(position).getTime());
					mybundle.putCharSequence("data", records.get(position).getData());
					myIntent.putExtras(mybundle);
					startActivity(myIntent);

					overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
				}else{
					//vip未开通
					showPayPopup(Page_ExamRecord3.this,findViewById(R.id.topbanner),"需要开启VIP权限后才能查看此次模拟考试的详细题目及解析。<br>开启权限后将解除所有限制！<br><br><font color=#cb3725>"+PayConfig.orderNote+"</font>");
				}
            }
        });

        ((ImageButton)findViewById(R.id.ImageButton_back)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeDatabase();
			}
		});      

        Button b1 = (Button)findViewById(R.id.delall);
        b1.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
	            // A null where clause removes every row. The shared list is then emptied and the
	            // adapter notified, so the view empties without a new adapter.
	            database.delete("examresult3", null, null);
	            records.clear();
	            adapter.notifyDataSetChanged();
	            classname.setText("所有内容已经清空！");
			}
		});
	}

    public boolean onKeyDown(int keyCode, KeyEvent event){
    	// Repeats are ignored, so a held key closes only once.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)){
        	closeDatabase();
        }
        // Returns false for every key, reporting it as not handled here.
        return false;
    }

    public void onPause(){
    	super.onPause();
        // Pairs with onPageStart in onResume so the analytics page span covers the time the screen
        // is visible.
        MobclickAgent.onPageEnd("Page_ExamRecord3");
        MobclickAgent.onPause(this);
    }

    
    public void onResume(){
    	super.onResume();
        MobclickAgent.onPageStart("Page_ExamRecord3");
        MobclickAgent.onResume(this);
    }

	private void closeDatabase() {
		if (database != null) {
			database.close();
			database = null;

			finish();
			//实现返回平滑退出动画，即本窗口退出动画，底层窗口进入动画
			overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
		}
	}
	
	//显示开通VIP权限的弹窗
	public void showPayPopup(Context context, View parent,String myinfo) {
		// Inflates popup_pay into a full-screen, focusable popup centred on parent. The left
		// button only dismisses it. The right button starts PayActivityV2, then dismisses. myinfo
		// is parsed as HTML, so the caller's <br> and <font> tags format the message.
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//当使用页面布局的时候,使用上面的布局对象来获得
		View contentView = layoutInflater.inflate(R.layout.popup_pay,null,false);

		final PopupWindow popupWindow = new PopupWindow(contentView,ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT,true);

		contentView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				popupWindow.dismiss();
				// Returning false leaves the touch event unconsumed after dismissing.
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
				popupWindow.dismiss();
			}
		});

		Button btnBack = (Button) contentView.findViewById(R.id.btnBack);
		btnBack.setText("开启权限");
		
		// 开启权限按钮触发事件
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent myIntent = new Intent();
				myIntent.setClass(Page_ExamRecord3.this,PayActivityV2.class);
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
	
	public void showToast(String msg) {
		Toast.makeText(this, msg,  Toast.LENGTH_LONG).show();
	}
}
