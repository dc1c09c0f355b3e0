/*
 * Draws the image into an offscreen layer, erases everything outside the largest centered circle,
 * then strokes an optional border ring on top. Border width and color are read once from XML
 * attributes; the Paints and Path are created once and reused on every draw.
 */
package com.alreto.ycsafehelper.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alreto.ycsafehelper.AttrIds;

/**
 * 带边框的圆形头像。
 * 图片按 centerCrop 铺满后裁成圆形，外圈画 border_width 宽、border_color 颜色的边框
 * （XML 属性见 AttrIds.Styleable.BorderCircleImageView）。
 */
public class BorderCircleImageView extends ImageView {

    private int borderWidth;
    private int borderColor;
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path outsidePath = new Path();

    public BorderCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.Styleable.BorderCircleImageView);
        borderWidth = a.getDimensionPixelSize(AttrIds.Styleable.BorderCircleImageView_border_width, 0);
        borderColor = a.getColor(AttrIds.Styleable.BorderCircleImageView_border_color, Color.WHITE);
        a.recycle();

        setScaleType(ScaleType.CENTER_CROP);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        borderPaint.setStyle(Paint.Style.STROKE);
        // With inverse fill, drawing a circle path paints everything outside it, which clearPaint
        // then erases.
        outsidePath.setFillType(Path.FillType.INVERSE_WINDING);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (getDrawable() == null || width == 0 || height == 0)
            return;
        float cx = width / 2f;
        float cy = height / 2f;
        // The circle fits the shorter side; the longer side's excess is cut away.
        float radius = Math.min(width, height) / 2f;

        // 先在离屏层画出图片，再清除圆外部分
        int saved = canvas.saveLayer(0, 0, width, height, null, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        outsidePath.reset();
        outsidePath.addCircle(cx, cy, radius, Path.Direction.CW);
        // Because this happens inside the layer, CLEAR erases only the image pixels; on the view's
        // canvas it would punch through to whatever lies behind.
        canvas.drawPath(outsidePath, clearPaint);
        canvas.restoreToCount(saved);

        // Drawn after the layer is restored so the ring is not erased. A stroke is centered on its
        // path, so the radius shrinks by half the width: a 100x80 view with a 4 px border has
        // radius 40, drawn at 38, covering 36 to 40.
        if (borderWidth > 0) {
            borderPaint.setColor(borderColor);
            borderPaint.setStrokeWidth(borderWidth);
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
        }
    }
}
