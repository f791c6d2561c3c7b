/*
 * Defines opaque RGB color ints as shared constants: a dark background and surface scale, white
 * and light-gray text tones, and red and green accents. The private constructor prevents
 * instances.
 */
package com.ralrotro.app;

import android.graphics.Color;

final class UiColors {
    static final int BG = Color.rgb(29, 33, 39);
    static final int SURFACE = Color.rgb(42, 48, 56);
    static final int SURFACE_2 = Color.rgb(53, 60, 70);
    static final int BORDER = Color.rgb(77, 87, 99);
    static final int TEXT = Color.WHITE;
    static final int MUTED = Color.rgb(196, 205, 214);
    static final int SUBTLE = Color.rgb(226, 232, 238);
    static final int BLUE = Color.rgb(196, 205, 214);
    static final int ACTION = Color.rgb(82, 94, 108);
    static final int RED = Color.rgb(235, 91, 73);
    static final int GREEN = Color.rgb(86, 191, 126);

    private UiColors() {
    }
}
