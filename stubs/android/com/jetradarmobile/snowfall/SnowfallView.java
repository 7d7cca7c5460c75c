package com.jetradarmobile.snowfall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the snowfall library's SnowfallView (not served by the registry): a plain view that
 * draws no snow, with only the members the dashboard calls.
 */
public class SnowfallView extends View {
    public SnowfallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty here, so the view keeps drawing nothing; the library's view starts its snowflakes
     * falling again.
     */
    public void restartFalling() {
    }

    public void stopFalling() {
    }
}
