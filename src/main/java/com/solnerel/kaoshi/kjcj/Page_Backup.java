/*
 * Lets the signed-in user upload answer records to a server, download them back, and see the last
 * backup time. loadBackupTime and syncFromCloud run HTTP GETs on worker threads and pass their
 * text to handler. On the main thread, handler then updates the times label, or closes the
 * progress dialog and shows a toast. Uploads start from showBackupPopup through SubmitAnswersTask
 * and are capped at two per day by a counter in the "myflag" preferences, keyed "date" plus the
 * yyyyMMdd day. A successful download is written into the question tables and preferences by
 * restoreRecords.
 */
package com.solnerel.kaoshi.kjcj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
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
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import ui.AppConfig;
import app.ui.SubmitAnswersTask;

public class Page_Backup extends Activity {

    public ProgressDialog progressDialog=null;
    /**
     * Loaded in onCreate from today's preference key, then incremented and stored each time an
     * upload starts. Values 0 and 1 allow another upload; 2 or more block it.
     */
    public int backupCount=0;//用于标记特定用户今天备份次数
    /**
     * Both message codes must stay compile-time constants, because handler uses them as switch
     * case labels.
     */
    public final int timesMessage=264;
    public final int resultMessage=265;
    /**
     * Replaced in onCreate with the current day formatted as yyyyMMdd. It forms the preference
     * key, so the counter starts from 0 on each new day.
     */
    public String today="20160101";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_backup);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // SimpleDateFormat uses the device's default time zone, so the daily limit rolls over at
        // local midnight.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date now = new Date();
        today=sdf.format(now);
        SharedPreferences settings = getSharedPreferences("myflag", MODE_PRIVATE);
        backupCount = settings.getInt("date" + today, 0);
        ((TextView) this.findViewById(R.id.username)).setText(AppConfig.userName);
        // Starts a background fetch at once; its result reaches the times label later through
        // handler.
        loadBackupTime();
        ImageButton imagedown = (ImageButton) findViewById(R.id.btn_backdown);
        imagedown.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {

                showSyncPopup(Page_Backup.this ,findViewById(R.id.btn_backup),"是否下载做题记录到本地？");
                }
        });
        ImageButton image = (ImageButton) findViewById(R.id.btn_backup);
        image.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                // Example: after one upload today backupCount is 1, so the prompt offers 2 - 1 = 1
                // more. At 2, only the limit notice is shown, and its single button just closes
                // it.
                if(backupCount>1){
                    AlertDialog.Builder builder = new AlertDialog.Builder(Page_Backup.this);
                    builder.setTitle("提示");
                    builder.setMessage("每天只能进行两次数据云备份操作，明天再进行备份吧！");
                    builder.setPositiveButton("备份", null);
                    builder.create().show();
                }else {
                    showBackupPopup(Page_Backup.this, findViewById(R.id.btn_backup), "是否备份做题记录到云端？\n今天您还有" + (2 - backupCount) + "次备份数据的机会。");
                }
            }
        });

        ImageButton back = (ImageButton) findViewById(R.id.ImageButton_back);
        back.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Page_Backup.this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                Page_Backup.this.finish();

            }
        });


    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first back event of a held key finishes the screen, with the slide animation
        // applied after finish; every key returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            Page_Backup.this.finish();
            Page_Backup.this.onDestroy();
            Page_Backup.this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        //统计页面
        MobclickAgent.onPageEnd("Page_Backup");
        //在onPause 中调用以下代码
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        //统计页面
        MobclickAgent.onPageStart("Page_Backup");
        //在onResume中调用以下代码
        MobclickAgent.onResume(this);
    }

    /**
     * Created on the main thread when the activity is constructed, so handleMessage runs there and
     * may update views even though worker threads send the messages.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case timesMessage://备份时间
                        TextView timesText=(TextView) findViewById(R.id.times);
                        timesText.setText((String) msg.obj);
                        break;
                    case resultMessage://同步结果
                        // Only syncFromCloud sends resultMessage, and it creates progressDialog
                        // before starting its thread, so the dialog exists when this runs.
                        progressDialog.cancel();
                        showToast((String) msg.obj);
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };
    /**
     * 从服务去同步用户数据到本地
     */
    private void syncFromCloud() {
        // The dialog is cancelable, so the user can dismiss it while the request goes on; the
        // result toast still appears when the thread ends.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle("正在同步数据到本地...");
        progressDialog.show();
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The user name is sent URL-encoded as UTF-8 in a "username" header and the
                    // app id in an "appid" header; connect and read each time out after 5 seconds.
                    URL url = new URL(AppConfig.baseUrl + "api/TiKuCloud");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.setConnectTimeout(5000);
                    conn.setRequestMethod("GET");
                    conn.setReadTimeout(5 * 1000);
                    conn.setRequestProperty("username", URLEncoder.encode(AppConfig.userName, "utf-8"));
                    conn.setRequestProperty("appid", AppConfig.appId);
                    conn.connect();
                    InputStream inStream = conn.getInputStream();
                    StringBuffer buffer = new StringBuffer();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
                    String str = null;
                    // Lines are joined without their line breaks, which leaves a JSON body's
                    // meaning unchanged.
                    while ((str = reader.readLine()) != null) {
                        buffer.append(str);
                    }
                    reader.close();
                    String result = buffer.toString();

                    if (result != null) {
                        // The body must be a JSON object with "Result" and "IsSuccess"; a missing
                        // key throws and ends in the catch below. On success Result holds the
                        // backup text for restoreRecords; otherwise it is the server's message,
                        // shown as is.
                        JSONObject jsonObjects = new JSONObject(result);
                        String message=jsonObjects.getString("Result");
                        boolean isSuccess=jsonObjects.getBoolean("IsSuccess");
                        if(isSuccess) {
                            // Exceptions while applying the payload fall to the catch below and
                            // are reported as the network error message. Without the database
                            // nothing is restored, and the user is told so.
                            if (restoreRecords(message)) {
                                handler.sendMessage(handler.obtainMessage(resultMessage, "同步数据到本地成功！"));
                            } else {
                                handler.sendMessage(handler.obtainMessage(resultMessage, "数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！"));
                            }
                        }else {
                            handler.sendMessage(handler.obtainMessage(resultMessage, message));
                        }
                    } else {
                        handler.sendMessage(handler.obtainMessage(resultMessage, "网络错误！"));
                    }

                } catch (Exception e) {
                    // Any exception, from connecting through parsing and restoring, produces the
                    // same network error toast and closes the progress dialog.
                    handler.sendMessage(handler.obtainMessage(resultMessage, "网络错误！"));
                }

            }
        }).start();
    }
    public void showToast(String msg)
    {
        Toast toast = Toast.makeText(Page_Backup.this, msg, Toast.LENGTH_SHORT);

        toast.show();

    }
    /**
     * Reuses the popup_pay layout, relabelling its two buttons as cancel and sync; sync starts
     * syncFromCloud and then closes the popup.
     */
    public void showSyncPopup(final Context context,View parent,String msg) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.popup_pay, null, false);
        // true makes the popup focusable.
        final PopupWindow popupWindow = new PopupWindow(layout,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        // A touch that reaches the root layout closes the popup; returning false leaves the event
        // unconsumed.
        layout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popupWindow.dismiss();
                return false;
            }

        });

        popupWindow.setAnimationStyle(R.style.PopupAnimation_menu);

        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);

        Button btnOk = (Button) layout.findViewById(R.id.btnOk);
        btnOk.setText("取消");
        btnOk.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        Button btnBack = (Button) layout.findViewById(R.id.btnBack);
        btnBack.setText("同步");
        btnBack.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                syncFromCloud();
                popupWindow.dismiss();
            }
        });
        ImageView cancel = (ImageView) layout.findViewById(R.id.ivCancel);
        cancel.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        TextView content = (TextView) layout.findViewById(R.id.content);
        content.setText(Html.fromHtml(msg));

    }
    /**
     * 读取备份时间
     */
    private void loadBackupTime() {

        // Any failure is swallowed, so the times label keeps whatever text it had when the server
        // cannot be reached.
        new Thread(new Runnable() {
            public void run() {
                try {
                    URL url;
                    url = new URL(AppConfig.baseUrl + "api/GetBackTime");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.setConnectTimeout(5000);
                    conn.setRequestMethod("GET");
                    conn.setReadTimeout(5 * 1000);
                    conn.setRequestProperty("username", URLEncoder.encode(AppConfig.userName, "utf-8"));
                    conn.setRequestProperty("appid", AppConfig.appId);
                    conn.connect();
                    InputStream inStream = conn.getInputStream();
                    StringBuffer buffer = new StringBuffer();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
                    String str = null;
                    while ((str = reader.readLine()) != null) {
                        buffer.append(str);
                    }
                    reader.close();
                    String result = buffer.toString();
                    if (result != null) {

                        JSONObject jsonObjects = new JSONObject(result);
                        String message=jsonObjects.getString("Result");
                        // Only "Result" is read, not "IsSuccess", so whatever text the server
                        // returns there is shown in the label.
                        handler.sendMessage(handler.obtainMessage(timesMessage, message));

                    }

                } catch (Exception ex) {	}


            }
        }).start();





    }

    /**
     * 数据恢复到数据库
     * @param backupData
     * @return false if the database could not be opened
     */
    private boolean restoreRecords(String backupData){
        // Payload layout: sections separated by '^', each "table@records", records separated by
        // ',' and each record "key|value". Example: "t1@5|A,6|B^uddata@k|3" sets myanswer to A
        // where quesid is 5 and to B where quesid is 6 in table t1, then stores int 3 under
        // preference key k.
        String [] allData=backupData.split("\\^");
        for (int i=0;i<allData.length;i++){
            String [] data=allData[i].split("@");

            // Sections without exactly one '@' are skipped, including those with nothing after the
            // '@', because split drops trailing empty strings.
            if(data.length==2) {
                String table=data[0];
                String [] allRecords=data[1].split(",");

                if(!table.equals("uddata")) {
                    // The database is opened once per table section and closed after it. A null
                    // return stops the restore at once, and sections already handled stay applied.
                    SQLiteDatabase database = AppConfig.openDatabase(Page_Backup.this);
                    if (database == null) {
                        return false;
                    }

                    for (int j = 0; j < allRecords.length; j++) {
                        // A record without '|' throws an index error and a non-numeric uddata
                        // value throws while parsing; both propagate to syncFromCloud. Rows whose
                        // quesid matches nothing stay unchanged, since update inserts no row.
                        String quesid = allRecords[j].split("\\|")[0];
                        String myanswer = allRecords[j].split("\\|")[1];

                        ContentValues values = new ContentValues();
                        values.put("myanswer", myanswer);
                        database.update(table,values,"quesid=?",new String[]{quesid});
                    }
                    database.close();
                }else{
                    SharedPreferences.Editor settings = getSharedPreferences("myflag", MODE_PRIVATE).edit();
                    for (int j = 0; j < allRecords.length; j++) {
                        String key = allRecords[j].split("\\|")[0];
                        Integer record_done = Integer.valueOf(allRecords[j].split("\\|")[1]);
                        settings.putInt(key, record_done);
                    }
                    // commit writes synchronously; this method runs on syncFromCloud's worker
                    // thread, not the main thread.
                    settings.commit();
                }
            }
        }
        return true;
    }
    /**
     * Same popup layout and dismiss behaviour as showSyncPopup, but with an alpha animation and an
     * upload action on btnBack.
     */
    public void showBackupPopup(final Context context,View parent,String msg) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.popup_pay, null, false);
        final PopupWindow popupWindow = new PopupWindow(layout,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        layout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popupWindow.dismiss();
                return false;
            }

        });

        popupWindow.setAnimationStyle(R.style.PopupAnimation_alpha);

        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);

        Button btnOk = (Button) layout.findViewById(R.id.btnOk);
        btnOk.setText("取消");
        btnOk.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        Button btnBack = (Button) layout.findViewById(R.id.btnBack);
        btnBack.setText("备份");
        btnBack.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // The upload runs asynchronously through SubmitAnswersTask. The day's counter is
                // raised and committed as soon as the upload starts, whatever its outcome.
                SubmitAnswersTask task=new SubmitAnswersTask(Page_Backup.this);
                task.execute(AppConfig.baseUrl + "api/TiKuCloud");
                backupCount++;
                SharedPreferences settings = getSharedPreferences("myflag", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("date" + today, backupCount);
                editor.commit();
                popupWindow.dismiss();
            }
        });
        ImageView cancel = (ImageView) layout.findViewById(R.id.ivCancel);
        cancel.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        TextView content = (TextView) layout.findViewById(R.id.content);
        content.setText(Html.fromHtml(msg));

    }
}
