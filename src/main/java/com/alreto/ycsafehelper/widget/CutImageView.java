/*
 * Shows a bitmap scaled to fit and centred in the view, with a square crop frame over it that a
 * finger can drag, or resize from its bottom-right corner, and cuts the matching region out of the
 * original bitmap. One matrix maps bitmap pixels to view coordinates, and layoutImage rebuilds it
 * and the frame whenever the bitmap or the view size changes. onTouchEvent keeps the frame inside
 * imageRect while moving or resizing it, and onDraw shades the image around the frame.
 * getResultBitmap inverts the matrix to map the frame back to bitmap pixels.
 */
package com.alreto.ycsafehelper.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * 头像裁剪View：原图按比例居中显示，上面是一个正方形裁剪框。
 * 拖动框内移动裁剪框，拖动右下角调整大小；getResultBitmap() 返回框内对应的原图区域。
 */
public class CutImageView extends View {

    /**
     * Gesture modes chosen on ACTION_DOWN and kept until the gesture ends.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_MOVE = 1;
    private static final int TOUCH_RESIZE = 2;

    private Bitmap origBitmap;
    private final Matrix matrix = new Matrix(); // 原图坐标 -> View坐标
    private final RectF imageRect = new RectF(); // 原图在View中的显示区域
    private final RectF cropRect = new RectF(); // 裁剪框
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleSize; // 右下角拖动区域大小
    private final float minCropSize; // 裁剪框最小边长

    private int touchMode = TOUCH_NONE;
    private float lastX, lastY;

    public CutImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Both sizes are in dp, so on a density 2 screen the corner grab zone reaches 60 px from
        // the corner and the smallest frame side is 100 px.
        handleSize = 30 * density;
        minCropSize = 50 * density;
        // Translucent black with alpha 0x99 dims the image outside the frame.
        shadePaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f,
                getResources().getDisplayMetrics()));
        handlePaint.setColor(Color.WHITE);
    }

    public void setOrigBitmap(Bitmap bitmap) {
        origBitmap = bitmap;
        layoutImage();
        invalidate();
    }

    public Bitmap getOrigBitmap() {
        return origBitmap;
    }

    /**
     * 按裁剪框截取原图，返回新的Bitmap
     */
    public Bitmap getResultBitmap() {
        if (origBitmap == null)
            return null;
        // Inverting the view mapping turns the frame's view coordinates back into bitmap pixels:
        // with scale 0.5 and offset (0, 100), a frame at (50,150)-(250,350) maps to
        // (100,100)-(500,500).
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        RectF src = new RectF();
        inverse.mapRect(src, cropRect);
        // Rounding can push an edge below zero or past the bitmap, so x and y are floored at 0 and
        // width and height are cut to what remains of the bitmap past x and y, with a floor of 1
        // pixel.
        int x = Math.max(0, Math.round(src.left));
        int y = Math.max(0, Math.round(src.top));
        int width = Math.max(1, Math.min(Math.round(src.width()), origBitmap.getWidth() - x));
        int height = Math.max(1, Math.min(Math.round(src.height()), origBitmap.getHeight() - y));
        return Bitmap.createBitmap(origBitmap, x, y, width, height);
    }

