/*
 * An EditText subclass that shows or hides its cursor around text selection and keeps the
 * selection start in selectionStartPos. A touch-down while text is selected alternately shows the
 * cursor and records the anchor, or hides it and clears the anchor. A key press with no selection
 * hides the cursor and clears the anchor. Context-menu actions show the cursor again, and copy
 * hides it.
 */
package com.solnerel.pay;

import android.content.Context;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

public class MyCopyTextView extends EditText {
	/**
	 * Holds -1 whenever no anchor is recorded; only a touch-down with a selection sets a real
	 * offset.
	 */
	public int selectionStartPos = -1;// 选中的开始位置
	
	public MyCopyTextView( Context context,AttributeSet attrs) {		
		super(context, attrs);

	}
	
	@Override
	public MovementMethod getDefaultMovementMethod() {
		return super.getDefaultMovementMethod();
	}		
	
	@Override
	public void onCreateContextMenu(ContextMenu menu) {
		super.onCreateContextMenu(menu);
		// The input-method switch entry is removed only when this view is the current input method
		// target.
		if (isInputMethodTarget()) {
			// 去掉imput菜单
			menu.removeItem(android.R.id.switchInputMethod);
																	
		}
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = super.onKeyDown(keyCode, event);

		// 当在无选择状态下按键将取消光标显示
		if (!hasSelection()) {
			setCursorVisible(false);
			selectionStartPos = -1;
		}
		return res;
	}
	
	@Override
	public boolean onTextContextMenuItem(int id) {
		// 指定光标可用。
		setCursorVisible(true);
		// Returns false without calling super, so the switch item is never handled, and the cursor
		// shown just above is hidden again.
		if(id ==android.R.id.switchInputMethod)
		{
			setCursorVisible(false);
			return false;
		}
		boolean ret = super.onTextContextMenuItem(id);
		switch (id) {

		case android.R.id.copy:
			// 指定光标不可见。
			setCursorVisible(false);
			break;
		}
		return ret;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Super runs first, so hasSelection below sees the selection after this touch is applied.
		boolean res = super.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 已有选择文本时切换光标显示并记录开始位置
			if (hasSelection()) {

				// First touch with a selection records getSelectionStart(), and the next one
				// resets to -1. A third touch records the anchor again.
				if (selectionStartPos == -1) {
					setCursorVisible(true);
					// 当选定位置选中文本时才设开始宿定点
					selectionStartPos = getSelectionStart();
				} else {
					setCursorVisible(false);
					selectionStartPos = -1;
				}
			}
		}
		return res;
	}		

}
