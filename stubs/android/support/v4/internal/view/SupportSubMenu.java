// Stand-in for the support library's android.support.v4.internal.view.SupportSubMenu: a support
// menu that is also a platform SubMenu.
package android.support.v4.internal.view;

import android.view.SubMenu;

public interface SupportSubMenu extends SupportMenu, SubMenu {
}
