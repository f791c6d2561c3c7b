package com.ralrotro.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * Conversation with one mate (extras "phone" and "name"): messages with time, direction, route and
 * status, marked read with a read receipt each, plus Message, Request location and the mate's
 * recent positions.
 */
public class ChatActivity extends Activity {
    private static final int RECENT_POSITIONS = 10;
    private String phone;
    private String name;
    private LinearLayout conversation;
    private LinearLayout positions;

    private final BroadcastReceiver changes = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        phone = getIntent().getStringExtra("phone");
        name = getIntent().getStringExtra("name");
        if (phone == null) phone = "";
        if (name == null || name.trim().isEmpty()) name = TrackerStore.displayNameFor(this, phone, false);
        buildUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(changes, new IntentFilter("com.ralrotro.app.LOCATIONS_CHANGED"));
        refresh();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(changes);
        super.onPause();
    }

    private void buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(UiColors.BG);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(18), dp(16), dp(24));
        scroll.addView(root);

        root.addView(text(name, 28, true));
        TextView subtitle = text(phone, 14, false);
        subtitle.setTextColor(UiColors.MUTED);
        root.addView(subtitle);

        conversation = new LinearLayout(this);
        conversation.setOrientation(LinearLayout.VERTICAL);
        conversation.setPadding(0, dp(12), 0, dp(4));
        root.addView(conversation);

        Button message = button("Message");
        message.setOnClickListener(v -> startActivity(new Intent(this, MessageActivity.class)
                .putExtra(MessageActivity.EXTRA_PHONE, phone)
                .putExtra(MessageActivity.EXTRA_NAME, name)));
        root.addView(message, buttonParams());

        Button request = button("Request location");
        request.setOnClickListener(v -> MessageSender.sendLocationRequestAsync(this, phone, this::refresh));
        root.addView(request, buttonParams());

        TextView positionsTitle = text("Recent positions", 20, true);
        positionsTitle.setPadding(0, dp(18), 0, dp(4));
        root.addView(positionsTitle);
        positions = new LinearLayout(this);
        positions.setOrientation(LinearLayout.VERTICAL);
        root.addView(positions);

        setContentView(scroll);
    }

    private void refresh() {
        for (MapMateMessage read : TrackerStore.markMessagesReadForPhone(this, phone)) {
            ReceiptSender.sendAsync(this, phone, read.id, "read");
        }
        conversation.removeAllViews();
        List<MapMateMessage> messages = TrackerStore.getMessagesForPhone(this, phone);
        if (messages.isEmpty()) conversation.addView(muted("No messages yet."));
        for (MapMateMessage message : messages) {
            LinearLayout bubble = new LinearLayout(this);
            bubble.setOrientation(LinearLayout.VERTICAL);
            bubble.setPadding(dp(12), dp(8), dp(12), dp(8));
            bubble.setBackground(round(message.outgoing ? UiColors.ACTION : UiColors.SURFACE, dp(14), UiColors.BORDER));
            bubble.addView(muted(time(message.timeMillis) + " - " + (message.outgoing ? "You" : message.from)
                    + (message.group ? " to everyone" : "") + " - " + message.delivery
                    + (message.outgoing ? " - " + message.status : "")));
            bubble.addView(text(message.text, 16, false));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(message.outgoing ? dp(40) : 0, dp(6), message.outgoing ? 0 : dp(40), 0);
            conversation.addView(bubble, params);
        }

        positions.removeAllViews();
        List<PersonLocation> history = TrackerStore.getLocationHistory(this, phone);
        if (history.isEmpty()) positions.addView(muted("No positions yet."));
        for (int i = 0; i < history.size() && i < RECENT_POSITIONS; i++) {
            PersonLocation location = history.get(i);
            positions.addView(muted(time(location.timeMillis) + "  "
                    + String.format(Locale.US, "%.5f, %.5f", location.latitude, location.longitude)
                    + (location.delivery.isEmpty() ? "" : " by " + location.delivery)
                    + (location.batteryPercent >= 0 ? " - battery " + location.batteryPercent + "%" : "")));
        }
    }

    private String time(long millis) {
        return DateFormat.format("MMM d HH:mm", millis).toString();
    }

    private TextView muted(String value) {
        TextView view = text(value, 13, false);
        view.setTextColor(UiColors.MUTED);
        return view;
    }

    private Button button(String label) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(Color.WHITE);
        button.setBackground(round(UiColors.ACTION, dp(24), UiColors.BORDER));
        return button;
    }

    private LinearLayout.LayoutParams buttonParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(50));
        params.setMargins(0, dp(10), 0, 0);
        return params;
    }

    private TextView text(String value, int sp, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(Color.WHITE);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    private GradientDrawable round(int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        drawable.setStroke(1, stroke);
        return drawable;
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + .5f);
    }
}
