// Stand-in for MPAndroidChart v3.0.3 (small working chart): easing options; the stand-in draws without animating.
package com.github.mikephil.charting.animation;

public class Easing {
    public enum EasingOption {
        /**
         * This is the only option here; MPAndroidChart's enum offers many more easing curves.
         */
        EaseInOutQuad
    }
}
