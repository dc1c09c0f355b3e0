/*
 * Plays a fade-out animation on a SurfaceView. Once the surface exists, a background thread draws
 * each bitmap in frames, centered on screen over a black rectangle, with alpha falling from 255 to
 * 0. The thread and drawFrame share currentFrame, drawX, drawY and alpha, which the thread sets
 * before each draw. surfaceChanged supplies the size used for centering.
 */
package com.alreto.ycsafehelper.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class WelcomeView extends SurfaceView
        implements SurfaceHolder.Callback {

    private Context context;
    private Paint paint;
    private Bitmap[] frames = new Bitmap[4];
    private Bitmap currentFrame = null;
    private int alpha = 0;
    int drawX;
    int drawY;
    /**
     * These defaults are used until surfaceChanged reports the real size.
     */
    private int screenWidth = 480;
    private int screenHeight = 320;

    public WelcomeView(Context context) {
        super(context); // 调用父类的构造方法

        this.context = context;
        // 获得用于控制SurfaceView的SurfaceHolder对象
        // 以后可以通过SurfaceHolder对SurfaceView进行控制
        getHolder().addCallback(this);
        // 设置负责绘制的Paint
        paint = new Paint();
        // 设置抗锯齿
        paint.setAntiAlias(true);
    }

    public void drawFrame(Canvas canvas) {
        // 设置画笔颜色
        paint.setColor(Color.BLACK);
        paint.setAlpha(255);
        // The same paint alpha applies to both the rectangle and the bitmap, so they fade
        // together.
        paint.setAlpha(alpha);
        // 使用画笔进行绘制，先绘制矩形，再绘制图像
        canvas.drawRect(0, 0, screenWidth, screenHeight, paint);
        canvas.drawBitmap(currentFrame, drawX, drawY, paint);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // 当界面被创建时启动动画的线程
        new Thread() {
            public void run() {
                SurfaceHolder sfh = getHolder();
                // 需要使用Canvas对SurfaceView进行绘制
                Canvas canvas = null;
                // 绘制每一帧
                for (Bitmap b : frames) {
                    currentFrame = b;
                    // Centers the frame. For example, a 200-pixel-wide bitmap on a 480-pixel
                    // surface starts at x = 240 - 100 = 140.
                    drawX = screenWidth / 2 - b.getWidth() / 2;
                    drawY = screenHeight / 2 - b.getHeight() / 2;
                    // i runs 255, 253, ..., 1, -1, so each frame gets 129 draws; the last value is
                    // clamped to 0 below, so the frame ends fully transparent.
                    for (int i = 255; i > -2; i -= 2) {
                        canvas = sfh.lockCanvas();
                        // lockCanvas returns null once the surface is gone, and this is the only
                        // way the thread stops early.
                        if (canvas == null) { // 界面已销毁，结束动画线程
                            return;
                        }
                        int alpha = i;
                        // 注意Alpha值的范围只能在0到255之间
                        if (alpha < 0) {
                            alpha = 0;
                        }
                        WelcomeView.this.alpha = alpha;
                        // 使用synchronized关键字对sfh加锁，这样可以同时只有一个线程访问它
                        synchronized (sfh) {
                            drawFrame(canvas);
                        }
                        // 解锁SurfaceView
                        if (canvas != null) {
                            sfh.unlockCanvasAndPost(canvas);
                        }
                    }
                }
            }
        }.start();
    }

    public void surfaceChanged(SurfaceHolder holder, int format,
                               int width, int height) {
        // The new size takes effect when the thread centers its next frame; the frame currently
        // fading keeps its old position.
        this.screenWidth = width;
        this.screenHeight = height;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
