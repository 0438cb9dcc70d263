package com.selronia.libcore.android;

/**
 * android.graphics.Color plus the brand colours used before (or without) white-label content.
 */
public class Color extends android.graphics.Color {

    // Brand cyan, dark enough for text on white and white text on it.
    public static final int TINT = 0xFF1E9EC4;
    public static final int LIGHT_TINT = 0xFFB3E8F4;
    public static final int TEXT = 0xFF666666;
    public static final int POSITIVE = 0xFF3AA655;
    public static final int NEGATIVE = 0xFFD9473F;
}
