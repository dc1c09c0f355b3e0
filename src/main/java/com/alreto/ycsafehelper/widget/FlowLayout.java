/*
 * Places children left to right in rows, starting a new row when a child would pass the right
 * padding edge or when the previous child asks for a break. onMeasure does all the placement: it
 * measures each visible child, stores its top-left corner in the child's LayoutParams, and sizes
 * the layout to the widest row and the summed row heights. onLayout only applies those stored
 * corners, so it depends on the measure pass having run. Gone children take no space and get no
 * new position.
 */
package com.alreto.ycsafehelper.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.alreto.ycsafehelper.AttrIds;

/**
 * 流式布局：子View从左到右排列，一行放不下时换行。
 * XML 属性：horizontalSpacing、verticalSpacing 为子View的水平、竖直间距；子View可用
 * layout_breakLine（其后换行）和 layout_horizontalSpacing（覆盖其右侧的水平间距）。
 */
public class FlowLayout extends ViewGroup {

    /**
     * Read from XML and 0 when the attribute is absent.
     */
    private int horizontalSpacing;
    private int verticalSpacing;

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.Styleable.FlowLayout);
        horizontalSpacing = a.getDimensionPixelSize(AttrIds.Styleable.FlowLayout_horizontalSpacing, 0);
        verticalSpacing = a.getDimensionPixelSize(AttrIds.Styleable.FlowLayout_verticalSpacing, 0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an unspecified width there is no limit, so children share one row except where
        // breakLine asks for a break; otherwise the limit is the right padding edge, counted from
        // the layout's left.
        int widthLimit = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int x = left;
        int y = top;
        int lineHeight = 0;
        int maxRight = left;
        boolean breakLine = false;

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // 上一个子View要求换行，或本行剩余宽度不够时换行（每行至少放一个）
            if (x > left && (breakLine || x + childWidth > widthLimit)) {
                // With limit 300 and left 0, children of width 120 with spacing 10 sit at x 0 and
                // 130; x is then 260, so a third child of width 50 wraps because 260 + 50 > 300.
                x = left;
                // The new row starts below the tallest child of the finished row.
                y += lineHeight + verticalSpacing;
                lineHeight = 0;
            }
            lp.x = x;
            lp.y = y;

            // maxRight takes the child's right edge without its trailing spacing, so the measured
            // width ends at the widest row's last child.
            maxRight = Math.max(maxRight, x + childWidth);
            lineHeight = Math.max(lineHeight, childHeight);
            // Spacing goes to the child's right. A per-child value of 0 or more overrides the
            // layout's, and -1 means none was set.
            x += childWidth + (lp.horizontalSpacing >= 0 ? lp.horizontalSpacing : horizontalSpacing);
            // Kept for the next visible child, so a break requested by the last child has nothing
            // to act on.
            breakLine = lp.breakLine;
        }

        int width = maxRight + getPaddingRight();
        // Adds the last row's height; resolveSize then fits both sizes to the parent's exact or
        // at-most constraint.
        int height = y + lineHeight + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // The stored corners are relative to this layout, as child.layout expects.
            child.layout(lp.x, lp.y, lp.x + child.getMeasuredWidth(), lp.y + child.getMeasuredHeight());
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Only width and height carry over from other params; margins are dropped and break and
        // spacing take their defaults.
        return new LayoutParams(p.width, p.height);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * Corner computed in onMeasure and read by onLayout, in pixels relative to the layout.
         */
        int x;
        int y;
        /**
         * From layout_breakLine: when true, the next visible child starts a new row.
         */
        boolean breakLine = false;
        int horizontalSpacing = -1; // 小于0时使用FlowLayout的horizontalSpacing

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.Styleable.FlowLayout_LayoutParams);
            breakLine = a.getBoolean(AttrIds.Styleable.FlowLayout_LayoutParams_layout_breakLine, false);
            horizontalSpacing = a.getDimensionPixelSize(
                    AttrIds.Styleable.FlowLayout_LayoutParams_layout_horizontalSpacing, -1);
            a.recycle();
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
