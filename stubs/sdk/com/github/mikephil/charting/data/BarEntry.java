// Stand-in for MPAndroidChart v3.0.3 (small working chart): one bar (x position, height y).
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float x, float y) {
        super(x, y);
    }
}
