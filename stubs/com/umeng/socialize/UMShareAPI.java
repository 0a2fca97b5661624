// Stand-in for the Umeng share SDK's com.umeng.socialize.UMShareAPI: the share entry point, which
// shares nothing.
package com.umeng.socialize;

import android.content.Context;

public class UMShareAPI {
    private static final UMShareAPI INSTANCE = new UMShareAPI();

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }
}
