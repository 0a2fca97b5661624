/*
 * Splits a question range of a given size into consecutive groups, lists them, and opens the
 * question viewer for the tapped group. onCreate reads the mode, size, category and name from the
 * intent. It builds one Chapter per group, whose id is the group index and whose title shows the
 * question span, and hands the list to ChapterAdapter. A tap forwards the mode and category along
 * with the group's index and title.
 */
package com.solnerel.kaoshi.kjcj;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import model.Chapter;

import app.ui.ChapterAdapter;
import ui.AppConfig;

public class Page_ShunXuSub extends Activity 
{
	public ListView listView;
	public List<Chapter> items=null;	
    public ChapterAdapter adapter = null;
    /**
     * size is the total question count and perPage the group size. onCreate replaces perPage with
     * AppConfig.pageSize before any grouping.
     */
    public int size=100,mode,parentClass,perPage=500,totalCount,pageCount;
    public String name,title,subtitle;
    
     @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_qianghua); 
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		DisplayMetrics dm = new DisplayMetrics();//获取当前屏幕的像素高度和宽度的值。
		Display display = getWindowManager().getDefaultDisplay();
		display.getRealMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		float aspectRatio = height / (float) width;
		if (aspectRatio > 1.8 || aspectRatio < 0.55) {
			AppConfig.setStatusBarColor(this, R.color.topbanner);
		}
		}
		
		perPage=AppConfig.pageSize;
        Intent intent = getIntent();
        Bundle bundle1 = intent.getExtras();  
        // Missing extras default to mode 1, size 100 and category 100.
        mode=bundle1.getInt("mode", 1);
        size=bundle1.getInt("size", 100);
        parentClass=bundle1.getInt("fatherclass", 100);
		name= bundle1.getString("name");
		TextView tv = (TextView) findViewById(R.id.class_name);
		tv.setText(name);
		
		items = new ArrayList<Chapter>(); 	
		// count is size divided by perPage, rounded up. With size 1234 and perPage 500 there are 2
		// full groups plus 1, so count is 3.
		int count=0;
		  if(size%perPage==0)
			  count=size/perPage;
		  else
			  count=size/perPage+1;
		
		for(int i=0;i<count;i++)
		{
			Chapter chapter=new Chapter();
			chapter.setId(i);
			// Only a final partial group gets the shorter span. With the numbers above it is
			// titled name+"1001-1234题" and holds 234 questions. An exact multiple such as 1000
			// gives two full groups of 500.
			if(i==count-1&&size%perPage!=0)
			{
				chapter.setTitle(name+(perPage*i+ 1)+"-"+size+"题" );
				chapter.setQuestionCount(size%perPage);
			}
			else
			{
				chapter.setTitle(name+(perPage*i+ 1)+"-"+(i+1)*perPage+"题" );
				chapter.setQuestionCount(perPage);
			}			
			items.add(chapter);			
		}
		// A size of 0 yields no groups, so the header shows a not-found message instead of the
		// name.
		if(items.size()==0)
				tv.setText("未找到相关内容！");
		
	    listView = (ListView)findViewById(R.id.itemlist);
		listView.setSelector(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	   
	    if (adapter ==null){
	    	try {
				adapter = new ChapterAdapter(this, items);
			} catch (Exception e) {
				e.printStackTrace();
			}
			 
		}
        listView.setAdapter(adapter);         
        
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int curPos, long arg3) {
				Intent intent = new Intent();
				intent.setClass(Page_ShunXuSub.this, Page_Topic.class);  
				Bundle bundle = new Bundle();
				bundle.putInt("mode",mode);
				bundle.putInt("fatherclass",parentClass);
				// chapterid is the group index, not a question id. savetag is the title followed
				// by that index, for example name+"1-500题0".
				bundle.putInt("chapterid", items.get(curPos).getId());	
				bundle.putString("name", items.get(curPos).getTitle());
				bundle.putString("savetag", items.get(curPos).getTitle()+items.get(curPos).getId());
				intent.putExtras(bundle);	         
				startActivity(intent); 
				overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);	           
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
    }
    
    @Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {
         // Only the first press of a repeating back key exits. Returning false leaves the key
         // event unconsumed.
         if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {	
        	this.finish();
          	this.onDestroy();  
          	overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
         }
         return false;
     }

    public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
    
    @Override
    public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Page_ShunXuSub"); 
		MobclickAgent.onPause(this);
	}
    @Override
    public void onResume() {
    	super.onResume();
    	MobclickAgent.onPageStart("Page_ShunXuSub"); 
    	MobclickAgent.onResume(this);   
    	// Redraws the group rows each time the screen comes back to the front.
    	if(adapter!=null)
    		adapter.notifyDataSetChanged();    		
	}
 
}
