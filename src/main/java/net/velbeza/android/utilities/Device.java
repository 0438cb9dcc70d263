package net.velbeza.android.utilities;

import android.util.DisplayMetrics;

/**
 * Screen metrics, filled from Application.CONTEXT when Application.onCreate builds the instance;
 * until then they are 0, so toPixels gives 0.
 */
public class Device
{
    public static float SCREEN_DENSITY;
    // in pixels
    public static int SCREEN_WIDTH;

    public Device()
    {
        DisplayMetrics metrics = Application.CONTEXT.getResources().getDisplayMetrics();
        SCREEN_DENSITY = metrics.density;
        SCREEN_WIDTH = metrics.widthPixels;
    }

    // converts density independent pixels to screen pixels, e.g. 17dp at density 1.5 gives 26
    public static int toPixels(int dp)
    {
        return Math.round(dp * SCREEN_DENSITY);
    }
}
