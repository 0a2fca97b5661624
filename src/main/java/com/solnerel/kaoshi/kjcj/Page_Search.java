/*
 * Shows keyword search results from one of three question tables as a paged, pull-to-refresh list,
 * and opens the question viewer when a row is tapped. onCreate reads the keyword and category from
 * the intent extras, opens the database and starts queryPage(0). queryPage runs a LIKE query on a
 * worker thread and posts the rows to resultHandler. The handler either replaces or appends to the
 * shared questions list that SearchAdapter displays. onLoadMore advances pageIndex before
 * querying, and onRefresh resets it to 0, so pageIndex names the page the next query reads.
 */
package com.solnerel.kaoshi.kjcj;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.xlv.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import model.Chapter;

import ui.AppConfig;

public class Page_Search extends Activity implements XListView.IXListViewListener{
	public XListView listView;
	/**
	 * Rows currently shown. The adapter wraps this same list, so the handler changes it in place
	 * and then notifies the adapter instead of assigning a new list.
	 */
	public List<Chapter> questions=null;  
    public SearchAdapter adapter = null;
    public Handler resultHandler;
    public String keyword,title,subtitle;
    /**
     * parentClass picks the table in onCreate: 1 is exam, 2 is zhenti, and any other value is
     * zhentimoni.
     */
    public int totalCount,pageCount,parentClass=1;
    public boolean loading = false;
    
