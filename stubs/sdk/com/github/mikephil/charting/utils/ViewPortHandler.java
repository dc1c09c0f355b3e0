// Stand-in for MPAndroidChart v3.0.3 (small working chart): the view-port type handed to value formatters; holds nothing.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
