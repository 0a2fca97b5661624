// Stand-in for the support library's android.support.v4.app.Fragment: the platform
// android.app.Fragment does all the work (lifecycle, arguments, views).
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
