/*
 * Builds one shared Material 3 ColorScheme at class load, filling its slots from two colours named
 * black and white and leaving the rest Unspecified.
 */
package com.calralin.mmd;

import androidx.compose.material3.ColorScheme;
import androidx.compose.ui.graphics.Brush;
import androidx.compose.ui.graphics.Color;

public abstract class ColorMMDKt {
    public static final ColorScheme eInkColorScheme;

    static {
        long black = Brush.Color(4278190080L);
        long white = Brush.Color(4294967295L);
        long unspecified = Color.Unspecified;
        // Slots are positional, so changing one means counting its place in the constructor.
        eInkColorScheme = new ColorScheme(black, white, black, white, white, white, black, black, white, white, black, black, white, white, black, white, black, white, black, white, white, black, black, white, white, black, black, black, black, unspecified, unspecified, unspecified, unspecified, unspecified, white, unspecified);
    }
}