    public SQLiteDatabase database;
	public String tableName="exam";
	public TextView titleView;
	/**
	 * onRefresh clears this flag and every handler case sets it again, so a second pull-to-refresh
	 * is ignored while a refresh query is still running.
	 */
	public boolean canLoadMore = true;
	public final int requestCode = 262;
	/**
	 * Each query reads pageSize rows starting at pageIndex*pageSize. For example, pageIndex 2
	 * reads matches 201 to 300.
	 */
	public int  pageIndex=0,pageSize=100;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_search);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The status bar is recoloured only on API 26 and later, and only for tall or wide
		// screens. A 1080x2340 panel gives 2340/1080 ≈ 2.17 and is coloured; a 1080x1920 panel
		// gives about 1.78 and is not.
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
		
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        keyword = bundle.getString("key");
        // A missing category extra defaults to 0, which falls through to the zhentimoni table.
        parentClass= bundle.getInt("fatherclass",0);
        if(parentClass==1) tableName  ="exam";
        else if(parentClass==2) tableName  ="zhenti";
	  else tableName  ="zhentimoni";
        titleView = (TextView) findViewById(R.id.class_name);
        titleView.setText("搜索："+keyword);
        database = AppConfig.openDatabase(this);
        // Without a database the activity shows a recovery hint and finishes before the list or
        // handler exists. The return stops the rest of onCreate from running.
        if(database==null)
    	{
		   Toast.makeText(this, "数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！", Toast.LENGTH_LONG).show();
	    	finish();
	    	return;
    	}
        
		questions = new ArrayList<Chapter>(); 	
	    listView = (XListView)findViewById(R.id.itemlist);
		listView.setSelector(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	    adapter = new SearchAdapter(this, questions);
	    listView.setPullLoadEnable(true);
	    listView.setXListViewListener(this);
        listView.setAdapter(adapter);          
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int curPos, long arg3) {
				Intent intent = new Intent();
				intent.setClass(Page_Search.this, Page_Topic.class);  
				Bundle bundle = new Bundle();
				bundle.putInt("mode",6);
				bundle.putInt("chapterid", questions.size());	
				bundle.putString("key",keyword);
				bundle.putInt("fatherclass",parentClass);
				bundle.putString("name", "搜索："+keyword);
				bundle.putInt("page", curPos-1);
				intent.putExtras(bundle);	         
				startActivity(intent); 
				overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);	           
			}        	
        }); 
         	     
        // Created on the main thread, so results posted by the query thread are applied on the UI
        // thread, where the list and adapter may be touched.
        resultHandler= new Handler() {
  		  @Override
  		  public void handleMessage(android.os.Message msg) {
  			
            switch (msg.what) {            
            case 0://刷新
            	finishLoading(); 
                // A refresh replaces the whole list with the rows of the page just read.
                if(msg.obj!=null)
                {
                	questions.clear();
                	questions.addAll((List<Chapter>) msg.obj);
                	adapter.notifyDataSetChanged();
                }
                canLoadMore = true;
                break;
            case 1://加载更多          
            	finishLoading();         	
            	if(msg.obj!=null)
            	{
            		 // Rows are copied into questions before the message's list is emptied, so
            		 // clearing it does not remove them from the display.
            		 questions.addAll((List<Chapter>)msg.obj);
            		 ((List<Chapter>) msg.obj).clear();
            		 adapter.notifyDataSetChanged();           		           	
            	}
            	canLoadMore = true;
                break;
            case 10://没有数据            	
            	// An empty or failed query lands here for both refresh and load more. It only
            	// stops the indicators and shows a toast; the list keeps its current rows.
            	finishLoading();
            	showToast("没有更多数据！");
            	canLoadMore = true;
            	break;            
              }
  	      } 
  	} ;    
	   	
	   // The first page is requested as a refresh (what 0), so it replaces the empty list.
	   queryPage(0);
        ImageButton btnBack=(ImageButton)  this.findViewById(R.id.ImageButton_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Both exit paths close the database and null the field, so the null check can run
				// again without closing twice.
				if (database != null) {
					database.close();
					database = null;
				}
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
          	if (database != null)
          	{
        		database.close();
        		database = null;
          	}
          	this.finish();
          	this.onDestroy();  
          	overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
         }
         return false;
     }

   
    /**
     * Stops both indicators whichever kind of load finished, because the handler does not track
     * which one is active.
     */
    private void finishLoading() {
        
		listView.stopRefresh();   
        listView.stopLoadMore();   
		listView.setRefreshTime("更新数据中...");
	}    
    @Override
    public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Page_Search"); 
		MobclickAgent.onPause(this);
	}
    @Override
    public void onResume() {
    	super.onResume();
    	MobclickAgent.onPageStart("Page_Search"); 
    	MobclickAgent.onResume(this);
	 }
    public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}  
    public static class ItemHolder {
        /** ListView表项中的序号 */
        public TextView numText;

        /** ListView表项中的题目 */
        public TextView titleText;
    }
    public class SearchAdapter extends ArrayAdapter<Chapter> {       
        /** 持有本适配器的视图对象 */
        public Activity activity;
      
        public SearchAdapter(Activity activity,List<Chapter> topics) {
            super(activity, 0, topics);
            this.activity = activity;
        }
        /**
         * Width and height are scaled by separate factors, so the aspect ratio is not kept. A
         * 200x100 bitmap with newHeight 50 and newWidth 50 gives factors 0.25 and 0.5. Note that
         * the parameters come in height-then-width order.
         */
        public Bitmap scaleBitmap(Bitmap origin, int newHeight, int newWidth) {
        	int height = origin.getHeight();
        	int width = origin.getWidth();
        	float scaleWidht = ((float) newWidth) / width;
        	float scaleHeight = ((float) newHeight) / height;
        	Matrix matrix = new Matrix();
        	matrix.postScale(scaleWidht, scaleHeight);
        	Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix,
        	true);
        	if (newBM != null) {
        	return newBM;
        	}
        	return origin;
        	}
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	 ItemHolder holder = null;          
             // A view is inflated and its two TextViews are cached in an ItemHolder tag only when
             // convertView is null. Recycled views reuse the cached holder.
             if (convertView == null) {
            	 LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            	 convertView = inflater.inflate(R.layout.item_fav, null);
                 holder = new ItemHolder();
                 holder.titleText = (TextView) convertView.findViewById(R.id.title);
                 holder.numText = (TextView) convertView.findViewById(R.id.num);    
                		 
                 convertView.setTag(holder);
             } else {
                 holder = (ItemHolder) convertView.getTag();
             }           
           
             Chapter chapter = getItem(position);
            
            
            // Titles are stored as HTML and rendered as styled text. The number column shows the
            // 1-based position.
            holder.titleText.setText(Html.fromHtml(chapter.getTitle()));
     	    holder.numText.setText(""+(position+1+""));
            return convertView;
        }
    } 
    @Override
	public void onLoadMore() {
		// pageIndex is advanced before the query so that the worker reads the next page.
		pageIndex=pageIndex+1;		
		queryPage(1);
	}
   /**
    * jiazai chooses the handler message: 1 appends (load more), and any other value replaces
    * (refresh).
    */
   private void queryPage(int jiazai)
   {
	   new Thread(new Runnable() {				
		   @Override			
		   public void run() {
				
			   List<Chapter> chapterList = new ArrayList<Chapter>();						
			   Cursor cursor = null;
			   try{     
				   // The keyword is bound as a LIKE parameter wrapped in %, so it matches anywhere
				   // in explan. Table name, limit and offset are concatenated from fields.
				   // Ascending id order keeps successive pages from overlapping.
				   cursor = database.rawQuery("select * from " +tableName +" where explan like ? order by id asc limit "+pageSize+" offset "+pageIndex*pageSize, new String[]{"%"+keyword+"%"});
				   // moveToFirst is false on an empty result, which leaves chapterList empty.
				   if(cursor.moveToFirst()){							
					   do{								
						   Chapter c = new Chapter();
						   c.setTitle(cursor.getString(cursor.getColumnIndex("question")));
						   c.setId(cursor.getInt(cursor.getColumnIndex("id")));									
						   chapterList.add(c);
						} while(cursor.moveToNext());						
			        }						
				} catch (Exception e) {	
				} finally{
					if (cursor != null) {
			            try{ cursor.close();} catch (Exception ignore) {}
			        } 					
				}					
				// An empty list, whether from no matches or from an exception swallowed above, is
				// sent as message 10 with no payload. Otherwise the rows go out as what 1 or what
				// 0, depending on jiazai.
				if(chapterList.size() > 0){
					if(jiazai==1)
					{
						   Message msg1 = new Message();
				        	msg1.what = 1;
				            msg1.obj = chapterList;
				            resultHandler.sendMessage(msg1);
					}
					else
					{
						    Message msg1 = new Message();
				        	msg1.what = 0;	            
				            msg1.obj =chapterList;
				            resultHandler.sendMessage(msg1);
					}
				}
				else
				{
					resultHandler.sendMessage(resultHandler.obtainMessage(10, null));
				}
			   
		   }				
	   }).start();
   }
		@Override
		public void onRefresh() {		
	
			// Restarts from page 0 only when no refresh is pending, and blocks further refreshes
			// until the handler reports back.
			if(canLoadMore)
			{
			canLoadMore = false;
			pageIndex =0;
			queryPage(0);	
			}
		}
}
