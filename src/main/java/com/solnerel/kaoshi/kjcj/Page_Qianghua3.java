/*
 * onCreate reads the current subject's non-empty chapters from qianghua3 in one synchronous query,
 * closes the database right away and hands the list to QianghuaAdapter. A click looks up a subject
 * name by matching AppConfig.subjectId, then starts Page_ShunXuSub or Page_Topic with extras built
 * from the clicked chapter. The back button and the back key both finish with a slide animation,
 * and onPause and onResume report the page to the analytics agent.
 */
package com.solnerel.kaoshi.kjcj;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import model.Chapter;

import app.ui.QianghuaAdapter;
import ui.AppConfig;


/**
 * Lists the practice chapters of the current AppConfig.subjectId. Large chapters open a sub-page
 * list, and small ones open the questions directly.
 */
public class Page_Qianghua3 extends Activity {

	/**
	 * List positions match the query's chapter order, so the click handler indexes into it
	 * directly.
	 */
	public List<Chapter> questions;
	public SQLiteDatabase database;

	public int chapter;
	public String table;
	public String subject;

	public QianghuaAdapter adapter = null;
	public ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_qianghua);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		 int width=dm.widthPixels;
		 float height=dm.heightPixels;
		 double aspectRatio=height/width;
		if(aspectRatio>1.8||aspectRatio<0.55){
			AppConfig.setStatusBarColor(this, R.color.topbanner);
		}
		}
		
		getPreferences(MODE_PRIVATE);

		TextView center_text = (TextView) findViewById(R.id.class_name);
		center_text.setText("强化练习");

		database = AppConfig.openDatabase(Page_Qianghua3.this);
	      // The early return keeps the query below from running on a null database.
	      if(database==null){
	    	  Toast toast2=Toast.makeText(Page_Qianghua3.this,"数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！", Toast.LENGTH_LONG);
				toast2.show();
				finish();
		        	return; 
	      }

		questions = new ArrayList<Chapter>();

		Cursor cursor = null;
		try {
			// sizes<>0 drops empty chapters, and ascending chapter order sets the list order.
			cursor = database.rawQuery("select * from qianghua3 where " + "classid="+ AppConfig.subjectId+" and sizes<>0 order by chapter asc", null);

			if (cursor.moveToFirst()) {
				do {
					Chapter chapter = new Chapter();
					chapter.setTitle(cursor.getString(cursor.getColumnIndex("title")));
					// The id holds the chapter number, which both click branches pass on as
					// "mode".
					chapter.setId(cursor.getInt(cursor.getColumnIndex("chapter")));
					chapter.setQuestionCount(cursor.getInt(cursor.getColumnIndex("sizes")));
					questions.add(chapter);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}

		// Everything the page needs is already in questions, so the database can be closed before
		// any click happens.
		if (database != null) {
			database.close();
			database = null;
		}
		
		// An empty result replaces the "强化练习" header with a not-found message.
		if(questions.size()==0){
			center_text.setText("未找到相关内容！");
		}
		
		listView = (ListView) findViewById(R.id.itemlist);
		// A transparent selector hides the default highlight when a row is pressed.
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		if (adapter == null) {
			try {
				adapter = new QianghuaAdapter(Page_Qianghua3.this, questions);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		listView.setAdapter(adapter);
		// Only the field is cleared; the list view keeps the adapter it was given.
		adapter = null;
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,

			int position, long id) {

				// subjectIds and kemuNames are matched by index. If the current subjectId is not
				// found, the first name is used.
				String name = AppConfig.kemuNames[0];

				// For example, if subjectIds[2] equals subjectId, kemuNames[2] becomes the prefix.
				for (int i = 0; i < AppConfig.subjectIds.length; i++) {
					if (AppConfig.subjectId == AppConfig.subjectIds[i]) {
						name = AppConfig.kemuNames[i];
						break;
					}
				}

				// Large chapters are split into sub-pages
				if (questions.get(position).getQuestionCount() > AppConfig.pageSize) {

					// The comparison is strictly greater, so a chapter whose size equals
					// AppConfig.pageSize opens Page_Topic directly.
					Intent intent;
					intent = new Intent();
					intent.setClass(Page_Qianghua3.this, Page_ShunXuSub.class);

					Bundle bundle = new Bundle();
					bundle.putInt("mode", questions.get(position).getId());
					bundle.putInt("size", questions.get(position).getQuestionCount());
					// Both branches send fatherclass 1.
					bundle.putInt("fatherclass", 1);
					// Only this branch prefixes the subject name; the Page_Topic branch passes the
					// bare title.
					bundle.putString("name", name
							+ questions.get(position).getTitle());
					intent.putExtras(bundle);
					startActivity(intent);

				} else {

					Intent intent;
					intent = new Intent();
					intent.setClass(Page_Qianghua3.this, Page_Topic.class);

					Bundle bundle = new Bundle();
					bundle.putInt("mode", questions.get(position).getId());
					bundle.putInt("fatherclass", 1);
					bundle.putInt("chapterid", 0);
					bundle.putString("name",
							questions.get(position).getTitle());

					// The tag joins the title and the chapter number, so title "Ch1" with chapter
					// 3 gives "Ch13".
					bundle.putString("savetag", questions.get(position).getTitle()
							+ questions.get(position).getId());
					intent.putExtras(bundle);
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in,
							android.R.anim.fade_out);

				}
			}
		});

		ImageButton back = (ImageButton) findViewById(R.id.ImageButton_back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The transition is set before finish here, while onKeyDown calls finish first and
				// then sets it.
				Page_Qianghua3.this.overridePendingTransition(
						android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
				Page_Qianghua3.this.finish();
			}
		});

	}

	public void showToast(String result) {
		Toast toast2 = Toast.makeText(Page_Qianghua3.this, result,
				Toast.LENGTH_SHORT);
		toast2.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 means that holding the key down finishes the page only once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			finish();
			this.overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Page_Qianghua3");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("Page_Qianghua3");
		MobclickAgent.onResume(this);
	}


}
