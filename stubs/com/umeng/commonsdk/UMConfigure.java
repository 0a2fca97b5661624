// Stand-in for the Umeng common SDK's com.umeng.commonsdk.UMConfigure: initialisation that sets
// nothing up and contacts nothing.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, int deviceType, String pushSecret) {
    }
}
