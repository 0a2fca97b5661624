/*
 * Shows a pie chart and the counts of right, wrong and unanswered exam questions for the current
 * subject. onCreate starts a worker thread that opens the database, builds an IN clause from the
 * child class ids of AppConfig.subjectId, and adds the matching exam row counts into the shared
 * count fields. When it finishes, the worker posts updateMessage to handler, which runs on the
 * main thread. The handler derives the unanswered count, fills the rate and count text views, and
 * passes buildChartData's result to setupChart. The handler must be assigned before the thread
 * starts, because the worker reads it when it finishes.
 */
package com.solnerel.kaoshi.kjcj;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ui.AppConfig;

import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import com.github.mikephil.charting.charts.PieChart;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import com.github.mikephil.charting.components.Legend;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * Pie chart of right, wrong and unanswered questions for exam rows whose fatherid is a child class
 * of AppConfig.subjectId. It implements OnChartValueSelectedListener so the chart can report slice selection through
 * onValueSelected and onNothingSelected.
 */
public class Page_Chart3  extends Activity implements
OnChartValueSelectedListener{
	public PieChart chart;
	public ProgressBar progressBar;
	public Typeface typeface;
	public Handler handler;
    /**
     * The worker thread writes these counts, and the handler reads them only after updateMessage
     * arrives. They grow with += and start at zero for each activity instance.
     */
    public int totalCount = 0;
    public int rightCount =0;
    public int errorCount =0;
    public int undoneCount =0;
    /**
     * The single message code that the worker posts and the handler checks.
     */
    public final int updateMessage =0x106;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_chart);
		 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
        //版本大于=8.0的窄屏幕沉浸式
   	 if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
   		  DisplayMetrics displayMetrics = new DisplayMetrics();
             getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
             int width = displayMetrics.widthPixels;
             int height=displayMetrics.heightPixels;
             float hf=height;
             float wf=width;
             double aspectRatio=hf/wf;
   		  if(aspectRatio>1.8 ||aspectRatio<0.55 ){
   		         AppConfig.setStatusBarColor(Page_Chart3.this,R.color.topbanner);
   		  }
   	   }
   	   

		progressBar=(ProgressBar)findViewById(R.id.pb);
		chart = (PieChart) findViewById(R.id.chart1);
		
      
	
		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {

				Cursor cs = null;
				SQLiteDatabase db = null;
				
				// If the database is null, the Toast and finish are sent to the UI thread because
				// they cannot run on this worker. No message is posted in that case, so the
				// handler never runs.
				db = AppConfig.openDatabase(Page_Chart3.this);
				if(db==null){
					runOnUiThread(new Runnable() { public void run() {
					Toast.makeText(Page_Chart3.this, "数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！", Toast.LENGTH_LONG).show();
					Page_Chart3.this.finish();
					}});
					return;	
				}
				String clause="";
				
				try{
					// The subject's child classes become an IN list seeded with -1, so every id
					// can be prefixed with a comma: ids 5 and 7 give "fatherid in(-1,5,7) ".
					cs = db.rawQuery("select * from class where fatherclassid =" + AppConfig.subjectId+ " order by ID asc",null);
					if (cs.moveToFirst()) {
						clause="fatherid in(-1";
						do {
							int nodeClassId=cs.getInt(cs.getColumnIndex("classid"));
							clause +=","+nodeClassId;
							
						} while (cs.moveToNext());
						clause += ") ";
					}
				}catch(Exception ex)
				{}
				finally{
					if (cs != null) {
						try{cs.close();}catch(Exception ex1){};
					}
				}
				
				// When there are no child classes, or the query failed, clause stays empty and the
				// counts stay zero. The handler is still told to draw, so the page shows zero
				// counts.
				if(clause.equals("")){
					db.close();
					Message message = new Message();
					message.what = updateMessage;
					handler.sendMessageDelayed(message, 50);
					return;
				}
				
				try {
				//所有题
				cs = db.rawQuery("select * from exam where "+clause,null);
				// The three counts come from separate queries: all rows, rows answered wrong, and
				// rows answered right. A myanswer of -1 marks an unanswered row and is excluded
				// from both answered counts.
				totalCount += cs.getCount();	
				cs.close();
				//所有错误题(已作答)
				cs = db.rawQuery("select * from exam where "+clause+" and  answer<>myanswer AND  myanswer<>-1", null);
				errorCount += cs.getCount();
				cs.close();
				
				//所有正确题目(已作答)
				cs = db.rawQuery("select * from exam where "+clause+" and  answer=myanswer AND  myanswer<>-1", null);
				rightCount += cs.getCount();
				}
				finally {
					if (cs != null) {
						try{cs.close();}catch(Exception ex1){};
					}
					if (db != null) {
						db.close();
					}
				}
				// The result reaches the main thread through handler after a 50 ms delay.
				Message message = new Message();
				message.what = updateMessage;
				handler.sendMessageDelayed(message, 50);
			}
		});
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.what== updateMessage)
			   {
					progressBar.setVisibility(View.GONE);
					chart.setVisibility(View.VISIBLE);
					// Unanswered is what remains: total 50, right 12 and wrong 8 give 30. The
					// rates below are set only when something is answered, which keeps the divisor
					// non-zero. They use integer division: 20 answered of 50 shows 40%, and 12
					// right of 20 shows 60% right and 40% wrong. One right and two wrong truncate
					// to 33% and 66%.
					undoneCount = totalCount-rightCount-errorCount;
					//添加View视图数据
					if(rightCount!=0 || errorCount !=0) {
						((TextView) Page_Chart3.this.findViewById(R.id.practice_done_rate)).setText(((rightCount+errorCount) * 100 / totalCount) + "%");
						((TextView) Page_Chart3.this.findViewById(R.id.practice_right_rate)).setText((rightCount * 100 / (rightCount+errorCount)) + "%");
						((TextView) Page_Chart3.this.findViewById(R.id.practice_error_rate)).setText((errorCount * 100 / (rightCount+errorCount)) + "%");
					}
					((TextView) Page_Chart3.this.findViewById(R.id.practice_done_count)).setText(""+(rightCount+errorCount));
					((TextView) Page_Chart3.this.findViewById(R.id.practice_right_count)).setText(""+rightCount);
					((TextView) Page_Chart3.this.findViewById(R.id.practice_error_count)).setText(""+errorCount);

					//饼状图生成数据
					PieData data = buildChartData(3, 100.f);

					// The PieData is built from the count fields at this point, so it must come
					// after undoneCount is derived above.
					setupChart(chart, data);
					return;
			   }
				
			}
		};
		// Started only after handler is assigned, because the worker posts to it when done.
		th.start();
		// 返回，回到上级界面
		ImageButton back_button = (ImageButton) findViewById(R.id.ImageButton_back);
		back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Page_Chart3.this.overridePendingTransition(
						android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);

				Page_Chart3.this.finish();

			}
		});
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeat count 0 reacts once per press, and returning false lets default handling run too.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			finish();
			onDestroy();
			overridePendingTransition(
					android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
		}
		return false;
	}	
	@Override
	public void onPause() {
		super.onPause();
		 // onPageEnd and onPause here pair with onPageStart and onResume in onResume, under the
		 // same page name.
		 MobclickAgent.onPageEnd("Page_Chart3");
		 MobclickAgent.onPause(this);
	}
	@Override
	public void onResume() {
		super.onResume();
		 MobclickAgent.onPageStart("Page_Chart3");
		 MobclickAgent.onResume(this);
    }

    public static int[] chartColors = new int[] { Color.GREEN, Color.BLUE, Color.MAGENTA,
            Color.CYAN };

    /**
     * Draws a donut: the hole is 60 and the translucent ring reaches 64 (both in percent of the
     * chart radius), and drawing starts at 90 degrees. Slices show raw counts rather than
     * percentages, and the subject name sits in the centre.
     */
    private void setupChart(PieChart mChart, PieData data) {

        mChart.setHoleColorTransparent(true);

        mChart.setHoleRadius(60f);
        mChart.setTransparentCircleRadius(64f);

        mChart.setDescription("练习数据统计");
        mChart.setDrawCenterText(true);

        mChart.setDrawHoleEnabled(true);

        mChart.setRotationAngle(90);

        // enable rotation of the chart by touch
        mChart.setRotationEnabled(true);
        
        
        
        mChart.setUsePercentValues(false);
        
        String className="";
		// subjectIds and kemuNames are parallel arrays. The centre text stays empty when
		// subjectId is not listed.
		for (int i=0;i<AppConfig.subjectIds.length;i++) {
			if(AppConfig.subjectId==AppConfig.subjectIds[i]) {
				className=AppConfig.kemuNames[i];
				break;
			}
		}
        
        
        mChart.setCenterText(className);
        
       
        mChart.setData(data);

        // customize legends
        Legend l = mChart.getLegend();
        l.setPosition(Legend.LegendPosition.LEFT_OF_CHART);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(5f);

        mChart.animateXY(1000, 1000);
    }

    /**
     * Slice order is right, wrong, unanswered. The x index in each Entry, the xVals labels and the
     * colour list must stay in that same order.
     */
    private PieData buildChartData(int count, float range) {
        ArrayList<String> xVals = new ArrayList<String>();
        xVals.add("正确题");
        xVals.add("错误题");
        xVals.add("未做题");
        ArrayList<Entry> yVals = new ArrayList<Entry>();

        float valRight = rightCount;
        float valError = errorCount;
        float valUndone = undoneCount;
        // Each Entry carries its slice position as its x index, which matches its label's position
        // in xVals.
        yVals.add(new Entry(valRight,0));
        yVals.add(new Entry(valError,1));
        yVals.add(new Entry(valUndone,2));
        

      
        PieDataSet set1 = new PieDataSet(yVals,"蓝鲸学堂");
        set1.setSliceSpace(0f);

        // slice colors: right, wrong, undone
        ArrayList<Integer> colors = new ArrayList<Integer>();
        colors.add(Color.rgb(58,213,49)); 
        colors.add(Color.rgb(222,63,46));
        colors.add(Color.rgb(162,179,192));


        set1.setColors(colors);

        // Selected slices shift out by 5 dp converted to pixels: at 480 dpi that is 480 / 160 * 5
        // = 15 px.
        set1.setSelectionShift((getResources().getDisplayMetrics().densityDpi / 160f) * 5f);
        PieData data = new PieData(xVals, set1);
        return data;
    }

    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        // Selection only logs the value, x index and data set index. A null entry is ignored.
        if (e == null)
            return;
        Log.i("VAL SELECTED",
                "Value: " + e.getVal() + ", xIndex: " + e.getXIndex()
                        + ", DataSet index: " + dataSetIndex);
    }

    @Override
    public void onNothingSelected() {
        Log.i("PieChart", "nothing selected");
    }

}
