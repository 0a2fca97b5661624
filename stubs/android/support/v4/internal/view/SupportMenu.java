// Stand-in for the support library's android.support.v4.internal.view.SupportMenu: the support
// menu interface, a platform Menu.
package android.support.v4.internal.view;

import android.view.Menu;

public interface SupportMenu extends Menu {
}
