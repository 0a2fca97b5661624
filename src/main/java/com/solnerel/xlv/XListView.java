/*
 * Builds the header and footer in code in the constructor; the header is added first, so it is
 * position 0. onTouchEvent measures the vertical drag from down to up. A pull down past 60 dp with
 * the first row visible starts a refresh; a pull up past it with the last row visible starts a
 * load. startRefresh and startLoadMore set a busy flag and call the listener. The owner must call
 * stopRefresh or stopLoadMore when done, or later requests are ignored.
 */
package com.solnerel.xlv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with pull-to-refresh and load-more. Its header row (position 0) says the refresh
 * state and the last refresh time; pulling the list down from its top refreshes. Its footer row,
 * shown while load-more is enabled, loads the next page when tapped or pulled up at the end.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener listener;
	private final TextView headerText, timeText, footerText;
	private boolean refreshing, loading, pullLoadEnabled;
	/**
	 * -1 means no down event was seen, so an up without one counts as no drag.
	 */
	private float downY = -1;

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		LinearLayout header = new LinearLayout(context);
		header.setOrientation(LinearLayout.VERTICAL);
		header.setPadding(pad, pad / 2, pad, pad / 2);
		headerText = new TextView(context);
		headerText.setText("下拉刷新");
		timeText = new TextView(context);
		header.addView(headerText);
		header.addView(timeText);
		// The header is added as not selectable, so tapping it does nothing.
		addHeaderView(header, null, false);
		footerText = new TextView(context);
		footerText.setPadding(pad, pad, pad, pad);
		footerText.setText("点击加载更多");
		footerText.setVisibility(View.GONE);
		footerText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// The footer is also not selectable; its own click listener starts the load.
		addFooterView(footerText, null, false);
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnabled = enable;
		footerText.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setRefreshTime(String time) {
		timeText.setText("最近更新：" + time);
	}

	public void stopRefresh() {
		refreshing = false;
		headerText.setText("下拉刷新");
	}

	public void stopLoadMore() {
		loading = false;
		footerText.setText("点击加载更多");
	}

	private void startRefresh() {
		// Ignored while a refresh runs, so repeated pulls call onRefresh once.
		if (refreshing || listener == null) return;
		refreshing = true;
		headerText.setText("正在刷新...");
		listener.onRefresh();
	}

	private void startLoadMore() {
		// Also ignored while load-more is off, so the hidden footer can't start a load.
		if (loading || !pullLoadEnabled || listener == null) return;
		loading = true;
		footerText.setText("正在加载...");
		listener.onLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			// Raw screen y: down at 300 and up at 500 gives dy 200. With density 2 the threshold
			// is 120, so that pull refreshes if row 0 is showing.
			float dy = downY < 0 ? 0 : ev.getRawY() - downY;
			float pull = 60 * getResources().getDisplayMetrics().density;
			downY = -1;
			if (dy > pull && getFirstVisiblePosition() == 0) {
				startRefresh();
			} else if (-dy > pull && getLastVisiblePosition() >= getCount() - 1) {
				startLoadMore();
			}
			break;
		}
		// Every event is still passed on, so scrolling and row clicks keep working.
		return super.onTouchEvent(ev);
	}
}
