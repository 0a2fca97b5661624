/*
 * Checks the custom views on a bare Robolectric activity. MyHorizontalScrollView must return false
 * from onTouchEvent on a down event, yet scroll by an arrow key exactly as the platform
 * HorizontalScrollView does. MyCopyTextView must hide its cursor after a copy and answer false to
 * the switch-input-method item.
 */
package com.solnerel.kaoshi.kjcj;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.solnerel.pay.MyCopyTextView;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

  @Test
  public void scrollViewLetsTouchesThrough() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    MyHorizontalScrollView view = new MyHorizontalScrollView(activity);
    long now = SystemClock.uptimeMillis();
    // False on ACTION_DOWN means the view does not consume the touch, so it is left for other
    // views.
    assertFalse(view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0)));
  }

  /** Scroll position after one arrow press over content twice the view's width (no animation). */
  static int scrollAfterOneArrowPress(HorizontalScrollView view) {
    // 800 px of content in a 400 px view leaves 400 px to scroll, so one right-arrow step must
    // move a positive amount.
    View content = new View(view.getContext());
    content.setMinimumWidth(800);
    view.addView(content);
    view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, 400, 100);
    // With smooth scrolling off, arrowScroll jumps at once, so getScrollX is final without running
    // animation frames.
    view.setSmoothScrollingEnabled(false);
    view.arrowScroll(View.FOCUS_RIGHT);
    return view.getScrollX();
  }

  @Test
  public void scrollViewMovesOneStepPerArrowPress() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    int plain = scrollAfterOneArrowPress(new HorizontalScrollView(activity));
    assertTrue(plain > 0);
    // Comparing against the platform view's result instead of a fixed number keeps the test
    // independent of the step size.
    assertEquals(plain, scrollAfterOneArrowPress(new MyHorizontalScrollView(activity)));
  }

  @Test
  public void copyTextViewHidesCursorAfterCopyAndRefusesInputSwitch() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    MyCopyTextView view = new MyCopyTextView(activity, null);
    activity.setContentView(view);
    view.setText("SN123456", TextView.BufferType.EDITABLE);
    // Selecting all first gives the copy item a selection to act on.
    view.selectAll();
    view.onTextContextMenuItem(android.R.id.copy);
    assertFalse(view.isCursorVisible());
    // The same view is reused after the copy, so the cursor must stay hidden when the switch is
    // refused.
    assertFalse(view.onTextContextMenuItem(android.R.id.switchInputMethod));
    assertFalse(view.isCursorVisible());
  }
}
