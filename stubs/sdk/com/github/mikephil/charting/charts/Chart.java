// Stand-in for MPAndroidChart v3.0.3 (small working chart): base chart view. Draws the "no data" text or the
// subclass's chart plus a legend of coloured squares; selection listener, highlights, offsets. No animation:
// animate calls just redraw.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {
    protected T mData;
    /**
     * This stub never draws the description; MPAndroidChart draws an enabled description's text in
     * the chart's lower right corner.
     */
    protected final Description mDescription = new Description();
    protected final Legend mLegend = new Legend();
    protected OnChartValueSelectedListener mSelectionListener;
    protected Highlight[] mIndicesToHighlight;
    protected boolean mHighLightPerTapEnabled = true;
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mNoDataText = "No chart data available.";
    private float mExtraLeft, mExtraTop, mExtraRight, mExtraBottom;
    private float mDragDecelerationFrictionCoef = 0.9f;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public T getData() {
        return mData;
    }

    public void setData(T data) {
        mData = data;
        mIndicesToHighlight = null;
        if (data != null) {
            data.notifyDataChanged();
        }
        invalidate();
    }

    /** Call after the data changed; redraws with the new values. */
    public void notifyDataSetChanged() {
        if (mData != null) {
            mData.notifyDataChanged();
        }
        invalidate();
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        mSelectionListener = l;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighLightPerTapEnabled = enabled;
    }

    /** Extra space around the chart, in dp. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraLeft = left;
        mExtraTop = top;
        mExtraRight = right;
        mExtraBottom = bottom;
    }

    /**
     * Stored as given and never read; MPAndroidChart clamps it to between 0 and 0.999 and uses it
     * to slow the fling after a drag.
     */
    public void setDragDecelerationFrictionCoef(float coef) {
        mDragDecelerationFrictionCoef = coef;
    }

    /** Highlights the given values (null clears the highlight) without calling the listener. */
    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs;
        invalidate();
    }

    /**
     * Only redraws at once; MPAndroidChart animates the values in over the given durations.
     */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    /**
     * Only redraws; MPAndroidChart grows the values in over durationMillis with the given easing.
     */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        invalidate();
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    protected boolean isHighlighted(float x, int dataSetIndex) {
        if (mIndicesToHighlight == null) {
            return false;
        }
        for (Highlight h : mIndicesToHighlight) {
            if (h != null && h.getX() == x && h.getDataSetIndex() == dataSetIndex) {
                return true;
            }
        }
        return false;
    }

    /** Colours and labels of the legend entries. */
    protected abstract void collectLegend(List<Integer> colors, List<String> labels);

    /** Draws the chart into the area left after offsets and legend. */
    protected abstract void drawChart(Canvas canvas, RectF area);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getEntryCount() == 0) {
            mPaint.setColor(Color.rgb(247, 189, 51));
            mPaint.setTextSize(dp(12));
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        RectF area = new RectF(getPaddingLeft() + dp(mExtraLeft), getPaddingTop() + dp(mExtraTop),
                getWidth() - getPaddingRight() - dp(mExtraRight), getHeight() - getPaddingBottom() - dp(mExtraBottom));
        if (mLegend.isEnabled()) {
            drawLegend(canvas, area);
        }
        drawChart(canvas, area);
    }

    /** Draws the legend inside area and, unless drawn inside, takes its room off area. */
    private void drawLegend(Canvas canvas, RectF area) {
        List<Integer> colors = new ArrayList<Integer>();
        List<String> labels = new ArrayList<String>();
        collectLegend(colors, labels);
        if (labels.isEmpty()) {
            return;
        }
        float formSize = dp(mLegend.getFormSize());
        float space = dp(mLegend.getXEntrySpace());
        float formToText = dp(5);
        mPaint.setTextSize(dp(mLegend.getTextSize()));
        mPaint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        float lineHeight = Math.max(formSize, fm.descent - fm.ascent) + dp(3);
        float[] widths = new float[labels.size()];
        float totalWidth = 0f;
        float maxWidth = 0f;
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i) != null ? labels.get(i) : "";
            widths[i] = formSize + formToText + mPaint.measureText(label);
            totalWidth += widths[i] + (i > 0 ? space : 0);
            maxWidth = Math.max(maxWidth, widths[i]);
        }
        boolean inside = mLegend.isDrawInsideEnabled();
        float x;
        float y;
        if (mLegend.getOrientation() == Legend.LegendOrientation.VERTICAL) {
            float height = lineHeight * labels.size();
            boolean right = mLegend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT;
            x = right ? area.right - maxWidth : area.left;
            switch (mLegend.getVerticalAlignment()) {
                case TOP:
                    y = area.top;
                    break;
                case BOTTOM:
                    y = area.bottom - height;
                    break;
                default:
                    y = area.centerY() - height / 2f;
                    break;
            }
            for (int i = 0; i < labels.size(); i++) {
                drawLegendEntry(canvas, x, y + i * lineHeight, lineHeight, formSize, formToText, colors.get(i), labels.get(i));
            }
            if (!inside) {
                if (right) {
                    area.right -= maxWidth + space;
                } else {
                    area.left += maxWidth + space;
                }
            }
        } else {
            switch (mLegend.getHorizontalAlignment()) {
                case CENTER:
                    x = area.centerX() - totalWidth / 2f;
                    break;
                case RIGHT:
                    x = area.right - totalWidth;
                    break;
                default:
                    x = area.left;
                    break;
            }
            boolean top = mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP;
            y = top ? area.top : area.bottom - lineHeight;
            for (int i = 0; i < labels.size(); i++) {
                drawLegendEntry(canvas, x, y, lineHeight, formSize, formToText, colors.get(i), labels.get(i));
                x += widths[i] + space;
            }
            if (!inside) {
                if (top) {
                    area.top += lineHeight + dp(4);
                } else {
                    area.bottom -= lineHeight + dp(4);
                }
            }
        }
    }

    private void drawLegendEntry(Canvas canvas, float x, float y, float lineHeight, float formSize, float formToText,
            int color, String label) {
        float centerY = y + lineHeight / 2f;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(color);
        canvas.drawRect(x, centerY - formSize / 2f, x + formSize, centerY + formSize / 2f, mPaint);
        mPaint.setColor(Color.BLACK);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        canvas.drawText(label != null ? label : "", x + formSize + formToText, centerY - (fm.ascent + fm.descent) / 2f, mPaint);
    }
}
