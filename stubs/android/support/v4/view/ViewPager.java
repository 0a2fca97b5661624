// Stand-in for the support library's android.support.v4.view.ViewPager: a ViewGroup that shows one
// page of its PagerAdapter at a time, side by side pages scrolled to the current one. It keeps the
// current page and its neighbours instantiated and destroys the rest, re-reads the adapter on
// notifyDataSetChanged (dropping and rebuilding pages that report POSITION_NONE), and moves one page
// on a horizontal swipe. Page changes are immediate (no smooth-scroll animation).
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Unlike the library's ViewPager, this one saves neither its current item nor the adapter's state
 * across instance-state saves, and it has no offscreen page limit setter, page margin or edge
 * glow.
 */
public class ViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    /** Callbacks for page scrolling and selection. */
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    /** Pages kept on each side of the current one. */
    private static final int OFFSCREEN_PAGES = 1;
    /** A drag at least this long (dp) when released moves one page. */
    private static final int MIN_SWIPE_DP = 25;

    private static class ItemInfo {
        Object object;
        int position;
    }

    private final ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
    private PagerAdapter adapter;
    private int curItem;
    private OnPageChangeListener listener;
    private boolean populating;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };

    private final int touchSlop;
    private final int minSwipe;
    private float downX, downY, lastX;
    private boolean dragging;
    private int scrollState = SCROLL_STATE_IDLE;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        minSwipe = (int) (MIN_SWIPE_DP * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setAdapter(PagerAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
            adapter.startUpdate(this);
            for (ItemInfo ii : items) {
                adapter.destroyItem(this, ii.position, ii.object);
            }
            adapter.finishUpdate(this);
            items.clear();
            curItem = 0;
            scrollTo(0, 0);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            populate();
        }
        requestLayout();
    }

    public void setOnPageChangeListener(OnPageChangeListener l) {
        listener = l;
    }

    public int getCurrentItem() {
        return curItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItemInternal(item, false);
    }

    /** smoothScroll is accepted for compatibility; the move is immediate. */
    public void setCurrentItem(int item, boolean smoothScroll) {
        setCurrentItemInternal(item, false);
    }

    private void setCurrentItemInternal(int item, boolean always) {
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        if (!always && curItem == item && !items.isEmpty()) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean changed = curItem != item;
        curItem = item;
        populate();
        scrollTo(curItem * getWidth(), 0);
        if (changed && listener != null) {
            listener.onPageSelected(item);
            listener.onPageScrolled(item, 0f, 0);
        }
    }

    /** Builds the pages in [current-1, current+1] and destroys all others. */
    private void populate() {
        if (adapter == null || populating) {
            return;
        }
        populating = true;
        try {
            // There is no check that the count matches the last one seen; the library throws
            // IllegalStateException when the adapter's count changed without notifyDataSetChanged.
            int count = adapter.getCount();
            curItem = count == 0 ? 0 : Math.max(0, Math.min(curItem, count - 1));
            int start = Math.max(0, curItem - OFFSCREEN_PAGES);
            int end = Math.min(count - 1, curItem + OFFSCREEN_PAGES);
            adapter.startUpdate(this);
            for (Iterator<ItemInfo> it = items.iterator(); it.hasNext();) {
                ItemInfo ii = it.next();
                if (ii.position < start || ii.position > end) {
                    it.remove();
                    adapter.destroyItem(this, ii.position, ii.object);
                }
            }
            for (int pos = start; pos <= end; pos++) {
                if (infoForPosition(pos) == null) {
                    ItemInfo ii = new ItemInfo();
                    ii.position = pos;
                    ii.object = adapter.instantiateItem(this, pos);
                    items.add(ii);
                }
            }
            adapter.finishUpdate(this);
        } finally {
            populating = false;
        }
        requestLayout();
    }

    /** Re-reads the adapter after notifyDataSetChanged. */
    private void dataSetChanged() {
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        int newCur = curItem;
        boolean updating = false;
        for (Iterator<ItemInfo> it = items.iterator(); it.hasNext();) {
            ItemInfo ii = it.next();
            int newPos = adapter.getItemPosition(ii.object);
            if (newPos == PagerAdapter.POSITION_UNCHANGED) {
                continue;
            }
            if (!updating) {
                adapter.startUpdate(this);
                updating = true;
            }
            if (newPos == PagerAdapter.POSITION_NONE) {
                it.remove();
                adapter.destroyItem(this, ii.position, ii.object);
            } else if (ii.position != newPos) {
                if (ii.position == curItem) {
                    newCur = newPos;
                }
                ii.position = newPos;
            }
        }
        if (updating) {
            adapter.finishUpdate(this);
        }
        newCur = count == 0 ? 0 : Math.max(0, Math.min(newCur, count - 1));
        boolean changed = newCur != curItem;
        curItem = newCur;
        populate();
        scrollTo(curItem * getWidth(), 0);
        if (changed && listener != null) {
            listener.onPageSelected(curItem);
        }
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : items) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : items) {
            if (adapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int w = Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
        int h = Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
        int ws = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        int hs = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(ws, hs);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = adapter == null ? null : infoForChild(child);
            if (ii == null || child.getVisibility() == GONE) {
                continue;
            }
            // Each page takes the full width; the library sizes pages by the adapter's page width
            // factor and the page margin.
            int left = getPaddingLeft() + ii.position * width;
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
        }
        if (!dragging) {
            scrollTo(curItem * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only the x of the first pointer is followed; the library tracks the active
                // pointer id so a second finger can take over the drag.
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    checkStartDrag(ev);
                }
                return dragging;
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        int width = getWidth();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    checkStartDrag(ev);
                }
                if (dragging) {
                    float dx = lastX - ev.getX();
                    lastX = ev.getX();
                    int max = (adapter.getCount() - 1) * width;
                    scrollTo((int) Math.max(0, Math.min(getScrollX() + dx, max)), 0);
                    if (listener != null && width > 0) {
                        int pos = getScrollX() / width;
                        int offsetPx = getScrollX() - pos * width;
                        listener.onPageScrolled(pos, offsetPx / (float) width, offsetPx);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    float total = ev.getX() - downX;
                    int target = curItem;
                    // The target page depends only on drag distance; the library also weighs fling
                    // velocity and, for slow releases, how far the drag got into the next page.
                    if (Math.abs(total) >= minSwipe) {
                        target = total < 0 ? curItem + 1 : curItem - 1;
                    }
                    settle(target);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    settle(curItem);
                }
                return true;
            default:
                return true;
        }
    }

    private void checkStartDrag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            dragging = true;
            lastX = ev.getX();
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
            setScrollState(SCROLL_STATE_DRAGGING);
        }
    }

    private void settle(int target) {
        dragging = false;
        // The settling state lasts only for this call, since the page jumps with no scroll
        // animation; in the library it lasts until the smooth scroll ends.
        setScrollState(SCROLL_STATE_SETTLING);
        setCurrentItemInternal(target, true);
        setScrollState(SCROLL_STATE_IDLE);
    }

    private void setScrollState(int state) {
        if (scrollState == state) {
            return;
        }
        scrollState = state;
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
