/*
 * Builds a tab in code from an optional icon followed by a label, centred, with 10dp top and
 * bottom padding. setChecked sets the view's selected state, which a state-list background or
 * drawable can react to, and switches the label between blue and grey. The constructor calls it
 * with false, so a new tab starts unchecked.
 */
package com.alreto.ycsafehelper.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 语音/视频页面的Tab：左侧小图标，右侧文字；选中时文字变为蓝色。
 */
public class RecordTabView extends LinearLayout {

    private static final int COLOR_CHECKED = 0xff3bafda;
    private static final int COLOR_NORMAL = 0xff666666;

    private ImageView imageView;
    private TextView textView;

    public RecordTabView(Context context) {
        // Delegates with null attributes so a tab can be created straight from code.
        this(context, null);
    }

    public RecordTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                getResources().getDisplayMetrics());
        setPadding(0, padding, 0, padding);

        imageView = new ImageView(context);
        LayoutParams imageParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The gap between icon and text is half the padding, 5dp.
        imageParams.rightMargin = padding / 2;
        addView(imageView, imageParams);

        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setChecked(false);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setImage(int resId) {
        imageView.setImageResource(resId);
    }

    public void setImageVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the text centres alone without keeping the icon's space.
        imageView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setChecked(boolean checked) {
        setSelected(checked);
        textView.setTextColor(checked ? COLOR_CHECKED : COLOR_NORMAL);
    }
}
