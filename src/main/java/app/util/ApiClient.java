package app.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import ui.AppConfig;

import q3.c0_2;
import q3.e0_2;
import q3.e_2;
import q3.s_2;
import q3.z_2;

public abstract class ApiClient {
    public static final String LOG_TAG = "HttpHelper";
	public static final String LOGIN_URL = AppConfig.baseUrl + "UserLogin2/";

	public static String login(String username,s_2 formBody,Context context) {
		
		String s = null;
        String url = LOGIN_URL + username + "/";
        
        c0_2 httpRequest = new c0_2.a_2()
                .b(url)
                .c(formBody)
                .a();

        e_2 call = new z_2().a(httpRequest);

        e0_2 response = null;
        try {
            response = call.T();
            s = response.r().x();
            List<String> cookies = response.x().c("Set-Cookie");
            String session = "";
            if (cookies.size() > 0) {
                session = cookies.get(0);

                // keep only the name=value part of the first cookie
                int end = session.indexOf(";");
                if (end >= 0) {
                    session = session.substring(0, end);
                }
                AppConfig.cookie = session;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(LOG_TAG,"over");
        return s;
    }
}
