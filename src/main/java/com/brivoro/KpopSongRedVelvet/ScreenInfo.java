package com.brivoro.KpopSongRedVelvet;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen measurements for layouts that adapt their columns.
 */
public final class ScreenInfo
{
    private ScreenInfo()
    {
    }

    /**
     * A screen is wide while it is wider than it is high.
     */
    public static boolean isWideScreen(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A square screen is not wide.
        return metrics.widthPixels > metrics.heightPixels;
    }

    /**
     * The width in pixels the screen has in portrait, its shorter side.
     */
    public static int getScreenWidth(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a 1080 × 1920 screen gives 1080 in either orientation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
