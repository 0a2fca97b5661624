/*
 * Posts a login form with OkHttp and keeps the server's session cookie for later requests. login
 * sends formBody to LOGIN_URL plus the action and a trailing slash, and returns the response body
 * text. It stores the first Set-Cookie name=value in the shared AppConfig.cookie, which DeleteTask
 * sends as its Cookie header, so login has to run first for those requests to carry a session.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import ui.AppConfig;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class ApiClient {
    public static final String LOG_TAG = "HttpHelper";
	public static final String LOGIN_URL = AppConfig.baseUrl + "UserLogin2/";

	public static String login(String action,FormBody formBody,Context context) {
		
		String result = null;
        String url = LOGIN_URL + action + "/";
        
        Request httpRequest = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        Call call = new OkHttpClient().newCall(httpRequest);

        Response response = null;
        try {
            // execute() blocks the calling thread until the response arrives. On an IOException,
            // result stays null and AppConfig.cookie keeps its old value.
            response = call.execute();
            result = response.body().string();
            List<String> cookies = response.headers().values("Set-Cookie");
            String session = "";
            if (cookies.size() > 0) {
                session = cookies.get(0);

                // keep only the name=value part of the first cookie
                int end = session.indexOf(";");
                // For example, "sid=abc; Path=/" becomes "sid=abc", and a cookie with no
                // attributes is kept whole.
                if (end >= 0) {
                    session = session.substring(0, end);
                }
                AppConfig.cookie = session;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(LOG_TAG,"over");
        return result;
    }
}