    /**
     * 原图按比例缩放居中显示，裁剪框为显示区域短边的 4/5，居中
     */
    private void layoutImage() {
        // Returns early until both a bitmap and a measured size exist; onSizeChanged calls it
        // again after layout, so a bitmap set before layout is still placed.
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (origBitmap == null || viewWidth == 0 || viewHeight == 0)
            return;
        // The smaller ratio fits the whole bitmap: a 1000x500 bitmap in a 500x800 view gets scale
        // 0.5, shows as 500x250 and is shifted down by (800 - 250) / 2 = 275.
        float scale = Math.min((float) viewWidth / origBitmap.getWidth(),
                (float) viewHeight / origBitmap.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((viewWidth - origBitmap.getWidth() * scale) / 2,
                (viewHeight - origBitmap.getHeight() * scale) / 2);
        imageRect.set(0, 0, origBitmap.getWidth(), origBitmap.getHeight());
        matrix.mapRect(imageRect);

        // In that example the shorter shown edge is 250, so the side is 200 and the frame spans x
        // 150 to 350 and y 300 to 500.
        float side = Math.min(imageRect.width(), imageRect.height()) * 4 / 5;
        cropRect.set(imageRect.centerX() - side / 2, imageRect.centerY() - side / 2,
                imageRect.centerX() + side / 2, imageRect.centerY() + side / 2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (origBitmap == null)
            return;
        canvas.drawBitmap(origBitmap, matrix, bitmapPaint);
        // 裁剪框外的图片区域加半透明遮罩
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, shadePaint);
        canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, shadePaint);
        // The top and bottom bands span the full image width, while the side bands cover only the
        // frame's height, so the four never overlap and the shade stays even.
        canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, shadePaint);
        canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, shadePaint);
        canvas.drawRect(cropRect, framePaint);
        // The drawn handle is a third of the grab distance, so the touchable area around the
        // corner is larger than the white square.
        float handle = handleSize / 3;
        canvas.drawRect(cropRect.right - handle, cropRect.bottom - handle, cropRect.right,
                cropRect.bottom, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (origBitmap == null)
            return false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The corner test runs first because the grab zone overlaps the frame's interior;
                // otherwise a press near the corner would start a move. A press outside both
                // leaves mode NONE, and the later moves change nothing.
                if (Math.abs(x - cropRect.right) < handleSize && Math.abs(y - cropRect.bottom) < handleSize) {
                    touchMode = TOUCH_RESIZE;
                } else if (cropRect.contains(x, y)) {
                    touchMode = TOUCH_MOVE;
                } else {
                    touchMode = TOUCH_NONE;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Deltas are taken from the previous event's point, which is stored at the end of
                // every call, including ACTION_DOWN.
                float dx = x - lastX;
                float dy = y - lastY;
                if (touchMode == TOUCH_MOVE) {
                    moveCrop(dx, dy);
                } else if (touchMode == TOUCH_RESIZE) {
                    // The frame stays square, so the horizontal and vertical drag are averaged
                    // into one change of side: 20 right and 10 down grows it by 15.
                    resizeCrop((dx + dy) / 2);
                }
                invalidate();
                break;
            // Any other action, such as up or cancel, ends the gesture.
            default:
                touchMode = TOUCH_NONE;
                break;
        }
        lastX = x;
        lastY = y;
        // Returning true for every event, including a press outside the frame, keeps the rest of
        // the gesture coming to this view.
        return true;
    }

    /**
     * 移动裁剪框，保持在图片显示区域内
     */
    private void moveCrop(float dx, float dy) {
        // Each delta is clamped between the gap to the image's near edge and the gap to its far
        // edge, so the frame slides up to the border and stops there: with 10 px free left of the
        // frame, dx = -30 becomes -10.
        dx = Math.max(imageRect.left - cropRect.left, Math.min(dx, imageRect.right - cropRect.right));
        dy = Math.max(imageRect.top - cropRect.top, Math.min(dy, imageRect.bottom - cropRect.bottom));
        cropRect.offset(dx, dy);
    }

    /**
     * 以左上角为基准改变裁剪框边长，不小于最小边长，不超出图片显示区域
     */
    private void resizeCrop(float delta) {
        // maxSide is the room from the fixed top-left corner to the image's right and bottom
        // edges. The lower bound is minCropSize unless even that does not fit, and then the side
        // becomes maxSide. With a 100 px minimum, a 120 px frame and delta -40 gives 100.
        float maxSide = Math.min(imageRect.right - cropRect.left, imageRect.bottom - cropRect.top);
        float side = Math.max(Math.min(minCropSize, maxSide), Math.min(cropRect.width() + delta, maxSide));
        cropRect.right = cropRect.left + side;
        cropRect.bottom = cropRect.top + side;
    }
}
