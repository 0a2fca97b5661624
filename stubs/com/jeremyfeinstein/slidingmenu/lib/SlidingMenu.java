// Stand-in for the SlidingMenu library's com.jeremyfeinstein.slidingmenu.lib.SlidingMenu: a view
// that takes over an activity's content and keeps a menu beside it (left, right, or a left menu and
// a right secondary menu). A shown menu is visible next to the content, which slides aside by the
// menu's width; otherwise only the content shows. With TOUCHMODE_FULLSCREEN a horizontal swipe on
// the content opens or closes a menu; a tap on the content closes an open menu. Moves are immediate.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {
    /** attachToActivity: take over the whole window content, action bar included. */
    public static final int SLIDING_WINDOW = 0;
    /** attachToActivity: take over only the content view (below the action bar). */
    public static final int SLIDING_CONTENT = 1;

    /** setTouchModeAbove: a swipe anywhere on the content opens a menu. */
    public static final int TOUCHMODE_FULLSCREEN = 1;

    /** setMode: the menu is on the left. */
    public static final int LEFT = 0;
    /** setMode: the menu is on the right. */
    public static final int RIGHT = 1;
    /** setMode: the menu is on the left and the secondary menu on the right. */
    public static final int LEFT_RIGHT = 2;

    /** A swipe at least this long (dp) when released opens or closes a menu. */
    private static final int MIN_SWIPE_DP = 25;

    private final FrameLayout menuFrame;
    private final FrameLayout secondaryFrame;
    private final FrameLayout contentFrame;

    private int mode = LEFT;
    private int touchModeAbove;
    private int shadowWidth;
    private Drawable shadowDrawable;
    private Drawable secondaryShadowDrawable;
    private int behindOffset;
    private int rightBehindWidth = -1;
    private boolean fadeEnabled = true;
    private float fadeDegree = 0.33f;

    /** -1: the left side is open, 0: content only, 1: the right side is open. */
    private int side;
    private float dragDelta;

    private final int touchSlop;
    private final int minSwipe;
    private float downX, downY;
    private boolean dragging;
    private boolean downOnOpenContent;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        minSwipe = (int) (MIN_SWIPE_DP * context.getResources().getDisplayMetrics().density + 0.5f);
        menuFrame = new FrameLayout(context);
        secondaryFrame = new FrameLayout(context);
        contentFrame = new FrameLayout(context);
        addView(menuFrame);
        addView(secondaryFrame);
        addView(contentFrame);
        setWillNotDraw(false);
        applyOffset();
    }

    /** Moves the activity's window content (SLIDING_WINDOW) or content view (SLIDING_CONTENT) into this view. */
    public void attachToActivity(Activity activity, int slideStyle) {
        if (getParent() != null) {
            throw new IllegalStateException("This SlidingMenu is already attached");
        }
        ViewGroup host;
        if (slideStyle == SLIDING_WINDOW) {
            host = (ViewGroup) activity.getWindow().getDecorView();
        } else {
            host = (ViewGroup) activity.findViewById(android.R.id.content);
        }
        View content = host.getChildAt(0);
        host.removeView(content);
        host.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (content.getBackground() == null) {
            // The content slides over the menus, so it must not be see-through.
            TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
            int background = a.getResourceId(0, 0);
            a.recycle();
            if (background != 0) {
                content.setBackgroundResource(background);
            }
        }
        contentFrame.removeAllViews();
        contentFrame.addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
        if (mode != LEFT && mode != RIGHT && mode != LEFT_RIGHT) {
            throw new IllegalStateException("SlidingMenu mode must be LEFT, RIGHT, or LEFT_RIGHT");
        }
        this.mode = mode;
        side = 0;
        applyOffset();
        requestLayout();
    }

    /** Inflates the layout as the (primary) menu. */
    public void setMenu(int layoutRes) {
        menuFrame.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, menuFrame, true);
    }

    /** Inflates the layout as the secondary (right) menu of LEFT_RIGHT mode. */
    public void setSecondaryMenu(int layoutRes) {
        secondaryFrame.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, secondaryFrame, true);
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        shadowDrawable = getContext().getDrawable(resId);
        invalidate();
    }

    public void setSecondaryShadowDrawable(int resId) {
        secondaryShadowDrawable = getContext().getDrawable(resId);
        invalidate();
    }

    /** How much of the content stays in view beside an open menu. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    /** Width of the secondary (right) menu; without it the right menu is as wide as the left. */
    public void setRightBehindWidthRes(int resId) {
        rightBehindWidth = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    /** Whether a menu is darkened while only partly open. */
    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
        invalidate();
    }

    /** How dark (0..1) a menu is when just starting to open. */
    public void setFadeDegree(float degree) {
        if (degree < 0 || degree > 1) {
            throw new IllegalStateException("The fade degree must be between 0 and 1 inclusive");
        }
        fadeDegree = degree;
        invalidate();
    }

    public void showContent() {
        moveTo(0);
    }

    public void showMenu() {
        moveTo(mode == RIGHT ? 1 : -1);
    }

    public void showSecondaryMenu() {
        if (mode == LEFT_RIGHT) {
            moveTo(1);
        }
    }

    /** Shows the menu when the content shows, the content otherwise. */
    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }

    /** Whether a menu (either one) is showing. */
    public boolean isMenuShowing() {
        return side != 0;
    }

    public boolean isSecondaryMenuShowing() {
        return mode == LEFT_RIGHT && side == 1;
    }

    private void moveTo(int newSide) {
        side = newSide;
        dragDelta = 0;
        applyOffset();
    }

    private FrameLayout frameOn(int s) {
        if (s < 0) {
            return mode == RIGHT ? null : menuFrame;
        }
        if (mode == RIGHT) {
            return menuFrame;
        }
        return mode == LEFT_RIGHT ? secondaryFrame : null;
    }

    private Drawable shadowOn(int s) {
        return frameOn(s) == secondaryFrame ? secondaryShadowDrawable : shadowDrawable;
    }

    private int widthOf(FrameLayout frame, int width) {
        if (frame == null) {
            return 0;
        }
        if (frame == secondaryFrame && rightBehindWidth >= 0) {
            return Math.min(width, rightBehindWidth);
        }
        return Math.max(0, width - behindOffset);
    }

    /** Horizontal shift of the content: positive when the left side is open. */
    private float contentOffset() {
        int w = getWidth();
        float base = side < 0 ? widthOf(frameOn(-1), w) : side > 0 ? -widthOf(frameOn(1), w) : 0;
        float offset = base + dragDelta;
        return Math.max(-widthOf(frameOn(1), w), Math.min(widthOf(frameOn(-1), w), offset));
    }

    private void applyOffset() {
        float offset = contentOffset();
        contentFrame.setTranslationX(offset);
        FrameLayout left = frameOn(-1);
        FrameLayout right = frameOn(1);
        menuFrame.setVisibility((offset > 0 && left == menuFrame) || (offset < 0 && right == menuFrame) ? VISIBLE : INVISIBLE);
        secondaryFrame.setVisibility(offset < 0 && right == secondaryFrame ? VISIBLE : INVISIBLE);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(0, widthMeasureSpec);
        int h = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(w, h);
        int hs = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        contentFrame.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), hs);
        menuFrame.measure(MeasureSpec.makeMeasureSpec(widthOf(menuFrame, w), MeasureSpec.EXACTLY), hs);
        secondaryFrame.measure(MeasureSpec.makeMeasureSpec(widthOf(secondaryFrame, w), MeasureSpec.EXACTLY), hs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        contentFrame.layout(0, 0, w, h);
        boolean menuOnRight = mode == RIGHT;
        int mw = menuFrame.getMeasuredWidth();
        if (menuOnRight) {
            menuFrame.layout(w - mw, 0, w, h);
        } else {
            menuFrame.layout(0, 0, mw, h);
        }
        int sw = secondaryFrame.getMeasuredWidth();
        secondaryFrame.layout(w - sw, 0, w, h);
        applyOffset();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float offset = contentOffset();
        if (offset == 0) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        int s = offset > 0 ? -1 : 1;
        int menuWidth = widthOf(frameOn(s), w);
        if (fadeEnabled && menuWidth > 0) {
            float closed = 1f - Math.abs(offset) / menuWidth;
            int alpha = (int) (255 * fadeDegree * closed);
            if (alpha > 0) {
                canvas.save();
                if (offset > 0) {
                    canvas.clipRect(0, 0, offset, h);
                } else {
                    canvas.clipRect(w + offset, 0, w, h);
                }
                canvas.drawColor(Color.argb(alpha, 0, 0, 0));
                canvas.restore();
            }
        }
        Drawable shadow = shadowOn(s);
        if (shadow != null && shadowWidth > 0) {
            int edge = offset > 0 ? (int) offset : (int) (w + offset);
            if (offset > 0) {
                shadow.setBounds(edge - shadowWidth, 0, edge, h);
            } else {
                shadow.setBounds(edge, 0, edge + shadowWidth, h);
            }
            shadow.draw(canvas);
        }
    }

    private boolean onOpenContent(float x) {
        float offset = contentOffset();
        return side != 0 && x >= offset && x <= getWidth() + offset;
    }

    private boolean canDrag() {
        return touchModeAbove == TOUCHMODE_FULLSCREEN || side != 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                downOnOpenContent = onOpenContent(downX);
                // While a menu is open, the content only closes it.
                return downOnOpenContent;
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
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                downOnOpenContent = onOpenContent(downX);
                return canDrag() || downOnOpenContent;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    checkStartDrag(ev);
                }
                if (dragging) {
                    dragDelta = ev.getX() - downX;
                    applyOffset();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    float dx = ev.getX() - downX;
                    int target = side;
                    if (Math.abs(dx) >= minSwipe) {
                        target = Math.max(-1, Math.min(1, side + (dx > 0 ? -1 : 1)));
                        if (target != 0 && frameOn(target) == null) {
                            target = side;
                        }
                    }
                    dragging = false;
                    moveTo(target);
                } else if (downOnOpenContent) {
                    showContent();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                moveTo(side);
                return true;
            default:
                return true;
        }
    }

    private void checkStartDrag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (canDrag() && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            dragging = true;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }
}
