/*
 * Builds the right-hand menu and wires its four entries. Exam records, favorites and charts simply
 * start an activity with a slide-in animation. The notes entry first sends users who are not
 * logged in to the login page. It then shows a pay popup when the ad type requires it and the
 * paid-app flag is off, and otherwise opens the note list, syncing from the server first unless a
 * flag for the current versionCode is already stored. NoteSyncTask fetches a JSON array of
 * question ids, markExercisesDone sets exe to 99 for those ids in three tables, and the flag is
 * saved so later taps skip the sync.
 */
package app.ui;

import ui.AppConfig;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solnerel.bbs.Page_Login;
import com.solnerel.kaoshi.kjcj.Page_Chart3;
import com.solnerel.kaoshi.kjcj.Page_ExamRecord3;
import com.solnerel.kaoshi.kjcj.Page_Fav3;
import com.solnerel.kaoshi.kjcj.Page_Topic;
import com.solnerel.kaoshi.kjcj.R;
import com.solnerel.pay.PayActivityV2;
import app.payment.PayConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class RightMenuFragment extends Fragment {
	public View rootView;
	/**
	 * Filled in onCreateView and used as part of the sync flag key; it stays 0 if the package
	 * lookup fails.
	 */
	public int versionCode;
	/**
	 * Ids received from the server accumulate here and are passed whole to markExercisesDone.
	 */
	public List<String> noteIds = new ArrayList<String>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		 rootView=inflater.inflate(R.layout.page_rightmenu, null);
		 
		 LinearLayout btnRecord = (LinearLayout) rootView.findViewById(R.id.record);
		 LinearLayout btnFav = (LinearLayout) rootView.findViewById(R.id.Button_fav);
		 LinearLayout btn_biji = (LinearLayout) rootView.findViewById(R.id.Button_biji);
		 LinearLayout btn_charts = (LinearLayout) rootView.findViewById(R.id.tongji);
		 btnRecord.setClickable(true);
		 btnFav.setClickable(true);
		 btn_charts.setClickable(true);
		 try {
				PackageInfo pkInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				versionCode=pkInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e1) {
			}
		 btnRecord.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					Intent it = new Intent();
					it.setClass(getActivity(), Page_ExamRecord3.class);
					startActivity(it);
					getActivity().overridePendingTransition(R.anim.popup_enter_right, R.anim.popup_exit_left);
				}
		        });	
		 
		 btn_biji.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					// A missing phone, a logged-out state, the anonymous user name or a zero user
					// id each sends the user to login instead.
					if(AppConfig.phone==null || !AppConfig.loggedIn || AppConfig.userName.equals("匿名用户") || AppConfig.userId==0){
						   Intent it = new Intent();
						   it.setClass(getActivity(), Page_Login.class);
						   startActivity(it);
						   return;
					   }
					final SharedPreferences myflag = getActivity().getSharedPreferences("myflag",0);
					boolean isPayApp = myflag.getBoolean("payapp", false);
					// Gate example: adType 12 gives 12%10=2, so without the payapp flag the pay
					// popup is shown; adType 20 gives 0 and passes.
					if(AppConfig.adType%10!=0 && !isPayApp){
						showPayPopup(getActivity(), rootView.findViewById(R.id.Button_biji), "需要开启VIP权限后才能查看所有笔记题目！<br><br><font color=#cb3725>"+PayConfig.orderNote+"</font>");
						return;
					}
					//检查云端同步记录
					Boolean isSyncBiji = myflag.getBoolean("biji"+versionCode,false);
					// The flag key includes versionCode, so each app version syncs once, e.g. key
					// biji5 for version 5.
					if(isSyncBiji){
						openNoteList();
					}
					else{
					    // 开启异步
				        String[] params = new String[1];
				        // The request URL is baseUrl followed by
				        // api/GetBijiData?appid=<appId>&userid=<userId>, sent by the task as a
				        // plain GET.
				        String url = AppConfig.baseUrl+"api/GetBijiData";
				        url += "?appid=" + AppConfig.appId +"&userid="+AppConfig.userId;
				        params[0] = url;
				        new NoteSyncTask(getActivity()).execute(params);
					}
				}
			});
		 
		 btnFav.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					Intent it = new Intent();
					it.setClass(getActivity(), Page_Fav3.class);
					Bundle b = new Bundle();
					b.putInt("mode", 5);
					b.putInt("fatherclass", 1);
					b.putString("name", "难点考题收藏");
					it.putExtras(b);
					startActivity(it);
					getActivity().overridePendingTransition(R.anim.popup_enter_right, R.anim.popup_exit_left);
				}
		        });
		 
		 btn_charts.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					Intent it = new Intent();
					it.setClass(getActivity(), Page_Chart3.class);
					startActivity(it);
					getActivity().overridePendingTransition(R.anim.popup_enter_right, R.anim.popup_exit_left);
				}
		        });
		 
		return rootView;
	}
	
	//显示笔记界面
	public void openNoteList(){
		Intent it = new Intent();
		it.setClass(getActivity(), Page_Topic.class);
		Bundle b = new Bundle();
		b.putInt("mode", 30);
		b.putInt("fatherclass", 1);
		b.putString("name", "笔记题目");
		it.putExtras(b);
		startActivity(it);
		getActivity().overridePendingTransition(R.anim.popup_enter_right, R.anim.popup_exit_left);
		}
	
	
	//同步云端笔记
	public class NoteSyncTask extends AsyncTask<String, Void, String>{

		public Activity activity;
        public ProgressDialog progressDialog = null;
        
		public NoteSyncTask(Activity activity){
			this.activity=activity;
		}
		
		
		/**
		 * Reads the whole response body into one string; any exception yields null, which
		 * onPostExecute handles by opening the list without syncing.
		 */
		@Override
		public String doInBackground(String... params) {
	               String result = null;
	               try {
	                  //创建Url对象

	                     URL url = new URL(params[0]);
	                        //HttpURLConnection是URLConnection的子类，用来访问HTTP资源。默认情况下是使用GET方法来请求资源的 
	                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	                        // 获取服务器端返回的内容
	                        InputStream is = conn.getInputStream();
	                        
	                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
	                        //使用StringBuffer而非String
	                        StringBuffer sb = new StringBuffer();
	                        String readString = null;
	                        // Lines are joined without separators, which is harmless for a JSON
	                        // array.
	                        while ((readString = br.readLine()) != null) { //readLine(): Read a line of text. 
	                           sb.append(readString);
	                        }
	                        br.close();
	                        conn.disconnect();
	                    return sb.toString();

	                  } 
	               catch (Exception e) {
	               }	               
			return result;
	}

	@Override
	public void onPreExecute() {
	    super.onPreExecute();
   		// Shown on the UI thread before the request; it is cancelable, but cancelling only hides
   		// the dialog while the request keeps running.
   		progressDialog = new ProgressDialog(activity);  
	    progressDialog.setCancelable(true);  
	    progressDialog.setTitle("正在同步云端记录...");  
	    progressDialog.show();
	}  
	
	@Override
	public void onPostExecute(String result) {
		progressDialog.cancel();
		// A failed request leaves the flag unset, so the next tap tries the sync again.
		if(result==null){
			openNoteList();
			return;
		}
		try{
	        JSONArray noteIds=new JSONArray(result);
			// An empty array marks nothing and leaves the flag unset; parse errors are swallowed,
			// and the note list opens in every case.
			if(noteIds.length()>0){
				for(int i=0;i<noteIds.length();i++){
					String id=noteIds.getString(i);
					RightMenuFragment.this.noteIds.add(id);
				}
				markExercisesDone(RightMenuFragment.this.noteIds);
				final SharedPreferences myflag = activity.getSharedPreferences("myflag", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = myflag.edit();
				ed.putBoolean("biji"+versionCode, true);
				ed.commit();
			}
		} catch (Exception ex) {
			
		}
        openNoteList();
	}

	}
	
   /**
    * Shows a full-screen focusable popup with the given HTML message; one button closes it, and
    * the other opens the pay activity.
    */
   public  void showPayPopup(Context context,View v,String message){
       // 获取自定义布局文件popup_pay的视图
       LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       View popuView=inflater.inflate(R.layout.popup_pay, null,false);
       // 创建PopupWindow实例,
       final PopupWindow popup = new PopupWindow(popuView, LayoutParams.MATCH_PARENT,
               LayoutParams.MATCH_PARENT, true);

       //动作监听，用于点击popup外关闭弹窗
       popuView.setOnTouchListener(new View.OnTouchListener() {
	   
       // Touches not consumed by a child view land here and dismiss the popup; returning false
       // leaves the event unconsumed.
       public boolean onTouch(View v, MotionEvent event) {
   
                 popup.dismiss();
            
            return false;
           }
       });
       // 设置动画效果
       popup.setAnimationStyle(R.style.PopupAnimation_alpha);
       // 点击其他地方消失
       popup.setBackgroundDrawable(new BitmapDrawable());
       popup.showAtLocation(v, Gravity.CENTER, 0, 0);
	   // The layout's button texts are replaced: btnOk becomes the cancel action, and btnBack
	   // becomes the one that opens payment.
	   Button btn = (Button) popuView.findViewById(R.id.btnOk);
	   btn.setText("取消");
	   btn.setOnClickListener(new View.OnClickListener() {

		
		   public void onClick(View arg0) {
			   popup.dismiss();
		   }
	   });
	   //开通权限
	   Button btnBack = (Button) popuView.findViewById(R.id.btnBack);
	   btnBack.setText("开启权限");
	   btnBack.setOnClickListener(new View.OnClickListener() {
	       public void onClick(View arg0) {
	    	   Intent it = new Intent();
	    	   it.setClass(getActivity(), PayActivityV2.class);
	    	   startActivity(it);
              popup.dismiss();
		   }
        });
	   ImageView ivCancel = (ImageView) popuView.findViewById(R.id.ivCancel);
	   ivCancel.setOnClickListener(new View.OnClickListener() {

		  public void onClick(View v) {
			  popup.dismiss();
		  }});

	  TextView tvContent = (TextView) popuView.findViewById(R.id.content);
 	  // Parsed as HTML so the caller's <br> and <font color> markup renders.
 	  Spanned span = Html.fromHtml(message);
 	  tvContent.setText(span);

   }

   //标记点评试题为完成
   public void markExercisesDone(List<String> ids){
	   SQLiteDatabase db;
	   ContentValues cv = new ContentValues();
	   db = AppConfig.openDatabase(getActivity());
	   // Without a database, nothing is marked.
	   if (db==null) return;
	   String dbNames[]={"exam","zhenti","zhentimoni"};
       for(int k=0;k<dbNames.length;k++){
		   // The list starts with -1 so the in(...) clause stays valid even when no id parses; ids
		   // are trimmed and run through Long.parseLong, and non-numeric ones are skipped.
		   // Example: ["12", " 34", "x"] gives "-1,12,34".
		   String sqlIn="-1";
		   for(int i=0;i<ids.size();i++){
			   try{
				   sqlIn+=","+Long.parseLong(ids.get(i).trim());
			   } catch (NumberFormatException e) {
			   }
		   }
		   cv.put("exe", 99);
		   // The same exe value 99 goes to each listed table, on rows whose quesid is in the list.
		   db.update(dbNames[k], cv, "quesid in("+sqlIn+")", null);
       }
   }
	
}
