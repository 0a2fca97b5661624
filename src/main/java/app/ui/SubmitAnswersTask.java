/*
 * Uploads the answers recorded in the local database, together with the "donenum_" counters from
 * preferences. doInBackground first builds the payload with collectAnswers; an empty payload
 * returns null without any network call. Otherwise it POSTs a one-part multipart body to the URL
 * given to execute, with app and user headers, and returns the response text. onPostExecute shows
 * the response's "Result" string, or a failure toast for null or unparsable replies.
 */
package app.ui;

import ui.AppConfig;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import app.util.Encryptor;

public class SubmitAnswersTask extends AsyncTask<String, Void, String> {
    public ProgressDialog progressDialog;
    public Activity activity;

    public SubmitAnswersTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(activity);
        // Not cancelable, so the user waits for the upload to end before touching the activity.
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle("提交回复，请稍后...");
        progressDialog.show();
    }

    @Override
    public String doInBackground(String... urls) {
        String result = null;
        String answersStr = collectAnswers();
        // An empty string means either no database or no answered rows in any table, and it gets
        // the same failure toast as a network error.
        if (answersStr.equals("")) {
            return null;
        }
        // The same boundary must appear in the Content-Type header, the part opener and the
        // closing marker.
        final String boundary = "*****";
        Encryptor encryptor = new Encryptor();
        try {
            //请求普通信息
            URL url = new URL(urls[0]);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            //允许Input、Output，不使用Cache
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            //设置传送的method=POST
            conn.setRequestMethod("POST");

            //配置请求的信息
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            //自定义协议的消息传输
            conn.setRequestProperty("appid", AppConfig.appId);
            // The header carries AppConfig.userId and AppConfig.cookie joined with "|", passed
            // through Encryptor.encrypt.
            conn.setRequestProperty("message", encryptor.encrypt(AppConfig.userId+"|"+AppConfig.cookie));
            //设置内容类型
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            // 请求正文信息

            //第一部分：
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            StringBuilder sb = new StringBuilder();
            sb.append("--");
            sb.append(boundary);
            sb.append("\r\n");
            // The body has a single part named "content" that holds the whole answer string.
            sb.append("Content-Disposition: form-data; name=\"content\";Content-Type:application/octet-stream");
            sb.append("\r\n");
            sb.append("\r\n");

            dos.writeBytes(sb.toString());
            // URL-encoding turns the separators "|", "@", "^" and "," and any non-ASCII text into
            // ASCII escapes, which matters because writeBytes keeps only the low byte of each
            // char.
            dos.writeBytes(URLEncoder.encode(answersStr,"utf-8") + "\r\n");
            dos.flush();

            // This writes the closing boundary. The getInputStream call that follows sends the
            // request, and it throws on HTTP error statuses, which the catch turns into null.
            dos.writeBytes("--" + boundary + "--" + "\r\n");
            dos.flush();

            //读取响应内容
            InputStream is = conn.getInputStream();
            StringBuffer sb1 = new StringBuffer();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String temp;
            while ((temp = br.readLine()) != null) {
                sb1.append(temp);
            }
            dos.close();
            br.close();
            conn.disconnect();

            result = sb1.toString();

        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    @Override
    public void onPostExecute(String result) {
        progressDialog.cancel();
        if (result == null) {
            Toast.makeText(activity, "提交失败！", Toast.LENGTH_SHORT).show();
            return;
        }
        try{
         // The reply must be a JSON object with a "Result" string; any other shape falls to the
         // failure toast.
         JSONObject rootobj = new JSONObject(result);
          String resultinfo = rootobj.getString("Result");
          Toast.makeText(activity, resultinfo, Toast.LENGTH_SHORT).show();
        }catch(Exception e){
            Toast.makeText(activity, "提交失败！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds "table@quesid|answer,..." sections joined by "^". Example: exam rows (101,2),(102,0)
     * and zhenti (5,1) give "exam@101|2,102|0^zhenti@5|1". If a counter key donenum_a holds 3,
     * "^uddata@donenum_a|3" is then appended.
     */
    public  String collectAnswers(){
        SQLiteDatabase db = AppConfig.openDatabase(activity);
        if (db == null) {
            return "";
        }
        String[] tablenames = {"exam", "zhenti", "zhentimoni"};
        String fullanswerStr = "";
        boolean first=true;
        Cursor cursor = null;
        for (int i = 0; i < tablenames.length; i++) {
            String answerStr = "";
            try {
                // A myanswer of -1 marks an unanswered question, and ordering by id keeps the
                // upload in table order.
                cursor = db.rawQuery("select quesid,myanswer from " + tablenames[i] + " where myanswer<>-1  order by id asc", null);
                if (cursor.moveToFirst()) {
                    boolean firstitem = true;
                    do {
                        if (firstitem) {
                            answerStr += cursor.getInt(cursor.getColumnIndex("quesid")) + "|" + cursor.getInt(cursor.getColumnIndex("myanswer"));
                            firstitem = false;
                        } else {
                            answerStr += "," + cursor.getInt(cursor.getColumnIndex("quesid")) + "|" + cursor.getInt(cursor.getColumnIndex("myanswer"));
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {

            } finally {
                // If a table's query fails, that table's string stays empty and is skipped, so the
                // other tables are still sent.
                if (null != cursor) {
                    try {
                        cursor.close();
                    } catch (Exception e) {

                    }
                }
            }
            if (!answerStr.equals("")) {
                if(first){
                    fullanswerStr += tablenames[i] +"@"+ answerStr;
                    first=false;
                }else{
                    fullanswerStr += "^"+tablenames[i] + "@"+answerStr;
                }
            }
        }

        // Counters are attached only when at least one answer exists, so counters alone never
        // trigger an upload.
        if(!fullanswerStr.equals("")){    //上传做题数
            SharedPreferences mySharedPreferences = activity.getSharedPreferences("myflag", Activity.MODE_PRIVATE);
            String uddata = "";
            boolean first2=true;
            Map<String, ?> MyMap = mySharedPreferences.getAll();
            Set keys = MyMap.keySet();
            Iterator it = keys.iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                // contains matches "donenum_" anywhere in the key, not just as a prefix.
                if(key.contains("donenum_")){
                     int value= mySharedPreferences.getInt(key, 0);
                     if(first2){
                         uddata +=key+"|"+value;
                         first2=false;
                     }else{
                         uddata +=","+key+"|"+value;
                     }
                }
            }
            if(!uddata.equals("")){
                fullanswerStr+= "^uddata@"+uddata;
            }
        }

        // The database is closed here, after all three tables have been read.
        db.close();
        return fullanswerStr;
    }
}
