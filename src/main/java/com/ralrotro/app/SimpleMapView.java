/*
 * Draws an offline world map: a plain background with a 6-by-4 grid, and one dot plus a label per
 * location. Longitude and latitude are mapped linearly onto the view's width and height.
 * setLocations replaces the list and triggers a redraw.
 */
package com.ralrotro.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class SimpleMapView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<PersonLocation> locations = new ArrayList<>();

    public SimpleMapView(Context context) {
        super(context);
        setMinimumHeight(dp(260));
    }

    void setLocations(Collection<PersonLocation> value) {
        // Copying the collection keeps later changes by the caller from altering what is drawn.
        locations = new ArrayList<>(value);
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(236, 242, 247));
        canvas.drawRect(0, 0, width, height, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.rgb(174, 188, 202));
        // Five vertical lines split the width into six columns, and three horizontal lines split
        // the height into four rows.
        for (int i = 1; i < 6; i++) {
            float x = width * i / 6f;
            canvas.drawLine(x, 0, x, height, paint);
        }
        for (int i = 1; i < 4; i++) {
            float y = height * i / 4f;
            canvas.drawLine(0, y, width, y, paint);
        }

        paint.setTextSize(dp(12));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(89, 103, 118));
        canvas.drawText("Offline coordinate map", dp(12), dp(22), paint);

        for (PersonLocation person : locations) {
            // Longitude -180..180 maps onto 0..width, and latitude 90..-90 maps onto 0..height.
            // For example, on a 600x400 view, lon 0 and lat 45 land at x 300, y 100.
            float x = (float) (((person.longitude + 180.0) / 360.0) * width);
            float y = (float) (((90.0 - person.latitude) / 180.0) * height);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(person.isSelf ? Color.rgb(39, 110, 241) : Color.rgb(230, 73, 45));
            canvas.drawOval(new RectF(x - dp(7), y - dp(7), x + dp(7), y + dp(7)), paint);
            paint.setColor(Color.rgb(18, 28, 38));
            paint.setTextSize(dp(11));
            // The label's baseline is kept at least 16dp from the top, so points near the north
            // edge still show readable text.
            canvas.drawText(labelFor(person), x + dp(10), Math.max(dp(16), y - dp(10)), paint);
        }
    }

    private String labelFor(PersonLocation person) {
        if (person.isSelf) return "Me";
        String phone = person.phone;
        // A phone number longer than six characters shows only its last six. A shorter one is
        // replaced by coordinates with three decimals, such as "51.507, -0.128". Locale.US keeps
        // the decimal point a dot.
        if (phone.length() > 6) return phone.substring(Math.max(0, phone.length() - 6));
        return String.format(Locale.US, "%.3f, %.3f", person.latitude, person.longitude);
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + .5f);
    }
}
