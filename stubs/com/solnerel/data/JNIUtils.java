// Stand-in for the ad bridge com.solnerel.data.JNIUtils: shows no ad.
package com.solnerel.data;

import android.app.Activity;

public class JNIUtils {
    public static void showAd(Activity activity) {
    }
}
