// Stand-in for the support library's android.support.v7.app.ActionBarActivity: a FragmentActivity
// whose support action bar wraps the platform action bar (the theme must have one).
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {
    private ActionBar supportActionBar;

    /** The window's action bar, or null when the theme has none. */
    public ActionBar getSupportActionBar() {
        if (supportActionBar == null) {
            android.app.ActionBar platform = getActionBar();
            if (platform != null) {
                supportActionBar = new ActionBar(platform);
            }
        }
        return supportActionBar;
    }
}
