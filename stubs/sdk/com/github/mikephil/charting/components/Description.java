// Stand-in for MPAndroidChart v3.0.3 (small working chart): the chart description; the stand-in draws no description text.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
