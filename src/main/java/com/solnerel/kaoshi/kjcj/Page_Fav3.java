/*
 * Lists the current subject's favourited questions and lets the user open one or clear them all.
 * onCreate opens the shared database, then a background thread fills questions from three tables
 * and posts loadMessage to handler. The handler, on the main thread, sets the count header, builds
 * FavAdapter once and sends item clicks to Page_Topic. The clear-all button writes fav=0 back
 * through setFavorite using each entry's table and id, and closeAndExit closes the database before
 * finishing. decrypt, fromHex and toHex are static helpers that use no activity state.
 */
package com.solnerel.kaoshi.kjcj;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import model.Chapter;

import app.ui.FavAdapter;
import ui.AppConfig;

public class Page_Fav3 extends Activity {


	/**
	 * Positions in this list are the page numbers handed to Page_Topic, so its order must match
	 * the order that activity reads rows.
	 */
	public List<Chapter> questions;
	public SQLiteDatabase database;
	public int chapter;
	public String table;
	public String subject;
	public ListView listView;
	public int classId;
	/**
	 * Stays null until the first loadMessage arrives, and the clear-all handler uses that null as
	 * the sign that loading has not finished.
	 */
	public FavAdapter adapter = null;

	public TextView classNameView;

	public boolean loading = false;
	/**
	 * Static and shared by every decrypt call as the CBC initialisation vector.
	 */
	public static byte[] iv={1,2,3,4,5,6,7,8}; 

	/**
	 * Final with a constant initialiser, so it can be used as a switch case label.
	 */
	public final int loadMessage = 0x106;

	// Shows the loaded favourites once the background query has finished
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case loadMessage:

