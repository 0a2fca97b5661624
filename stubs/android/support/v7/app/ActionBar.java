// Stand-in for the support library's android.support.v7.app.ActionBar: wraps the platform
// android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {
    public static final int NAVIGATION_MODE_STANDARD = android.app.ActionBar.NAVIGATION_MODE_STANDARD;

    private final android.app.ActionBar platform;

    /**
     * Wraps a platform action bar, whereas the support library's ActionBar is an abstract class.
     */
    ActionBar(android.app.ActionBar platform) {
        this.platform = platform;
    }

    @SuppressWarnings("deprecation")
    public void setNavigationMode(int mode) {
        platform.setNavigationMode(mode);
    }

    @SuppressWarnings("deprecation")
    public void removeAllTabs() {
        platform.removeAllTabs();
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        platform.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        platform.setHomeButtonEnabled(enabled);
    }

    public void setElevation(float elevation) {
        platform.setElevation(elevation);
    }

    public void setTitle(CharSequence title) {
        platform.setTitle(title);
    }
}
