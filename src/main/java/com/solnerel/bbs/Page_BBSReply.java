/*
 * Shows the replies to one forum question in a pull-to-refresh list and lets a logged-in user post
 * a new reply. reloadPage fetches one page of JSON on a background thread, using pageIndex and
 * pageSize, and turns each item into a BbsReply with a relative time label. It posts the result to
 * handler, which replaces or appends replyItems on the main thread. onRefresh and a successful
 * post restart at page 0 and replace the list. onLoadMore and the first load append. An empty or
 * failed page steps pageIndex back so that the same page is requested again.
 */
package com.solnerel.bbs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.kaoshi.kjcj.R;
import com.solnerel.xlv.XListView;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.util.ReplySubmitTask;

import model.BbsReply;

import org.json.JSONArray;

import app.ui.ReplyAdapter;
import ui.AppConfig;

@SuppressLint("NewApi")
public class Page_BBSReply extends Activity implements XListView.IXListViewListener {
	private String subject;
	
    private ReplyAdapter replyAdapter;
	private XListView listView =null;
	private List<BbsReply> replyItems;
	private Date lastDate;
	private EditText contentEdit=null;
	int questionId=0;
	int replyCount=0;
	/**
	 * Zero-based page for the next fetch. The fetch thread reads it when it builds the URL, so it
	 * must be set before reloadPage is called.
	 */
	private int pageIndex=0;
	private int pageSize=12;
	int scrollOffset=0;
	/**
	 * Only onRefresh checks this flag, so a second refresh cannot start before the first one's
	 * result arrives. Every handler branch sets it back to true.
	 */
	boolean canLoad=true;//可以加载内容
	int pendingCount=0;
	/**
	 * Codes for handler: msgNoMoreData is sent when fetching or parsing throws, and msgAppendData
	 * when a type 1 load returns items.
	 */
	final int msgNoMoreData=0x100;
	final int msgAppendData=0x102;
	final int msgReplyNotice=0x103;
	final int msgReplyError=0x104;
	private boolean isRefreshing=true;
	private boolean isLoading=true;
	ProgressBar progressBar;
	private ProgressDialog loadingDialog=null; 
	private ProgressDialog submitDialog=null;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
				
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.page_bbsreply);
	    
	    // The status bar is tinted only when height/width is above 1.8 or below 0.55. For example,
	    // 2340x1080 gives about 2.17 and is tinted, while 1920x1080 gives about 1.78 and is not.
	    if (android.os.Build.VERSION.SDK_INT>= android.os.Build.VERSION_CODES.O) {
	        DisplayMetrics displayMetrics = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
	        int width = displayMetrics.widthPixels;
	        int height =displayMetrics.heightPixels;
	     
	        double ratio=(float)height/(float)width;
	        
	        if(ratio>1.8||ratio<0.55)
	        {
	        	AppConfig.setStatusBarColor(this,R.color.topbanner);
	        }
	    }
	    
		Bundle b=this.getIntent().getExtras();
	    questionId=b.getInt("quesid");
	    String titlestr=b.getString("title");
	    
	    TextView classTxt = (TextView) findViewById(R.id.class_name); 
	    classTxt.setText(titlestr);
	    
	                			
		replyItems= new ArrayList<BbsReply>();
		listView = (XListView) findViewById(R.id.itemlist);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		listView.setPullLoadEnable(true);

		listView.setXListViewListener(this);
		 
		   
		replyAdapter = new ReplyAdapter(this,replyItems);
		listView.setAdapter(replyAdapter);
		// The first page is loaded with type 1, so it is appended to the still empty list rather
		// than replacing it.
		reloadPage(1);
		
	    ImageButton submitBtn= (ImageButton) findViewById(R.id.submitBtn);
	    
	    submitBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		     
			   // Anyone without a phone, not logged in, or using the anonymous user name is sent
			   // to the login page instead of posting.
			   if(AppConfig.phone==null||(!AppConfig.loggedIn)||AppConfig.userName.equals("匿名用户"))
			   {
			       Intent intent=new Intent();
			 	   intent.setClass(Page_BBSReply.this,Page_Login.class);
			 	   startActivity(intent);
			 	   return;
			   }
			   

			   contentEdit = (EditText) findViewById(R.id.contentTxt);
	           
			   String content= contentEdit.getText().toString();	
	           if(content==null||content.length()<1)
	           {	           
	        	   showToast("回复内容不能为空！");	        	   
	        	   return;
	           }

	           // The task receives the url, the question id and the text, in that order. On
	           // success it restarts at page 0 and replaces the list so the new reply shows.
	           String url =AppConfig.baseUrl +"api/PostReply";
			   String[] params=new String[]{url,String.valueOf(questionId),content};
			   ReplySubmitTask task=new ReplySubmitTask(Page_BBSReply.this
					   ,new ReplySubmitTask.OnSubmitListener() {						
					@Override
					public void onSubmitted() {
						pageIndex =0;
						reloadPage(0);			        				        	 
						
					}
		       });
		       task.execute(params);	
		       
	           // The box is cleared as soon as the task is started, before any result is known.
	           contentEdit.setText(null);
					
														
			}
		});
	    
	    ImageButton backBtn=(ImageButton) findViewById(R.id.ImageButton_back); 
	    backBtn.setOnClickListener(new View.OnClickListener() {
	 		public void onClick(View v) {
	 			Page_BBSReply.this.overridePendingTransition(
						 android.R.anim.slide_in_left,
						 android.R.anim.slide_out_right);
	 			Page_BBSReply.this.finish();  			
	 		}
	 	}); 
	  	         
	}	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Page_BBSReply"); 
	    MobclickAgent.onPause(this);
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("Page_BBSReply"); //统计页面
	    MobclickAgent.onResume(this);
	}
    
    /**
     * Stops both the pull-down and the footer spinners. Every handler branch calls this, so
     * neither spinner is left running.
     */
    private void onLoad() {
    	listView.stopRefresh();
    	listView.stopLoadMore();
    	listView.setRefreshTime("更新数据中...");
    }
	@Override
	public void onRefresh() {		 
		if(canLoad){
			canLoad=false;
			pageIndex =0;		     
			reloadPage(0);		
		}
	}
 
	@Override
	public void onLoadMore() {
		// The page number advances before the fetch, and handler steps it back if that page is
		// empty or fails. For example, 2 becomes 3 and then returns to 2.
		pageIndex=pageIndex+1;
		reloadPage(1);
	}
	public void showToast(String msg) {
	        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	/**
	 * type 1 appends the fetched page and any other value replaces the list. Results reach the UI
	 * only through handler messages.
	 */
	private void reloadPage(int type){		
		  new Thread(new Runnable() {
          @Override
          public void run() {
    	  		      
  		      List<BbsReply> ResultNotice=new ArrayList<BbsReply>();
  	
  			  // pageIndex is read here, when the worker thread runs, not at the moment reloadPage
  			  // was called.
  			  String url0=AppConfig.baseUrl +"api/GetReplyData?pageid="+pageIndex+"&itemnum="+pageSize+"&appid="+AppConfig.appId+"&quesid="+questionId;
               try{
            	 StringBuffer builder = new StringBuffer();
            	 URL url = new URL(url0);
            	 HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            	 urlConn.setRequestMethod("GET");
            	 urlConn.setRequestProperty("Connection", "Keep-Alive");
            	 urlConn.setRequestProperty("Charset", "UTF-8");
            	 //设置更多头文件
            	 urlConn.setRequestProperty("imei",AppConfig.getDeviceSn(Page_BBSReply.this));
            	 urlConn.setRequestProperty("userid", ""+AppConfig.userId);
            	 InputStream in = urlConn.getInputStream();
            	 BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            	 String line=null;
            	 // Lines are joined with their line breaks dropped, then parsed as one JSON array.
            	 while((line=reader.readLine())!=null) {
                	    builder.append(line);
                  }
            	  JSONArray replyjsonData = new JSONArray(builder.toString());
                  
            	  if(replyjsonData.length()>0)
				  {
                    	for (int i = 0; i < replyjsonData.length(); i++) 
                    	{
                    		BbsReply bn= new BbsReply();
                    		
                    		// Numeric fields arrive as strings and go through Integer.valueOf. One
                    		// bad or missing field throws, and the catch below turns the whole
                    		// page into msgNoMoreData.
                    		bn.setId(Integer.valueOf(replyjsonData.getJSONObject(i).getString("RID")));
                    		bn.setUserName(replyjsonData.getJSONObject(i).getString("RUName"));
                    		bn.setUserId(Integer.valueOf(replyjsonData.getJSONObject(i).getString("RUID")));
                    		bn.setContent(replyjsonData.getJSONObject(i).getString("RContent"));
                    		bn.setGrade(Integer.valueOf(replyjsonData.getJSONObject(i).getString("Ugrade")));
                    		bn.setSex(Integer.valueOf(replyjsonData.getJSONObject(i).getString("Sex")));
                    	
                    		Date dnow=new Date();
	                  	    Date dtemp=new Date();
	                    	SimpleDateFormat sdf0 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	                    	dtemp=sdf0.parse(replyjsonData.getJSONObject(i).getString("RTime"));
	                    	String answerTime="";
	                    	// The label defaults to month, day and time. A calendar-day gap of 0
	                    	// or 1 swaps it for the today or yesterday prefix plus the time. For
	                    	// example, a reply at 23:50 read at 00:10 has a gap of 1.
	                    	answerTime=formatDate(dtemp,"M月d日 HH:mm");                          	
                          	if(daysBetween(dtemp,dnow)==0)
                          	{
                          		answerTime="今天 "+formatDate(dtemp,"HH:mm");
                          	}
                          	else  if(daysBetween(dtemp,dnow)==1)
                          	{
                          		answerTime="昨天 "+formatDate(dtemp,"HH:mm");
                          	}
                          	bn.setTime(answerTime);
                    		ResultNotice.add(bn);
                    	}
                	}
              
            	  // Replace is sent as what 0, append as msgAppendData, and an empty page as code
            	  // 10. handler's cases must match these codes.
            	  if (ResultNotice.size()>0)
                  {
            		  if(type==1)
            		  {
                        	Message msg = new Message();
                  		    msg.what = msgAppendData;
                  		    msg.obj=ResultNotice;
                  		    handler.sendMessage(msg);            	
            		  }
            		  else
            		  {	               	        		  
                    	   Message msg = new Message();
                    	   msg.what = 0x00;
                    	   msg.obj=ResultNotice;
                    	   handler.sendMessage(msg);
            		  }
                 } 
            	  else 
                  {
                	   handler.sendMessage(handler.obtainMessage(10, null));	  
                  }
                }catch (Exception e) {
        	   handler.sendMessage(handler.obtainMessage(msgNoMoreData, null));
            }

           }
        }).start();
		
	}
    
    /**
     * Truncates both dates to local midnight and divides the millisecond gap by 86,400,000 using
     * integer division. A later smdate gives a negative count, which matches neither label case.
     */
    public static int daysBetween(Date smdate,Date bdate) 
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(smdate);
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Calendar cal2 =Calendar.getInstance();
        cal2.setTime(bdate);
        cal2.set(Calendar.HOUR_OF_DAY,0);
        cal2.set(Calendar.MINUTE,0);
        cal2.set(Calendar.SECOND, 0);
        cal2.set(Calendar.MILLISECOND, 0);
        
        long time1=cal.getTime().getTime();
        long time2=cal2.getTime().getTime();
        long between_days=(time2-time1)/(1000*3600*24);
        return (int)between_days;
    }
  
	    /**
	     * Any exception from building the formatter or formatting, such as an invalid pattern,
	     * returns the literal "time wrong" instead of null.
	     */
	    public static String formatDate(Date date,String pattern){
	        String timeStr=null;
	        try {
	            SimpleDateFormat sdf=new SimpleDateFormat(pattern);
	            timeStr=sdf.format(date);
	        } catch (Exception e) {
	            e.printStackTrace();
	            return "time wrong";
	        }
	        return timeStr;
	    }
	    
	    /**
	     * Built by a field initializer on the main thread that creates the activity. The
	     * no-argument Handler therefore runs handleMessage on that thread's looper, where the list
	     * and adapter may be touched.
	     */
	    Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					
					// Replace: the list is emptied and refilled so a refresh shows only page 0.
					// The message's list is cleared only after its items are copied.
					case 0:
						onLoad();
						
				 		if(msg.obj!=null)
				 		{
				 			//先将原来集合中的值移除并销毁；
				 			replyItems.clear();
				 			replyItems.addAll((List<BbsReply>) msg.obj);
				 			    			
				 			((List<BbsReply>) msg.obj).clear();
				 			replyAdapter.notifyDataSetChanged();
				 		}
				 		canLoad=true;	//刷新后可以加载更多

						break;										
 
					case msgAppendData:
						onLoad();
				 		if(msg.obj!=null)
				 		{
				 			replyItems.addAll((List<BbsReply>) msg.obj);
				 			((List<BbsReply>) msg.obj).clear();
				 			replyAdapter.notifyDataSetChanged();
				 		}
				 		
				 		canLoad=true;	//刷新后可以加载更多
						break;
						
					case msgNoMoreData:
				 		onLoad();
				 		showToast("没有更多数据！");
				 		if(pageIndex>0) pageIndex--;	// the page not loaded is asked for again next time
				 		canLoad=true;
				 		break;
					// Empty page: like msgNoMoreData, this steps the page index back unless it is
					// already 0, so a refresh at page 0 stays at 0.
					case 10:
						showToast("没有更多数据了！");				
				 		onLoad();
				 		if(pageIndex>0) pageIndex--;
				 		canLoad=true;
					
				}
			}
				super.handleMessage(msg);
			}
		};
}