				// The count is taken after duplicate quesids were dropped: 12 listed rows give
				// "共收藏12题".
				classNameView.setText("共收藏"+questions.size()+"题");
				listView = (ListView) findViewById(R.id.itemlist);
				// A repeated message reuses the existing adapter instead of building a new one.
				if (adapter == null) {
					try {
						adapter = new FavAdapter(Page_Fav3.this, questions);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
				
						Intent intent;
					    intent=new Intent();	  
					    intent.setClass(Page_Fav3.this, Page_Topic.class);
						 
						 Bundle bundle=new Bundle();			  
						 // Mode 7 with page set to the clicked position opens that question in
						 // Page_Topic.
						 bundle.putInt("mode", 7);
						 bundle.putString("name", "收藏题目");
						 bundle.putInt("page", position);
						 intent.putExtras(bundle);
				     	 startActivity(intent);
				     	overridePendingTransition(R.anim.popup_enter_right,
								R.anim.popup_exit_left);
						
						
					}
				});
			}
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_fav);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


		// Height is a float, so the ratio is not truncated: 2340/1080 ≈ 2.17 colours the status
		// bar, while 1920/1080 ≈ 1.78 leaves it alone.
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
		
		Bundle bd = this.getIntent().getExtras();
		classId = bd.getInt("id", 0);

		classNameView = (TextView) findViewById(R.id.class_name);
		Button delall=(Button)findViewById(R.id.delall);
		database = AppConfig.openDatabase(Page_Fav3.this);
		 // Without the early return, the loader thread would query a null database.
		 if(database==null){
			   Toast toast2=Toast.makeText(Page_Fav3.this,"数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！", Toast.LENGTH_LONG);
				toast2.show();
				finish();
				return;
		      }
		
		
		
		questions = new ArrayList<Chapter>();
		Thread loadThread = new Thread(new Runnable() {
			public void run() {


				Cursor cursor = null;
				// Tables are read in this order, so the list is grouped by table and then by
				// ascending id. Each entry keeps its table so setFavorite can update the right
				// one. As in Page_Topic mode 7, which opens row n as its page n, only the current
				// subject is listed and each quesid once.
				String[] tablestr = { "exam", "zhenti", "zhentimoni" };
				java.util.Set<Integer> listed = new java.util.HashSet<Integer>();

				for (int j = 0; j < tablestr.length; j++) {

					// A failure in one table's query only skips the rest of that table; the loop
					// goes on and the message is still sent.
					try {
						cursor = database
								.rawQuery(
										"select * from " + tablestr[j]
												+ " where fav=1 AND bankid=?"
												+ " order by id asc", new String[] { "" + AppConfig.subjectId });
						// An empty result makes moveToFirst false, so the table adds nothing.
						if (cursor.moveToFirst()) {

							do {

								Chapter chapter = new Chapter();

								chapter.setTitle(cursor.getString(cursor.getColumnIndex("question")));
								
								chapter.setId(cursor.getInt(cursor.getColumnIndex("id")));
								chapter.setTable(tablestr[j]);
								
								// Tables are read in order, so a quesid found in both exam and
								// zhenti keeps the exam row.
								if (listed.add(cursor.getInt(cursor.getColumnIndex("quesid"))))
									questions.add(chapter);

							} while (cursor.moveToNext());
						}

					} catch (Exception e) {
					} finally {
						if (cursor != null) {

							try {
								cursor.close();
							} catch (Exception e) {
							}

						}
					}
				}
				Message msg = new Message();
				msg.what = loadMessage;
				// Sent only after every table has been read, so the handler sees the complete
				// list.
				Page_Fav3.this.handler.sendMessageDelayed(msg, 50);
			
			}
		});
		loadThread.start();
		ImageButton back = (ImageButton) findViewById(R.id.ImageButton_back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeAndExit();
			}
		});
		
		delall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Until the list is shown, the loading thread still fills questions.
				if (adapter == null)
					return;
				// Each entry carries its own table, so rows from all three tables are reset.
				for (int i=0;i<questions.size();i++)
				{
					setFavorite(questions.get(i).getTable(), 0, questions.get(i).getId());
				}
				// Clearing and then notifying redraws the list as empty.
				questions.clear();
				adapter.notifyDataSetChanged();
				classNameView.setText("所有内容已经清空！");
			

			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 means that holding the key down calls closeAndExit only once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			closeAndExit();
		}
		return false;
	}

	

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Page_Fav3");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("Page_Fav3");
		MobclickAgent.onResume(this);

	}

	

	/**
	 * Returns true when at least one row changed: table "zhenti", fav 0 and id 15 run "update
	 * zhenti set fav=0 where id=15".
	 */
	public boolean setFavorite(String table, int fav, int id) {

		ContentValues value = new ContentValues();
		value.put("fav", fav);
		if (database.update(table, value, "id=" + id, null) > 0) {

			return true;
		}

		return false;
	}


	/**
	 * The null check makes a second call do nothing, including skipping finish.
	 */
	private void closeAndExit() {
		if (database != null) {
			database.close();
			database = null;
			finish();
		}
	}

	// Decrypts a hex-encoded DES/CBC ciphertext with the given key
	public static String decrypt(String message, String key) throws Exception {

		// An odd-length message gives null here, and the decryption then fails with an exception.
		byte[] bytesrc = fromHex(message);
		IvParameterSpec iv1 = new IvParameterSpec(iv);
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		// Key bytes come from the platform default charset; a wrong key or bad padding throws from
		// doFinal to the caller.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(),
				"DES"), iv1);
		byte[] retByte = cipher.doFinal(bytesrc);
		return new String(retByte);
	}

	public static byte[] fromHex(String hexString) {
		// Odd-length input returns null instead of throwing.
		if ((hexString.length() % 2) == 1) {
			return null;
		}
		byte[] bytes = new byte[hexString.length() / 2];
		for (int i = 0; i < hexString.length(); i += 2) {
			// Each pair is decoded with a 0x prefix: "ff" gives 255, which byteValue turns into
			// -1; a non-hex pair throws NumberFormatException.
			bytes[i / 2] = Integer
					.decode("0x" + hexString.substring(i, i + 2)).byteValue();
		}
		return bytes;
	}

	public static String toHex(byte[] buf) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < buf.length; i++) {
			// Masking maps the signed byte into 0..255, so -1 becomes "ff" and 10 becomes "a",
			// which is padded to "0a", matching fromHex.
			int s = buf[i] & 0x000000FF;
			String str = Integer.toHexString(s);
			if (str.length() == 1) {
				result.append("0" + str);
			} else {
				result.append(str);
			}
		}
		return result.toString();
	}
}
