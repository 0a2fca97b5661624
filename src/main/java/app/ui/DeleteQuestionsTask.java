/*
 * Shows a cancelable spinner, applies the deletions off the UI thread, then reports either the
 * number of rows removed or a failure toast. doInBackground returns null on every early exit or
 * exception, and onPostExecute turns null into the failure message.
 */
package app.ui;

import ui.AppConfig;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies "dellist" from the update document. Each listed quesid is deleted from its named table,
 * then the stored "tikuversion" is raised to the highest "ver" seen or the document's "version",
 * the one CheckUpdateTask compares.
 */
public class DeleteQuestionsTask extends AsyncTask<String, Void, String> {
    /**
     * This dialog is created in onPreExecute and cancelled in onPostExecute, so the task must go
     * through execute.
     */
    public ProgressDialog progressDialog;
    public Activity activity;
    /**
     * The starting point for the version raise: it comes from the stored "tikuversion", or from
     * versionCode on a first run.
     */
    public int localVersion = 1;


    public DeleteQuestionsTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(activity);
        // Dismissing the spinner does not stop doInBackground; the deletions still finish.
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle("正在更新题库");
        progressDialog.show();

    }

    @Override
    public String doInBackground(String... urls) {
        String result = null;
        try {
            JSONObject rootobj = new JSONObject(urls[0]);
            JSONArray dellist = rootobj.getJSONArray("dellist");
            // An empty list returns null, which shows the failure toast and leaves the stored
            // version untouched.
            if (null == dellist || dellist.length() <= 0) {
                return null;
            }
            SQLiteDatabase db = AppConfig.openDatabase(activity);
            if (db == null) {
                return null;
            }
            SharedPreferences mySharedPreferences = activity.getSharedPreferences("myflag", Activity.MODE_PRIVATE);
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            localVersion = packageInfo.versionCode;
            localVersion = mySharedPreferences.getInt("tikuversion", localVersion);
            int count = 0;
            for (int i = 0; i < dellist.length(); i++) {
                // "ver" and "id" arrive as strings. A non-numeric value throws, ending the whole
                // run in the catch, and the new version is not saved.
                int ver = Integer.valueOf(dellist.getJSONObject(i).getString("ver"));
                int quesid = Integer.valueOf(dellist.getJSONObject(i).getString("id"));
                String tablename = dellist.getJSONObject(i).getString("table");
                // delete returns the rows it removed, so count totals actual rows, not list
                // entries.
                count += db.delete(quoteIdentifier(tablename), "quesid=" + quesid, null);
                if (ver > localVersion) {
                    localVersion = ver;
                }
            }

            if (db != null) {
                db.close();
            }
            SharedPreferences.Editor editor = mySharedPreferences.edit();
            // Example: stored 5, highest ver 6, document version 8 stores 8, so CheckUpdateTask
            // stops offering this update.
            editor.putInt("tikuversion", Math.max(localVersion, rootobj.getInt("version")));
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
     * Wraps the table name in double quotes and doubles any embedded quote, so a"b becomes "a""b".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }


}
