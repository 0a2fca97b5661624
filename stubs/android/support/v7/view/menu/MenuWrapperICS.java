// Stand-in for the support library's android.support.v7.view.menu.MenuWrapperICS: a platform Menu
// that hands every call on to a wrapped SupportMenu (the base of SubMenuWrapperICS).
package android.support.v7.view.menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.internal.view.SupportMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

public class MenuWrapperICS implements Menu {
    protected final Context context;
    /** The wrapped support menu. */
    protected final Object wrappedObject;

    public MenuWrapperICS(Context context, SupportMenu object) {
        if (object == null) {
            throw new IllegalArgumentException("Wrapped Object can not be null.");
        }
        this.context = context;
        this.wrappedObject = object;
    }

    public SupportMenu getWrappedMenu() {
        return (SupportMenu) wrappedObject;
    }

    /** The platform item for an item of the wrapped menu (support menu items already are one). */
    public MenuItem wrapMenuItem(MenuItem item) {
        // Hands the item back unchanged, whereas the support library's MenuWrapperICS wraps each
        // SupportMenuItem in a MenuItemWrapperICS and keeps that wrapper in a cache.
        return item;
    }

    @Override
    public MenuItem add(CharSequence title) {
        return wrapMenuItem(getWrappedMenu().add(title));
    }

    @Override
    public MenuItem add(int titleRes) {
        return wrapMenuItem(getWrappedMenu().add(titleRes));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        return wrapMenuItem(getWrappedMenu().add(groupId, itemId, order, title));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return wrapMenuItem(getWrappedMenu().add(groupId, itemId, order, titleRes));
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
        // The wrapped menu's sub menu comes back as it is, whereas the support library wraps it in
        // a SubMenuWrapperICS first; the other addSubMenu overloads below do the same.
        return getWrappedMenu().addSubMenu(title);
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        return getWrappedMenu().addSubMenu(titleRes);
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        return getWrappedMenu().addSubMenu(groupId, itemId, order, title);
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        return getWrappedMenu().addSubMenu(groupId, itemId, order, titleRes);
    }

    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics,
            Intent intent, int flags, MenuItem[] outSpecificItems) {
        return getWrappedMenu().addIntentOptions(groupId, itemId, order, caller, specifics, intent, flags,
                outSpecificItems);
    }

    @Override
    public void removeItem(int id) {
        getWrappedMenu().removeItem(id);
    }

    @Override
    public void removeGroup(int groupId) {
        getWrappedMenu().removeGroup(groupId);
    }

    @Override
    public void clear() {
        getWrappedMenu().clear();
    }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
        getWrappedMenu().setGroupCheckable(group, checkable, exclusive);
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
        getWrappedMenu().setGroupVisible(group, visible);
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
        getWrappedMenu().setGroupEnabled(group, enabled);
    }

    @Override
    public boolean hasVisibleItems() {
        return getWrappedMenu().hasVisibleItems();
    }

    @Override
    public MenuItem findItem(int id) {
        MenuItem item = getWrappedMenu().findItem(id);
        return item == null ? null : wrapMenuItem(item);
    }

    @Override
    public int size() {
        return getWrappedMenu().size();
    }

    @Override
    public MenuItem getItem(int index) {
        return wrapMenuItem(getWrappedMenu().getItem(index));
    }

    @Override
    public void close() {
        getWrappedMenu().close();
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        return getWrappedMenu().performShortcut(keyCode, event, flags);
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return getWrappedMenu().isShortcutKey(keyCode, event);
    }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        return getWrappedMenu().performIdentifierAction(id, flags);
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
        getWrappedMenu().setQwertyMode(isQwerty);
    }
}
