/*
 * Derives the widget's secondary text colour from its main one.
 */
package com.alvatix.timeuntil;

import android.graphics.Color;

/**
 * Colours of the image widget's texts.
 */
public class Editimage {

    /** The second line's colour: the same colour at 70% of its opacity. */
    public static int getSecondaryTextColor(int color) {
        // Integer maths: a fully opaque alpha of 255 gives 255 * 7 / 10 = 178.
        return Color.argb(Color.alpha(color) * 7 / 10, Color.red(color), Color.green(color), Color.blue(color));
    }
}
