/*
 * Shows one conversation screen, reading the phone and name extras once in onCreate and building a
 * fixed layout around two containers that refresh rebuilds from TrackerStore. refresh runs on
 * every resume, on each LOCATIONS_CHANGED broadcast while the screen is in the foreground, and as
 * the callback after a location request. Each pass first marks the mate's messages read and sends
 * a read receipt for every message that call returns, then redraws messages and positions.
 */
package com.ralrotro.app;

import static com.ralrotro.app.ScreenViews.button;
import static com.ralrotro.app.ScreenViews.buttonParams;
import static com.ralrotro.app.ScreenViews.dp;
import static com.ralrotro.app.ScreenViews.muted;
import static com.ralrotro.app.ScreenViews.round;
import static com.ralrotro.app.ScreenViews.text;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
    /**
     * Caps how many history entries are listed; they are taken from the start of the list in the
     * order TrackerStore returns it.
     */
    private static final int RECENT_POSITIONS = 10;
    private String phone;
    private String name;
    private LinearLayout conversation;
    private LinearLayout positions;

    /**
     * Registered only between onResume and onPause, so changes made while the screen is hidden are
     * picked up by the refresh in onResume instead.
     */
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
        // A missing phone becomes "" so the store lookups, receipts and buttons below get an empty
        // key rather than null.
        if (phone == null) phone = "";
        // A blank or missing name falls back to the stored display name for the phone.
        if (name == null || name.trim().isEmpty()) name = TrackerStore.displayNameFor(this, phone, false);
        buildUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Must stay paired with unregisterReceiver in onPause, since unregistering a receiver that
        // is not registered throws.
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
        root.setPadding(dp(this, 16), dp(this, 18), dp(this, 16), dp(this, 24));
        scroll.addView(root);

        root.addView(text(this, name, 28, true));
        TextView subtitle = text(this, phone, 14, false);
        subtitle.setTextColor(UiColors.MUTED);
        root.addView(subtitle);

        conversation = new LinearLayout(this);
        conversation.setOrientation(LinearLayout.VERTICAL);
        conversation.setPadding(0, dp(this, 12), 0, dp(this, 4));
        root.addView(conversation);

        Button message = button(this, "Message");
        // Passes the name resolved in onCreate, so the message screen shows the same title even
        // when the extra was blank.
        message.setOnClickListener(v -> startActivity(new Intent(this, MessageActivity.class)
                .putExtra(MessageActivity.EXTRA_PHONE, phone)
                .putExtra(MessageActivity.EXTRA_NAME, name)));
        root.addView(message, buttonParams(this));

        Button request = button(this, "Request location");
        // refresh as the completion callback redraws the conversation so the new request and its
        // status appear.
        request.setOnClickListener(v -> MessageSender.sendLocationRequestAsync(this, phone, this::refresh));
        root.addView(request, buttonParams(this));

        TextView positionsTitle = text(this, "Recent positions", 20, true);
        positionsTitle.setPadding(0, dp(this, 18), 0, dp(this, 4));
        root.addView(positionsTitle);
        positions = new LinearLayout(this);
        positions.setOrientation(LinearLayout.VERTICAL);
        root.addView(positions);

        setContentView(scroll);
    }

    private void refresh() {
        // Marking read inside refresh means messages that arrive while the chat is open are marked
        // and receipted on the next broadcast.
        for (MapMateMessage read : TrackerStore.markMessagesReadForPhone(this, phone)) {
            ReceiptSender.sendAsync(this, phone, read.id, "read");
        }
        // Both lists are cleared and rebuilt from scratch on every pass, so no view state survives
        // between refreshes.
        conversation.removeAllViews();
        List<MapMateMessage> messages = TrackerStore.getMessagesForPhone(this, phone);
        if (messages.isEmpty()) conversation.addView(muted(this, "No messages yet."));
        for (MapMateMessage message : messages) {
            LinearLayout bubble = new LinearLayout(this);
            bubble.setOrientation(LinearLayout.VERTICAL);
            bubble.setPadding(dp(this, 12), dp(this, 8), dp(this, 12), dp(this, 8));
            // Outgoing bubbles use the action colour and a 40 dp left margin, incoming ones the
            // surface colour and a 40 dp right margin, so direction shows by side and colour.
            bubble.setBackground(round(message.outgoing ? UiColors.ACTION : UiColors.SURFACE, dp(this, 14), UiColors.BORDER));
            // The header is time, sender, an optional group marker, route and, only for outgoing
            // messages, status; for example "<time> - You - <route> - <status>".
            bubble.addView(muted(this, time(message.timeMillis) + " - " + (message.outgoing ? "You" : message.from)
                    + (message.group ? " to everyone" : "") + " - " + message.delivery
                    + (message.outgoing ? " - " + message.status : "")));
            bubble.addView(text(this, message.text, 16, false));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(message.outgoing ? dp(this, 40) : 0, dp(this, 6), message.outgoing ? 0 : dp(this, 40), 0);
            conversation.addView(bubble, params);
        }

        positions.removeAllViews();
        List<PersonLocation> history = TrackerStore.getLocationHistory(this, phone);
        if (history.isEmpty()) positions.addView(muted(this, "No positions yet."));
        // Stops at whichever limit comes first, so a history of 3 entries shows 3 and one of 25
        // shows the first 10.
        for (int i = 0; i < history.size() && i < RECENT_POSITIONS; i++) {
            PersonLocation location = history.get(i);
            // Locale.US keeps a decimal point in every locale, e.g. 52.12345, 4.98765; the route
            // part is left out when empty and the battery part when the percentage is negative.
            positions.addView(muted(this, time(location.timeMillis) + "  "
                    + String.format(Locale.US, "%.5f, %.5f", location.latitude, location.longitude)
                    + (location.delivery.isEmpty() ? "" : " by " + location.delivery)
                    + (location.batteryPercent >= 0 ? " - battery " + location.batteryPercent + "%" : "")));
        }
    }

    private String time(long millis) {
        // HH gives a 24-hour clock, e.g. "Mar 5 14:03".
        return DateFormat.format("MMM d HH:mm", millis).toString();
    }
}
