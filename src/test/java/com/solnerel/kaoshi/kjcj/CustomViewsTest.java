package com.solnerel.kaoshi.kjcj;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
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
    assertFalse(view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0)));
  }

  @Test
  public void copyTextViewHidesCursorAfterCopyAndRefusesInputSwitch() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    MyCopyTextView view = new MyCopyTextView(activity, null);
    activity.setContentView(view);
    view.setText("SN123456", TextView.BufferType.EDITABLE);
    view.selectAll();
    view.onTextContextMenuItem(android.R.id.copy);
    assertFalse(view.isCursorVisible());
    assertFalse(view.onTextContextMenuItem(android.R.id.switchInputMethod));
    assertFalse(view.isCursorVisible());
  }
}
