/*
 * A SurfaceView subclass with only the single-argument constructor, so it can be created from code
 * but not from XML.
 */
package com.alreto.ycsafehelper.vedio;

import android.content.Context;
import android.view.SurfaceView;

/**
 * 视频预览窗口（海康设备预览用的SurfaceView）
 */
public class PlaySurfaceView extends SurfaceView {

    public PlaySurfaceView(Context context) {
        super(context);
    }
}
