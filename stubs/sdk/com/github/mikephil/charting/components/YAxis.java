// Stand-in for MPAndroidChart v3.0.3 (small working chart): a y axis (left or right of the bar chart).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
