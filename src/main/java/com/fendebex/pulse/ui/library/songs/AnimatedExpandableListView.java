package com.fendebex.pulse.ui.library.songs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An ExpandableListView whose groups open and close with a short unfolding animation. Its adapter
 * extends AnimatedExpandableListAdapter and supplies the real child views; the list marks a group
 * as opening so that its children unfold as they are laid out, and folds the visible children of
 * a closing group before the group is collapsed.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    private static final long ANIMATION_DURATION = 200;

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
        animatedAdapter = adapter instanceof AnimatedExpandableListAdapter
            ? (AnimatedExpandableListAdapter) adapter : null;
    }

    public boolean expandGroupWithAnimation(int groupPosition) {
        if (animatedAdapter != null) {
            animatedAdapter.collapsing.remove(groupPosition);
            animatedAdapter.expanding.add(groupPosition);
        }
        return expandGroup(groupPosition);
    }

    /**
     * Folds the group's children that are on screen and collapses the group when they are done.
     * With none on screen the group collapses at once.
     */
    public boolean collapseGroupWithAnimation(final int groupPosition) {
        if (animatedAdapter == null || !isGroupExpanded(groupPosition)) {
            return collapseGroup(groupPosition);
        }
        if (!animatedAdapter.collapsing.add(groupPosition)) {
            return false;
        }
        animatedAdapter.expanding.remove(groupPosition);

        List<View> children = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            long packed = getExpandableListPosition(getFirstVisiblePosition() + i);
            if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD
                && getPackedPositionGroup(packed) == groupPosition) {
                children.add(getChildAt(i));
            }
        }
        if (children.isEmpty()) {
            animatedAdapter.collapsing.remove(groupPosition);
            return collapseGroup(groupPosition);
        }

        for (int i = 0; i < children.size(); i++) {
            Animation fold = createAnimation(false);
            if (i == children.size() - 1) {
                fold.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) { }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // An expand during the fold cancels the collapse.
                        if (animatedAdapter != null && animatedAdapter.collapsing.remove(groupPosition)) {
                            collapseGroup(groupPosition);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                });
            }
            children.get(i).startAnimation(fold);
        }
        return true;
    }

    private static Animation createAnimation(boolean unfold) {
        float from = unfold ? 0f : 1f;
        float to = unfold ? 1f : 0f;
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new ScaleAnimation(1f, 1f, from, to));
        set.addAnimation(new AlphaAnimation(from, to));
        set.setDuration(ANIMATION_DURATION);
        return set;
    }

    /**
     * Subclasses give their children through getRealChildView and getRealChildrenCount; the
     * list's own child calls go through here so that opening groups can be animated.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        private final Set<Integer> expanding = new HashSet<>();
        private final Set<Integer> collapsing = new HashSet<>();

        public abstract View getRealChildView(int groupPosition, int childPosition,
                                              boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                       View convertView, ViewGroup parent) {
            View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            if (view != null && expanding.contains(groupPosition)) {
                view.startAnimation(createAnimation(true));
                if (isLastChild) {
                    expanding.remove(groupPosition);
                }
            }
            return view;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}
