/*
 * Downloads a JSON array of change records from the URL given to execute and applies those newer
 * than the local question-bank version. Each record names a table and an "exe" code: 1 updates the
 * row with that quesid, 2 inserts a row, 3 deletes it. The highest applied version is then saved
 * as "tikuversion", the key CheckUpdateTask and DeleteQuestionsTask also read. A spinner shows
 * while it runs, and a toast reports the count or a failure.
 */
package app.ui;

import ui.AppConfig;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;

public class SyncQuestionsTask extends AsyncTask<String, Void, String> {
    public ProgressDialog progressDialog;
    public Activity activity;
    public int localVersion = 1;



    public SyncQuestionsTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(activity);
        // Cancelling the spinner only hides it; the sync keeps running.
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle("正在更新题库");
        progressDialog.show();
    }

    @Override
    public String doInBackground(String... urls) {
        SharedPreferences mySharedPreferences = activity.getSharedPreferences("myflag", Activity.MODE_PRIVATE);
        String result = null;
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            localVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The stored version takes priority; versionCode, or 1 if the package lookup failed, is
        // only the default.
        localVersion = mySharedPreferences.getInt("tikuversion", localVersion);
        try {
            StringBuffer stringBuffer = new StringBuffer();
            URL url = new URL(urls[0]);
            URLConnection con = url.openConnection();
            HttpURLConnection httpConn = (HttpURLConnection) con;
            InputStream inputStream = httpConn.getInputStream();

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String temp;
            while ((temp = bufferedReader.readLine()) != null) {
                stringBuffer.append(temp);
            }
            bufferedReader.close();
            httpConn.disconnect();
            // The database is opened only after the download succeeds; a null database gives the
            // failure toast, and the version stays unchanged.
            SQLiteDatabase db = AppConfig.openDatabase(activity);
            if (db == null) {
                return null;
            }

            int count = 0;
            // maxversion starts at the local version, so the stored value never decreases, and an
            // empty array just writes it back and reports 0.
            int maxversion = localVersion;
            JSONArray datlst = new JSONArray(stringBuffer.toString());
            if (null != datlst && datlst.length() > 0) {

                for (int i = 0; i < datlst.length(); i++) {
                    // Records are filtered against the version read before the loop, not against
                    // maxversion, so their order does not matter. Example: local 5 with records 7,
                    // 6 and 4 applies 7 and 6, skips 4, and stores 7.
                    int version = Integer.valueOf(datlst.getJSONObject(i).getString("version"));
                    if (version > localVersion) { //更新题目内容
                        String tablename = quoteIdentifier(datlst.getJSONObject(i).getString("tablename"));
                        // A missing or non-numeric field throws and ends the run in the catch.
                        // Records already applied stay in the database, but the version is not
                        // saved.
                        int exe = Integer.valueOf(datlst.getJSONObject(i).getString("exe"));
                        if (version > maxversion) {
                            maxversion = version;
                        }

                        if (exe == 1) {    //更新题目
                            //更新考题内容
                            ContentValues initialValues = new ContentValues();
                            // The update leaves out myanswer and fav, so the user's answers and
                            // favourites on the existing row survive.
                            initialValues.put("zhangjie", datlst.getJSONObject(i).getString("zhangjie"));
                            initialValues.put("quesid", datlst.getJSONObject(i).getString("quesid"));
                            initialValues.put("bankid", datlst.getJSONObject(i).getString("bankid"));
                            initialValues.put("linkid", datlst.getJSONObject(i).getString("linkid"));
                            initialValues.put("fatherid", datlst.getJSONObject(i).getString("fatherid"));
                            initialValues.put("mode", datlst.getJSONObject(i).getString("mode"));
                            initialValues.put("answer", datlst.getJSONObject(i).getString("answer"));
                            initialValues.put("modename", datlst.getJSONObject(i).getString("modename"));
                            initialValues.put("topquestion", datlst.getJSONObject(i).getString("topquestion"));
                            initialValues.put("question", datlst.getJSONObject(i).getString("question"));
                            initialValues.put("qa", datlst.getJSONObject(i).getString("qa"));
                            initialValues.put("qb", datlst.getJSONObject(i).getString("qb"));
                            initialValues.put("qc", datlst.getJSONObject(i).getString("qc"));
                            initialValues.put("qd", datlst.getJSONObject(i).getString("qd"));
                            initialValues.put("explan", datlst.getJSONObject(i).getString("explan"));
                            db.update(tablename, initialValues, "quesid=" + Integer.valueOf(datlst.getJSONObject(i).getString("quesid")), null);
                        } else if (exe == 2) {//增加题目
                            // An insert also takes myanswer and fav from the record, since no
                            // local row exists yet.
                            ContentValues initialValues = new ContentValues();
                            initialValues.put("zhangjie", datlst.getJSONObject(i).getString("zhangjie"));
                            initialValues.put("quesid", datlst.getJSONObject(i).getString("quesid"));
                            initialValues.put("bankid", datlst.getJSONObject(i).getString("bankid"));
                            initialValues.put("linkid", datlst.getJSONObject(i).getString("linkid"));
                            initialValues.put("fatherid", datlst.getJSONObject(i).getString("fatherid"));
                            initialValues.put("mode", datlst.getJSONObject(i).getString("mode"));
                            initialValues.put("answer", datlst.getJSONObject(i).getString("answer"));
                            initialValues.put("myanswer", datlst.getJSONObject(i).getString("myanswer"));
                            initialValues.put("fav", datlst.getJSONObject(i).getString("fav"));
                            initialValues.put("modename", datlst.getJSONObject(i).getString("modename"));
                            initialValues.put("topquestion", datlst.getJSONObject(i).getString("topquestion"));
                            initialValues.put("question", datlst.getJSONObject(i).getString("question"));
                            initialValues.put("qa", datlst.getJSONObject(i).getString("qa"));
                            initialValues.put("qb", datlst.getJSONObject(i).getString("qb"));
                            initialValues.put("qc", datlst.getJSONObject(i).getString("qc"));
                            initialValues.put("qd", datlst.getJSONObject(i).getString("qd"));
                            initialValues.put("explan", datlst.getJSONObject(i).getString("explan"));
                            // insert reports a constraint failure by returning -1 instead of
                            // throwing, and that result is not checked.
                            db.insert(tablename, null, initialValues);
                        } else if (exe == 3) { //删除题目
                            db.delete(tablename, "quesid=" + Integer.valueOf(datlst.getJSONObject(i).getString("quesid")), null);
                        }
                        // count counts every newer record, whatever its exe code or how many rows
                        // it changed.
                        count++;
                    }
                }
            }
            if (db != null) {
                db.close();
            }
            SharedPreferences.Editor editor = mySharedPreferences.edit();
            // The stored version is written only after the whole array has been processed without
            // an exception.
            editor.putInt("tikuversion", maxversion);
            editor.commit();

            result = "成功更新" + count + "条考题！";
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    @Override
    public void onPostExecute(String result) {
        progressDialog.cancel();
        if (result == null) {
            Toast.makeText(activity, "更新失败！", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();


    }

    /**
     * Quotes the table name as a SQL identifier and doubles embedded quotes, so a"b becomes
     * "a""b".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }


}
