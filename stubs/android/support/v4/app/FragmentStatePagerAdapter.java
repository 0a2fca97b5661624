// Stand-in for the support library's android.support.v4.app.FragmentStatePagerAdapter: a
// PagerAdapter whose pages are fragments. Each page's fragment is added to the pager (by the
// pager's view id) through the platform fragment manager and removed again when the pager drops
// the page. Transactions are committed with commitNowAllowingStateLoss, so a page's view exists as
// soon as the pager has populated, without waiting for the main looper.
package android.support.v4.app;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {
    private final android.app.FragmentManager fragmentManager;
    private android.app.FragmentTransaction transaction;
    /** The live fragment of each position, null where there is none. */
    private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    public FragmentStatePagerAdapter(FragmentManager fm) {
        fragmentManager = fm.platform;
    }

    /** The fragment for the page at position; called when that page is built. */
    public abstract Fragment getItem(int position);

    @Override
    public void startUpdate(ViewGroup container) {
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (position < fragments.size() && fragments.get(position) != null) {
            return fragments.get(position);
        }
        Fragment fragment = getItem(position);
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        fragments.set(position, fragment);
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (position < fragments.size() && fragments.get(position) == fragment) {
            fragments.set(position, null);
        }
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.remove(fragment);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction == null) {
            return;
        }
        android.app.FragmentTransaction t = transaction;
        transaction = null;
        try {
            t.commitNowAllowingStateLoss();
        } catch (IllegalStateException alreadyExecuting) {
            // Called from inside another transaction (e.g. a fragment's onCreateView): queue it.
            t.commitAllowingStateLoss();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
