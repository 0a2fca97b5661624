// Stand-in for the support library's android.support.v4.app.FragmentTransaction: wraps a platform
// android.app.FragmentTransaction.
package android.support.v4.app;

public class FragmentTransaction {
    private final android.app.FragmentTransaction platform;

    FragmentTransaction(android.app.FragmentTransaction platform) {
        this.platform = platform;
    }

    /** Replaces whatever fragments sit in the container with this one. */
    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        platform.replace(containerViewId, fragment);
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        platform.remove(fragment);
        return this;
    }

    /** Schedules the transaction on the main thread; returns the back-stack id (-1 here). */
    public int commit() {
        return platform.commit();
    }
}
