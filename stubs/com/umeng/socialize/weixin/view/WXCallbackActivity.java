// Stand-in for the Umeng share SDK's com.umeng.socialize.weixin.view.WXCallbackActivity: the
// WeChat callback screen; there is no share in progress to report to, so it closes at once.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
