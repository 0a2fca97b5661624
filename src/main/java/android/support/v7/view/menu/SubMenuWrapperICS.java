/*
 * Adapts a support-library SupportSubMenu to the platform android.view.SubMenu interface on API 14
 * and up. Every call forwards to the wrapped menu, which getWrappedMenu gets by casting the object
 * the MenuWrapperICS base holds. Each setter returns this wrapper rather than the wrapped menu, so
 * chained calls stay on the platform type. getItem hands the sub-menu's own item back through the
 * base class's wrapMenuItem.
 */
package android.support.v7.view.menu;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import android.support.annotation.RequiresApi;
import android.support.annotation.RestrictTo;
import android.support.v4.internal.view.SupportSubMenu;

@RequiresApi(14)
@TargetApi(14)
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class SubMenuWrapperICS extends MenuWrapperICS implements SubMenu {

    public SubMenuWrapperICS(Context context, SupportSubMenu subMenu) {
        super(context, subMenu);
    }

    @Override
    public void clearHeader() {
        getWrappedMenu().clearHeader();
    }

    @Override
    public MenuItem getItem() {
        // The item goes through wrapMenuItem so the caller gets a platform MenuItem, not the
        // support item.
        return wrapMenuItem(getWrappedMenu().getItem());
    }

    @Override
    public SubMenu setHeaderIcon(int iconRes) {
        getWrappedMenu().setHeaderIcon(iconRes);
        return this;
    }

    @Override
    public SubMenu setHeaderIcon(Drawable icon) {
        getWrappedMenu().setHeaderIcon(icon);
        return this;
    }

    @Override
    public SubMenu setHeaderTitle(int titleRes) {
        getWrappedMenu().setHeaderTitle(titleRes);
        return this;
    }

    @Override
    public SubMenu setHeaderTitle(CharSequence title) {
        getWrappedMenu().setHeaderTitle(title);
        return this;
    }

    @Override
    public SubMenu setHeaderView(View view) {
        getWrappedMenu().setHeaderView(view);
        return this;
    }

    @Override
    public SubMenu setIcon(int iconRes) {
        getWrappedMenu().setIcon(iconRes);
        return this;
    }

    @Override
    public SubMenu setIcon(Drawable icon) {
        getWrappedMenu().setIcon(icon);
        return this;
    }

    @Override
    public SupportSubMenu getWrappedMenu() {
        // The cast relies on wrappedObject being the SupportSubMenu given to the constructor.
        return (SupportSubMenu) this.wrappedObject;
    }
}
