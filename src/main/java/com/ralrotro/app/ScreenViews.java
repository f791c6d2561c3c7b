/*
 * Static factories for the screens built in code without layout files. They give white text in sp
 * sizes, a muted smaller variant, bold rounded full-width buttons with their layout params,
 * rounded backgrounds with a one-pixel border, and dp-to-pixel conversion. Sizes are turned into
 * pixels through dp before they reach Android, except text sizes, which setTextSize takes as sp.
 */
package com.ralrotro.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The text, button, round and dp helpers of the screens built in code, for the main, chat and settings screens. */
final class ScreenViews {
    private ScreenViews() {
    }

    static TextView text(Context context, String value, int sp, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(Color.WHITE);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    static TextView muted(Context context, String value) {
        TextView view = text(context, value, 13, false);
        view.setTextColor(UiColors.MUTED);
        return view;
    }

    static Button button(Context context, String label) {
        Button button = new Button(context);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(Color.WHITE);
        button.setBackground(round(UiColors.ACTION, dp(context, 24), UiColors.BORDER));
        return button;
    }

    /**
     * Buttons fill the width at 50dp high, with 10dp above each one to space a stack of buttons.
     */
    static LinearLayout.LayoutParams buttonParams(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 50));
        params.setMargins(0, dp(context, 10), 0, 0);
        return params;
    }

    /**
     * radius is in pixels, so callers pass dp results; stroke is the border colour and the border
     * width is a fixed 1 pixel.
     */
    static GradientDrawable round(int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        drawable.setStroke(1, stroke);
        return drawable;
    }

    /**
     * Multiplies by the display density and adds .5 before the int cast to round to the nearest
     * pixel: 3dp at density 1.5 is 4.5, plus .5 is 5.0, so 5 pixels.
     */
    static int dp(Context context, int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + .5f);
    }
}
