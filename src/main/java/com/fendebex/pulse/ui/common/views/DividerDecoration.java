/*
 * Draws a thin line after each visible child of a RecyclerView that uses a LinearLayoutManager:
 * below rows in vertical lists, to the right of items in horizontal ones. getItemOffsets reserves
 * the line's thickness after each item. onDraw fills that reserved strip with the separator color
 * from the theme attribute.
 */
package com.fendebex.pulse.ui.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obroro.fendebex.R;
import com.obroro.ss.commons.util.ContextUtils;

public class DividerDecoration extends RecyclerView.ItemDecoration{
    public static final int HORIZONTAL_LIST = LinearLayoutManager.HORIZONTAL;
    public static final int VERTICAL_LIST = LinearLayoutManager.VERTICAL;

    /**
     * Theme attribute read for the line color; if the theme lacks it, getColor falls back to 0,
     * which is fully transparent.
     */
    private static final int[] ATTRS = new int[]{R.attr.settingsSeparatorColor};
    private Paint mPaint;
    private int color;
    private int dividerSize;

    public DividerDecoration(Context context) {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        this.color = a.getColor(0, 0);
        a.recycle();

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(this.color);

        // Line thickness in pixels, from ContextUtils.dpToPx for 1.
        this.dividerSize = ContextUtils.dpToPx(context, 1);
    }

    private int getOrientation(RecyclerView recyclerView) {
        try {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            return layoutManager.getOrientation();
        } catch (ClassCastException e) {
            throw new IllegalStateException("DividerDecoration can only be used with a LinearLayoutManager.", e);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        if (this.getOrientation(parent) == VERTICAL_LIST) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }

    }

    public void drawVertical(Canvas c, RecyclerView parent) {

        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int minY = parent.getPaddingTop();
        final int maxY = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line starts at the child's bottom plus its bottom margin, clipped to the padded
            // area: a child ending at 200 px with a 3 px divider gets a strip from 200 to 203.
            final int top = Math.max(minY, child.getBottom() + params.bottomMargin);
            // If the child ends below maxY, bottom falls under top and the strip has no height.
            final int bottom = Math.min(maxY, top + dividerSize);

            c.drawRect(left, top, right, bottom, mPaint);
        }

    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {

        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int minX = parent.getPaddingLeft();
        final int maxX = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Same rule on the x axis: the strip starts after the right margin and is limited to
            // maxX.
            final int left = Math.max(minX, child.getRight() + params.rightMargin);
            final int right = Math.min(maxX, left + dividerSize);

            c.drawRect(left, top, right, bottom, mPaint);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (this.getOrientation(parent) == VERTICAL_LIST) {
            // Reserves the divider's thickness below each item in vertical lists or to its right
            // in horizontal ones, the space onDraw paints.
            outRect.set(0, 0, 0, this.dividerSize);
        } else {
            outRect.set(0, 0, this.dividerSize, 0);
        }
    }
}
