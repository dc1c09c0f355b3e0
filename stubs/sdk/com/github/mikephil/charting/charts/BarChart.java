// Stand-in for MPAndroidChart v3.0.3 (small working chart): a bar chart view. onDraw draws one bar per entry with
// its value on top, the x labels (axis formatter) and the y labels and grid; a tap on a bar's column highlights it
// and calls OnChartValueSelectedListener.onValueSelected with that entry, a tap elsewhere (or on the highlighted
// bar again) clears the highlight and calls onNothingSelected, as the library does. No drag or zoom.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class BarChart extends Chart<BarData> {
    /**
     * Y labels fall on six evenly spaced values, so yMin 0 and yMax 55 give 0, 11, 22, 33, 44 and
     * 55; MPAndroidChart rounds its labels to even interval steps.
     */
    private static final int LABEL_COUNT = 6;

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final DecimalFormat mDefaultFormat = new DecimalFormat("###,###,##0.#");
    /**
     * These three flags are only stored and nothing here reads them, so touches never drag or
     * zoom; MPAndroidChart uses them to allow dragging, scaling and pinch zoom.
     */
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom = false;

    /** The bars as last drawn, with their data set index and entry, for hit-testing taps. */
    private final List<RectF> mBarColumns = new ArrayList<RectF>();
    private final List<int[]> mBarIndices = new ArrayList<int[]>();
    private float mDownX;
    private float mDownY;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    @Override
    protected void collectLegend(List<Integer> colors, List<String> labels) {
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            IBarDataSet set = mData.getDataSetByIndex(i);
            // Each set gets one legend square in its first colour; MPAndroidChart gives a set with
            // several colours one square per colour, with the label on the last.
            colors.add(set.getColor(0));
            labels.add(set.getLabel());
        }
    }

    private String axisLabel(AxisBase axis, float value) {
        if (axis.getValueFormatter() != null) {
            return axis.getValueFormatter().getFormattedValue(value, axis);
        }
        return mDefaultFormat.format(value);
    }

    @Override
    protected void drawChart(Canvas canvas, RectF area) {
        mBarColumns.clear();
        mBarIndices.clear();

        float halfWidth = mData.getBarWidth() / 2f;
        float xMin = Float.MAX_VALUE;
        float xMax = -Float.MAX_VALUE;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            IBarDataSet set = mData.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                xMin = Math.min(xMin, set.getEntryForIndex(j).getX() - halfWidth);
                xMax = Math.max(xMax, set.getEntryForIndex(j).getX() + halfWidth);
            }
        }
        float yMin = mAxisLeft.isAxisMinCustom() ? mAxisLeft.getAxisMinimum() : Math.min(0f, mData.getYMin());
        float yMax = Math.max(mData.getYMax(), yMin) * 1.1f;
        if (yMax <= yMin) {
            yMax = yMin + 1f;
        }

        // room for the axis labels and the value text above the bars
        mPaint.setTextSize(dp(10));
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        float labelHeight = fm.descent - fm.ascent;
        String widestY = axisLabel(mAxisLeft, yMax);
        RectF content = new RectF(area);
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawLabelsEnabled()) {
            content.left += mPaint.measureText(widestY) + dp(6);
        }
        if (mAxisRight.isEnabled() && mAxisRight.isDrawLabelsEnabled()) {
            content.right -= mPaint.measureText(axisLabel(mAxisRight, yMax)) + dp(6);
        }
        boolean xLabels = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled();
        boolean xAtTop = mXAxis.getPosition() == XAxis.XAxisPosition.TOP;
        if (xLabels) {
            if (xAtTop) {
                content.top += labelHeight + dp(4);
            } else {
                content.bottom -= labelHeight + dp(4);
            }
        }
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }
        float xScale = content.width() / (xMax - xMin);
        float yScale = content.height() / (yMax - yMin);

        // y grid lines and labels
        mPaint.setTextSize(dp(10));
        for (int i = 0; i < LABEL_COUNT; i++) {
            float value = yMin + (yMax - yMin) * i / (LABEL_COUNT - 1);
            float py = content.bottom - (value - yMin) * yScale;
            if (mAxisLeft.isEnabled() && mAxisLeft.isDrawGridLinesEnabled()) {
                mPaint.setColor(Color.LTGRAY);
                canvas.drawLine(content.left, py, content.right, py, mPaint);
            }
            mPaint.setColor(Color.DKGRAY);
            if (mAxisLeft.isEnabled() && mAxisLeft.isDrawLabelsEnabled()) {
                mPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(axisLabel(mAxisLeft, value), content.left - dp(3), py + labelHeight / 3f, mPaint);
            }
            if (mAxisRight.isEnabled() && mAxisRight.isDrawLabelsEnabled()) {
                mPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(axisLabel(mAxisRight, value), content.right + dp(3), py + labelHeight / 3f, mPaint);
            }
        }
        // The x axis draws no vertical grid lines here, whatever its grid setting, unlike
        // MPAndroidChart, which draws them by default.
        mPaint.setColor(Color.DKGRAY);
        canvas.drawLine(content.left, content.bottom, content.right, content.bottom, mPaint);

        // bars, their values and the x labels
        float baseValue = Math.max(yMin, 0f);
        float baseY = content.bottom - (baseValue - yMin) * yScale;
        IValueFormatter valueFormatter = mData.getValueFormatter();
        float lastLabelRight = -Float.MAX_VALUE;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            IBarDataSet set = mData.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry e = set.getEntryForIndex(j);
                float left = content.left + (e.getX() - halfWidth - xMin) * xScale;
                float right = content.left + (e.getX() + halfWidth - xMin) * xScale;
                float top = content.bottom - (e.getY() - yMin) * yScale;
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getColor(j));
                canvas.drawRect(left, Math.min(top, baseY), right, Math.max(top, baseY), mPaint);
                if (isHighlighted(e.getX(), i)) {
                    mPaint.setColor(Color.argb(120, 0, 0, 0));
                    canvas.drawRect(left, Math.min(top, baseY), right, Math.max(top, baseY), mPaint);
                }
                mBarColumns.add(new RectF(left, content.top, right, content.bottom));
                mBarIndices.add(new int[]{i, j});

                // Every bar gets its value text, whatever the draw-values setting, and a negative
                // bar's value sits above the baseline; MPAndroidChart puts it below such a bar.
                mPaint.setTextAlign(Paint.Align.CENTER);
                mPaint.setTextSize(dp(mData.getValueTextSize()));
                mPaint.setColor(mData.getValueTextColor());
                String value = valueFormatter != null
                        ? valueFormatter.getFormattedValue(e.getY(), e, i, mViewPortHandler)
                        : mDefaultFormat.format(e.getY());
                canvas.drawText(value, (left + right) / 2f, Math.min(top, baseY) - dp(3), mPaint);

                // Only the first set's entries get x labels, one per entry, dropping any that
                // would overlap the last one drawn; MPAndroidChart places x labels at axis
                // intervals instead.
                if (xLabels && i == 0) {
                    mPaint.setTextSize(dp(10));
                    mPaint.setColor(Color.DKGRAY);
                    String label = axisLabel(mXAxis, e.getX());
                    float labelWidth = mPaint.measureText(label);
                    float cx = (left + right) / 2f;
                    if (cx - labelWidth / 2f > lastLabelRight) {
                        float ly = xAtTop ? content.top - dp(4) - fm.descent : content.bottom + dp(4) - fm.ascent;
                        canvas.drawText(label, cx, ly, mPaint);
                        lastLabelRight = cx + labelWidth / 2f;
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null || !mHighLightPerTapEnabled) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - mDownX) <= slop && Math.abs(event.getY() - mDownY) <= slop) {
                    performClick();
                    onTap(event.getX(), event.getY());
                }
                return true;
            default:
                return true;
        }
    }

    private void onTap(float x, float y) {
        Highlight hit = null;
        BarEntry entry = null;
        for (int k = 0; k < mBarColumns.size(); k++) {
            if (mBarColumns.get(k).contains(x, y)) {
                int[] idx = mBarIndices.get(k);
                entry = mData.getDataSetByIndex(idx[0]).getEntryForIndex(idx[1]);
                hit = new Highlight(entry.getX(), entry.getY(), idx[0]);
                break;
            }
        }
        if (hit == null || isHighlighted(hit.getX(), hit.getDataSetIndex())) {
            highlightValues(null);
            if (mSelectionListener != null) {
                mSelectionListener.onNothingSelected();
            }
        } else {
            highlightValues(new Highlight[]{hit});
            if (mSelectionListener != null) {
                mSelectionListener.onValueSelected(entry, hit);
            }
        }
    }
}
