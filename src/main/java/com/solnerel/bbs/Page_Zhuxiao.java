/*
 * A screen that confirms an SMS code and then asks the server to act on the signed-in account,
 * signing the user out locally if the server agrees. Tapping the get-code button makes a new
 * six-digit code, sends it to the server encrypted with the phone number and a timestamp, and
 * starts a two-minute countdown on the button. Tapping confirm checks the typed code against the
 * one kept in verificationCode. Only on a match does it post the phone, encrypted user id and code
 * to apiUrl. A successful reply clears the saved login preferences and resets the AppConfig
 * session fields to anonymous defaults before closing.
 */
package com.solnerel.bbs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.kaoshi.kjcj.R;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.payment.IdEncoder;
import ui.AppConfig;
import app.util.Encryptor;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class Page_Zhuxiao extends Activity {
    public final String tag = Page_Zhuxiao.class.getSimpleName();
    /**
     * Endpoint for the confirm request; the SMS request builds its own URL from the same base.
     */
    public String apiUrl = AppConfig.baseUrl + "api/UserZhuxiao";
    public String zhuxiaoType = "301";
    /**
     * Replaced in onCreate and again on every get-code click, so the confirm check always compares
     * against a generated six-digit code.
     */
    public String verificationCode = "xxxxxx";
    public TextView tiptext;
    public CodeCountDownTimer countDownTimer;
    public Button getCodeButton;
    public Button confirmButton;
    public EditText CodeInput;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_zhuxiao);


        // Only on API 26 and up is the aspect ratio checked for tinting the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            // Height over width, for example 2340/1080 ≈ 2.17 (above 1.8, tinted) or 1920/1080 ≈
            // 1.78 (not tinted). Below 0.55 catches tall screens in landscape, such as 1080/2340 ≈
            // 0.46.
            double scale=(float)screenHeight/screenWidth;
            if(scale>1.8||scale<0.55)
            {
                AppConfig.setStatusBarColor(this, R.color.topbanner);
            }
        }

        tiptext = (TextView) findViewById(R.id.phone);
        // Shows the phone number the code will be sent to.
        tiptext.setText(AppConfig.phone);


        CodeInput = (EditText) findViewById(R.id.yanzhengcode);
        confirmButton = (Button) findViewById(R.id.btnregister);
        // 120000 ms total with 1000 ms ticks keeps the get-code button locked for about two
        // minutes.
        countDownTimer = new CodeCountDownTimer(120000, 1000);
        getCodeButton = (Button) findViewById(R.id.btn_getcode);
        // Made before any click, so typing a code before requesting one cannot match a code the
        // user was sent.
        verificationCode = generateRandomCode();
        setupClickListeners();

        ImageButton ib = (ImageButton) findViewById(R.id.ImageButton_back);
        ib.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Sets the slide animation used when this screen closes on finish().
                Page_Zhuxiao.this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                Page_Zhuxiao.this.finish();
            }
        });

    }

    public void onPause() {
        super.onPause();
        // The page name given here must match the one in onResume so the analytics start and end
        // calls pair up.
        MobclickAgent.onPageEnd("Page_TruePhone");
        MobclickAgent.onPause(this);
    }

    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("Page_TruePhone");
        MobclickAgent.onResume(this);
    }

    /**
     * Drives the get-code button label and clickability. onTick and onFinish are the only places
     * that change them, apart from the manual onFinish calls after a failed send.
     */
    public class CodeCountDownTimer extends CountDownTimer {
        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Restores the original label and lets the user ask for another code.
            getCodeButton.setText("获取验证码");
            getCodeButton.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Locked again on every tick, so the button stays disabled for the whole countdown.
            getCodeButton.setClickable(false);
            // Integer division drops the fraction, so 119990 ms left shows as 119.
            getCodeButton.setText("(" + millisUntilFinished / 1000 + ") 秒后重发");
        }
    }

    private void setupClickListeners() {
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new code on each request makes any code sent earlier stop matching the confirm
                // check.
                verificationCode = generateRandomCode();
                new AsyncTask<Void, Void, String>() {
                    @Override
                    public String doInBackground(Void... params) {


                        String responseData = null;
                        long ts = System.currentTimeMillis();
                        String date=Long.toString(ts);
                        IdEncoder mEncode=new IdEncoder();
                        // Payload is phone, code and millisecond timestamp joined by "|". The same
                        // timestamp is also sent in the TimeMillis header.
                        String data = AppConfig.phone+"|"+verificationCode+"|"+ts;
                        String enString=mEncode.encrypt(data) ;
                        try {
                            URL urld = new URL(AppConfig.baseUrl + "api/SendSMSZhuxiao");
                            HttpURLConnection conn = (HttpURLConnection) urld.openConnection();
                            conn.setDoInput(true);
                            conn.setDoOutput(true);
                            conn.setUseCaches(false);
                            conn.setRequestMethod("POST");
                            conn.setRequestProperty("Connection", "Keep-Alive");
                            conn.setRequestProperty("Charset", "UTF-8");
                            conn.setRequestProperty("TimeMillis",date);
                            // Boundary string that opens the single form part and, with a trailing
                            // "--", closes the body.
                            String BOUNDARY = "*****";      //数据分隔线
                            String MULTIPART_FORM_DATA = "multipart/form-data";
                            conn.setRequestProperty("Content-Type", MULTIPART_FORM_DATA + ";" + "boundary=" + BOUNDARY);
                            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                            StringBuilder sb = new StringBuilder();
                            //以下开始封装上传的数据包
                            sb.append("--").append(BOUNDARY).append("\r\n");
                            sb.append("Content-Disposition: form-data; name=\"content\";")
                                    .append("Content-Type:application/octet-stream").append("\r\n").append("\r\n");
                            //将sb写进
                            dos.writeBytes(sb.toString());//把开头边界的数据写入进去
                            // The ciphertext is URL-encoded before being written as the part body.
                            // It is followed by CRLF so the closing boundary starts on its own
                            // line.
                            dos.writeBytes(URLEncoder.encode(enString, "utf-8")+"\r\n");//写入加密内容
                            dos.flush();
                            //第二块数据-结束
                            sb = new StringBuilder();
                            sb.append("--").append(BOUNDARY).append("--").append("\r\n");
                            dos.writeBytes(sb.toString());    //将结束附近框写入
                            dos.flush();
                            //服务器返回
                            InputStream is = conn.getInputStream();
                            StringBuffer sb1= new StringBuffer();
                            String ss;
                            BufferedReader bu = new BufferedReader(new InputStreamReader(is));
                            while((ss=bu.readLine())!=null)
                            {
                                sb1.append(ss);
                            }
                            dos.close();
                            responseData = sb1.toString();

                        }
                        catch (Exception e)
                        {

                        }

                        return responseData;
                    }


                    @Override
                    public void onPostExecute(String result) {

                        // cancel() does not call onFinish, so it is called by hand to unlock the
                        // button right away.
                        if (result == null) {
                            Toast.makeText(Page_Zhuxiao.this, "网络端无响应！", Toast.LENGTH_SHORT)
                                    .show();
                            countDownTimer.cancel();
                            countDownTimer.onFinish();
                        } else {
                            try {
                                JSONObject json = new JSONObject(result);

                                // The reply is expected as JSON with a boolean IsSuccess and a
                                // text Result. Result is shown in both cases, and only a failure
                                // unlocks the button early.
                                if (json.getBoolean("IsSuccess")) {
                                    String returnResult = json.getString("Result");
                                    Toast.makeText(Page_Zhuxiao.this,
                                            "" + returnResult, Toast.LENGTH_SHORT)
                                            .show();
                                } else {
                                    String returnResult = json.getString("Result");
                                    Toast.makeText(Page_Zhuxiao.this,
                                            "" + returnResult, Toast.LENGTH_SHORT)
                                            .show();
                                    countDownTimer.cancel();
                                    countDownTimer.onFinish();
                                }

                            } catch (JSONException e) {
                            }
                        }
                    }
                }.execute();

                // Runs right after execute(), before the send finishes, so the button locks at
                // once. The failure paths above undo it.
                countDownTimer.start();
            }
        });


        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = CodeInput.getText().toString();
                // Checked on the device against the last generated code. Empty or partial input
                // never matches because the code is always six characters.
                if (verificationCode.equals(code))  //验证通过后提交
                {
                    new AsyncTask<Void, Void, String>() {

                        @Override
                        public String doInBackground(Void... params) {
                            String responseText = null;
                            Encryptor en = new Encryptor();
                            String euserid = "";
                            try {
                                // The numeric user id is turned into a string and encrypted before
                                // it is sent as the userid field, next to the plain phone and
                                // code.
                                euserid = en.encrypt(AppConfig.userId + "");
                                FormBody.Builder builder = new FormBody.Builder();
                                builder.add("phone", AppConfig.phone)
                                        .add("userid", euserid)
                                        .add("code", code);

                                FormBody formBody = builder.build();

                                Request request = new Request.Builder()
                                        .url(apiUrl)
                                        .post(formBody).build();

                                OkHttpClient mClient = new OkHttpClient();
                                // OkHttp's execute() blocks, which is allowed here because
                                // doInBackground runs off the UI thread. Any failure becomes a
                                // null result.
                                responseText = mClient.newCall(request).execute().body().string();

                            } catch (Exception e) {
                                responseText = null;
                            }
                            return responseText;
                        }
                        // Created in onPreExecute on the UI thread before the request starts, and
                        // dismissed in onPostExecute.
                        public ProgressDialog pdialog;

                        @Override
                        public void onPreExecute() {
                            super.onPreExecute();
                            pdialog = new ProgressDialog(Page_Zhuxiao.this);
                            // 设置进度条风格，风格为圆形，旋转的
                            pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            pdialog.setTitle("提交中...");
                            pdialog.show();
                        }

                        @Override
                        public void onPostExecute(String result) {
                            // Dismissed first so the spinner closes whatever the outcome.
                            pdialog.cancel();
                            if (result == null) {
                                Toast.makeText(Page_Zhuxiao.this, "失败！请检查网络！", Toast.LENGTH_SHORT).show();
                            } else {
                                try {
                                    JSONObject json = new JSONObject(result);
                                    String returnResult = json.getString("Result");
                                    if (json.getBoolean("IsSuccess")) {

                                        Toast.makeText(Page_Zhuxiao.this, returnResult, Toast.LENGTH_SHORT).show();

                                        //清空登陆模式
                                        SharedPreferences mysp = getSharedPreferences("mylogin", MODE_PRIVATE);
                                        SharedPreferences.Editor ed = mysp.edit();
                                        ed.clear();
                                        ed.commit();

                                        //赋值为空
                                        AppConfig.cookie = null;
                                        AppConfig.userName = "匿名用户";
                                        AppConfig.userAvatar = "qian";
                                        AppConfig.loggedIn = false;
                                        AppConfig.userRole = 0;
                                        AppConfig.grade = 0;
                                        AppConfig.phone = null;
                                        AppConfig.userId = 0;
                                        finish();
                                    } else {
                                        Toast.makeText(Page_Zhuxiao.this, returnResult, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    // A reply that is not valid JSON is only logged, and no
                                    // message is shown to the user.
                                    Log.e(tag, e.toString());
                                }
                            }
                        }
                    }.execute();
                } else {

                    Toast toast = Toast.makeText(Page_Zhuxiao.this, "验证码不正确!", Toast.LENGTH_LONG);

                    toast.show();
                    return;
                }


            }
        });


    }

    /**
     * Builds six characters, each a digit picked uniformly from 0–9, with leading zeros kept, for
     * example "047315".
     */
    public String generateRandomCode() {
        StringBuilder builder = new StringBuilder(6);
        String numbers = "0123456789";
        for (int i = 0; i < 6; i++) {
            builder.append(numbers.charAt(new SecureRandom().nextInt(10)));
        }
        return builder.toString();
    }

    /**
     * Counts ASCII characters as 1 and every other char as 2. For example "ab汉" gives 1+1+2 = 4,
     * null gives 0, and a character stored as a surrogate pair counts 4.
     */
    public static int measureLength(String str) {
        if (str == null)
            return 0;
        int cnt = 0;
        char[] chr = str.toCharArray();
        for (int i = 0; i < chr.length; i++) {
            if (isAscii(chr[i]))
                cnt = cnt + 1;
            else
                cnt = cnt + 2;
        }
        return cnt;
    }

    public static boolean isAscii(char ch) {

        // Because char is unsigned, ch/128 is 0 exactly when ch is below 128.
        return ch / 128 == 0;
    }

    /**
     * True when at least one char falls in U+4E00–U+9FA5. find() stops at the first match, and the
     * pattern is compiled again on each call.
     */
    public boolean containsChinese(String str) {
        // 验证是否包含汉字
        Pattern p = Pattern.compile("[\\u4E00-\\u9FA5]");
        Matcher m = p.matcher(str);
        if (m.find()) {
            return true;
        }
        return false;
    }
}
