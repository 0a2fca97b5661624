// Stand-in for the support library's android.support.v4.app.FragmentManager: wraps the platform
// android.app.FragmentManager of the hosting activity.
package android.support.v4.app;

import android.os.Bundle;

public class FragmentManager {
    final android.app.FragmentManager platform;

    FragmentManager(android.app.FragmentManager platform) {
        this.platform = platform;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(platform.beginTransaction());
    }

    /** The fragment stored under key by putFragment, or null when there is none. */
    public Fragment getFragment(Bundle bundle, String key) {
        return (Fragment) platform.getFragment(bundle, key);
    }

    public void putFragment(Bundle bundle, String key, Fragment fragment) {
        platform.putFragment(bundle, key, fragment);
    }
}
