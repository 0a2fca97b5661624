// Stand-in for the AnimatedExpandableListView library's
// com.idunnololz.widgets.AnimatedExpandableListView: an ExpandableListView whose groups open and
// close with a height animation. While a group animates, its adapter shows one stand-in row that
// draws the group's real child rows and grows (or shrinks) over 300 ms; a collapse takes effect when
// its animation ends. Groups that are off screen, or lists not yet laid out, change at once.
package com.idunnololz.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

public class AnimatedExpandableListView extends ExpandableListView {
    private static final int ANIMATION_DURATION = 300;

    private AnimatedExpandableListAdapter animatedAdapter;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // Any other adapter is accepted, and the two WithAnimation methods then expand or collapse
        // at once, whereas the library throws a ClassCastException for an adapter that is not an
        // AnimatedExpandableListAdapter.
        animatedAdapter = adapter instanceof AnimatedExpandableListAdapter ? (AnimatedExpandableListAdapter) adapter : null;
        if (animatedAdapter != null) {
            animatedAdapter.listView = this;
        }
    }

    /** Expands the group, its child rows growing into place. */
    public boolean expandGroupWithAnimation(int groupPos) {
        if (animatedAdapter != null) {
            animatedAdapter.stopAnimation(groupPos);
        }
        if (animatedAdapter != null && !isGroupExpanded(groupPos) && canAnimate(groupPos)) {
            animatedAdapter.startAnimation(groupPos, true);
        }
        return expandGroup(groupPos);
    }

    /** Collapses the group after its child rows have shrunk away; true if a collapse started or happened. */
    public boolean collapseGroupWithAnimation(int groupPos) {
        if (animatedAdapter != null) {
            if (animatedAdapter.isCollapsing(groupPos)) {
                return true;
            }
            animatedAdapter.stopAnimation(groupPos);
        }
        if (animatedAdapter == null || !isGroupExpanded(groupPos) || !canAnimate(groupPos)) {
            return collapseGroup(groupPos);
        }
        animatedAdapter.startAnimation(groupPos, false);
        animatedAdapter.notifyDataSetChanged();
        return true;
    }

    /** Only a group whose row is on screen with room below it is animated. */
    private boolean canAnimate(int groupPos) {
        if (!ValueAnimator.areAnimatorsEnabled() || getHeight() == 0) {
            return false;
        }
        int flat = getFlatListPosition(getPackedPositionForGroup(groupPos));
        int index = flat - getFirstVisiblePosition();
        if (flat < 0 || index < 0 || index >= getChildCount()) {
            return false;
        }
        return getChildAt(index).getBottom() < getHeight();
    }

    /**
     * Adapter for AnimatedExpandableListView: supply the child rows through getRealChildView and
     * getRealChildrenCount; getChildView and getChildrenCount hand on to them, except while the
     * group animates.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {
        private final SparseArray<GroupAnimation> animations = new SparseArray<GroupAnimation>();
        private AnimatedExpandableListView listView;

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public int getChildrenCount(int groupPosition) {
            return animations.get(groupPosition) != null ? 1 : getRealChildrenCount(groupPosition);
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent) {
            GroupAnimation animation = animations.get(groupPosition);
            if (animation != null) {
                return animation.view(parent);
            }
            return getRealChildView(groupPosition, childPosition, isLastChild,
                    convertView instanceof AnimationView ? null : convertView, parent);
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            return animations.get(groupPosition) != null ? 1 : 0;
        }

        @Override
        public int getChildTypeCount() {
            // Fixed at two, so every real child row shares type 0, whereas the library adds one to
            // the adapter's getRealChildTypeCount and lets real rows have several types.
            return 2;
        }

        void startAnimation(int groupPosition, boolean expanding) {
            animations.put(groupPosition, new GroupAnimation(groupPosition, expanding));
        }

        boolean isCollapsing(int groupPosition) {
            GroupAnimation animation = animations.get(groupPosition);
            return animation != null && !animation.expanding;
        }

        /** Drops a running animation of the group, leaving the group as it is. */
        void stopAnimation(int groupPosition) {
            GroupAnimation animation = animations.get(groupPosition);
            if (animation == null) {
                return;
            }
            animations.remove(groupPosition);
            if (animation.animator != null) {
                animation.animator.cancel();
            }
            notifyDataSetChanged();
        }

        void finish(GroupAnimation animation) {
            if (animations.get(animation.group) != animation) {
                return;
            }
            animations.remove(animation.group);
            if (!animation.expanding && listView != null) {
                listView.collapseGroup(animation.group);
            }
            notifyDataSetChanged();
        }

        private final class GroupAnimation {
            final int group;
            final boolean expanding;
            AnimationView view;
            ValueAnimator animator;

            GroupAnimation(int group, boolean expanding) {
                this.group = group;
                this.expanding = expanding;
            }

            /** The stand-in row; built, and its animation started, the first time the list asks. */
            View view(ViewGroup parent) {
                if (view != null) {
                    return view;
                }
                view = new AnimationView(parent.getContext());
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));
                int width = parent.getWidth();
                int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
                int count = getRealChildrenCount(group);
                int total = 0;
                for (int i = 0; i < count && total < parent.getHeight(); i++) {
                    View child = getRealChildView(group, i, i == count - 1, null, parent);
                    ViewGroup.LayoutParams lp = child.getLayoutParams();
                    int heightSpec = lp != null && lp.height > 0
                            ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
                            : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    child.measure(widthSpec, heightSpec);
                    child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
                    view.rows.add(child);
                    total += child.getMeasuredHeight();
                }
                int from = expanding ? 0 : total;
                int to = expanding ? total : 0;
                view.setShownHeight(from);
                animator = ValueAnimator.ofInt(from, to);
                animator.setDuration(ANIMATION_DURATION);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator a) {
                        view.setShownHeight((Integer) a.getAnimatedValue());
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator a) {
                        finish(GroupAnimation.this);
                    }
                });
                animator.start();
                return view;
            }
        }
    }

    /** Draws a group's real child rows, one under the other, cut to the height shown so far. */
    static final class AnimationView extends View {
        final List<View> rows = new ArrayList<View>();
        private int shownHeight;

        AnimationView(Context context) {
            super(context);
        }

        void setShownHeight(int height) {
            shownHeight = height;
            requestLayout();
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), shownHeight);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.clipRect(0, 0, getWidth(), shownHeight);
            for (View row : rows) {
                row.draw(canvas);
                canvas.translate(0, row.getHeight());
            }
            canvas.restore();
        }
    }
}
