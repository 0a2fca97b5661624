/*
 * Horizontal scroll view that logs arrow-key scroll results and always reports touch events as
 * unconsumed.
 */
package com.solnerel.kaoshi.kjcj;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class MyHorizontalScrollView extends HorizontalScrollView {

	public MyHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public MyHorizontalScrollView(Context context) {
		super(context);
	}

	@Override
	public boolean arrowScroll(int direction) {
		boolean scrolled = super.arrowScroll(direction);
		Log.e("boolean", scrolled + "");
		return scrolled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The base handler still runs, being called inside the log message, but returning false
		// tells the parent this view did not consume the event.
		Log.d("touchevent", "touchevent" + super.onTouchEvent(ev)); 
		return  false;
	}



}
