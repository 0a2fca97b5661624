/*
 * Checks whether the server has a newer question-bank version and, if so, offers to apply it.
 * doInBackground downloads the update document and returns its text, or null on any failure.
 * onPostExecute runs on the UI thread and compares the document's "version" with the locally
 * stored one. When the server is newer, showUpdatePopup shows a dialog-style window whose update
 * button passes that same text to DeleteQuestionsTask.
 */
package app.ui;

import ui.AppConfig;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solnerel.kaoshi.kjcj.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class CheckUpdateTask extends AsyncTask<Void, Void, String> {


    /**
     * The activity supplies preferences and package info, and it is handed on to
     * DeleteQuestionsTask; anchorView is the view the popup is shown against.
     */
    public Activity activity;
    /**
     * onPostExecute overwrites this; the default of 1 is kept only if the package lookup throws
     * first.
     */
    public int localVersion = 1;
    public View anchorView;
    public ProgressDialog progressDialog;


    public CheckUpdateTask(Activity activity, View anchorView) {
        this.activity = activity;
        this.anchorView = anchorView;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public String doInBackground(Void... params) {
        String result;
        try {
            // For appId "7", the request path ends in "zydata/tikudel/tiku7.htm".
            String tiku_url = AppConfig.baseUrl + "zydata/tikudel/tiku" + AppConfig.appId + ".htm";
            URL url = new URL(tiku_url);
            StringBuffer stringBuffer = new StringBuffer();
            URLConnection con = url.openConnection();
            HttpURLConnection httpConn = (HttpURLConnection) con;
            InputStream inputStream = httpConn.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String temp;
            // readLine drops line terminators, so the lines are joined with no separators, which
            // is harmless for a JSON body.
            while ((temp = bufferedReader.readLine()) != null) {
                stringBuffer.append(temp);
            }
            bufferedReader.close();
            httpConn.disconnect();
            result = stringBuffer.toString();
        } catch (Exception e) {
            // Any failure, such as a malformed URL, an I/O error or a non-HTTP connection, yields
            // null rather than an exception.
            result = null;
        }
        return result;
    }

    @Override
    public void onPostExecute(String result) {
        try {
            SharedPreferences mySharedPreferences = activity.getSharedPreferences("myflag", Activity.MODE_PRIVATE);
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            localVersion = packageInfo.versionCode;
            // The stored "tikuversion" wins whenever it exists; the app's versionCode is only the
            // default for a first run.
            localVersion = mySharedPreferences.getInt("tikuversion", localVersion);

            // A null or malformed body throws here, the empty catch swallows it, and no popup
            // appears.
            JSONObject rootobj = new JSONObject(result);
            int version = rootobj.getInt("version");
            // Example: with a stored version of 5, a server version of 7 shows the popup, while 5
            // or 0 does nothing.
            if (version != 0 && version > localVersion) {
                //更新题库
                showUpdatePopup(activity, anchorView, "发现题库有题目更新，是否马上更新？", result);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds a full-screen, focusable popup from R.layout.popup_pay. It is shown centred over the
     * given view, with msg rendered as HTML and json kept for the update button.
     */
    public void showUpdatePopup(Context context, View layout, String msg, final String json) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.popup_pay, null, false);
        final PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // Touches that reach the root view dismiss the window; returning false leaves the event
        // unconsumed.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                window.dismiss();
                return false;
            }
        });
        window.setAnimationStyle(R.style.PopupAnimation_alpha);
        // A non-null background drawable is what lets a PopupWindow close on outside touches and
        // the back key on older Android versions.
        window.setBackgroundDrawable(new BitmapDrawable());
        window.showAtLocation(layout, Gravity.CENTER, 0, 0);
        // The layout's btnOk is relabelled and used as the cancel button, and btnBack becomes the
        // update button below.
        Button cancelButton = (Button) view.findViewById(R.id.btnOk);
        cancelButton.setText("取消");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
            }
        });
        Button updateButton = (Button) view.findViewById(R.id.btnBack);
        updateButton.setText("更新题库");
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
                // The JSON already downloaded is reused, so applying the update needs no second
                // request.
                DeleteQuestionsTask deleteQuestionsTask = new DeleteQuestionsTask(activity);
                deleteQuestionsTask.execute(json);
            }
        });
        // The close icon only dismisses, the same as cancel; after this, the content text view
        // receives msg parsed as HTML.
        ImageView closeView = (ImageView) view.findViewById(R.id.ivCancel);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
            }
        });
        ((TextView) view.findViewById(R.id.content)).setText(Html.fromHtml(msg));
    }


}
