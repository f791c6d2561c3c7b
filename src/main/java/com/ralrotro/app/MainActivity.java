/*
 * Builds the main screen in code once in onCreate and fills it from TrackerStore in refresh.
 * refresh runs on each resume and whenever a LOCATIONS_CHANGED broadcast arrives while the
 * activity is resumed. It redraws the map, the sharing button label, the unread count, the inReach
 * summary and one row per accepted mate, matching each mate to a stored location by phone digits.
 * Button taps start LocationShareService, MessageActivity, SettingsActivity or ChatActivity.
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
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.Map;

/**
 * Main screen: status line, map of mates, sharing controls, the accepted mates with their last
 * position and routes, and the ways to chat, message everyone and open Settings.
 */
public class MainActivity extends Activity {
    private TextView statusText;
    private TextView unreadText;
    private TextView inReachText;
    private SimpleMapView mapView;
    private Button sharingButton;
    private LinearLayout matesList;

    /**
     * Shows a non-blank status_message extra in the status line, then redraws everything; a
     * missing or blank extra keeps the current status text.
     */
    private final BroadcastReceiver changes = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("status_message");
            if (status != null && !status.trim().isEmpty()) statusText.setText(status);
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildUi();
        // The Bluetooth listener is started on every creation of the activity, and the inReach
        // connection service only when localRouteOn reports the local route on.
        BluetoothTransport.startListener(this);
        if (InReachConnectionService.localRouteOn(this)) InReachConnectionService.start(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so broadcasts update the views only while
        // the screen is in front; the refresh after it catches changes made while paused.
        registerReceiver(changes, new IntentFilter("com.ralrotro.app.LOCATIONS_CHANGED"));
        refresh();
    }

    @Override
    protected void onPause() {
        // Must pair with the registration in onResume, because unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(changes);
        super.onPause();
    }

    /**
     * Creates every view once and keeps references in fields so refresh can update them without
     * rebuilding; the sharing button starts with an empty label that refresh fills in.
     */
    private void buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(UiColors.BG);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(this, 16), dp(this, 18), dp(this, 16), dp(this, 24));
        scroll.addView(root);

        root.addView(text(this, "MapMates", 28, true));
        statusText = text(this, "Ready.", 14, false);
        statusText.setTextColor(UiColors.MUTED);
        statusText.setPadding(0, dp(this, 6), 0, dp(this, 4));
        root.addView(statusText);
        unreadText = text(this, "", 14, true);
        root.addView(unreadText);

        mapView = new SimpleMapView(this);
        // The map gets a fixed 260dp height, converted to pixels by dp, across the full width.
        LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(this, 260));
        mapParams.setMargins(0, dp(this, 12), 0, dp(this, 4));
        root.addView(mapView, mapParams);

        sharingButton = button(this, "");
        sharingButton.setOnClickListener(v -> toggleSharing());
        root.addView(sharingButton, buttonParams(this));

        Button pingNow = button(this, "Ping now");
        pingNow.setOnClickListener(v -> {
            // ACTION_SEND_NOW goes through startSharingService, so on Android O and later it is
            // started as a foreground service.
            startSharingService(LocationShareService.ACTION_SEND_NOW);
            statusText.setText("Sending coordinates now...");
        });
        root.addView(pingNow, buttonParams(this));

        Button everyone = button(this, "Message everyone");
        everyone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_megaphone, 0, 0, 0);
        everyone.setOnClickListener(v -> startActivity(new Intent(this, MessageActivity.class)
                .putExtra(MessageActivity.EXTRA_GROUP, true)));
        root.addView(everyone, buttonParams(this));

        Button settings = button(this, "Settings");
        settings.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_settings_gear, 0, 0, 0);
        settings.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        root.addView(settings, buttonParams(this));

        inReachText = text(this, "", 14, false);
        inReachText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_satellite, 0, 0, 0);
        inReachText.setCompoundDrawablePadding(dp(this, 8));
        inReachText.setGravity(Gravity.CENTER_VERTICAL);
        inReachText.setPadding(0, dp(this, 14), 0, dp(this, 4));
        root.addView(inReachText);

        TextView matesTitle = text(this, "Mates", 20, true);
        matesTitle.setPadding(0, dp(this, 16), 0, dp(this, 4));
        root.addView(matesTitle);
        matesList = new LinearLayout(this);
        matesList.setOrientation(LinearLayout.VERTICAL);
        root.addView(matesList);

        setContentView(scroll);
    }

    /**
     * The locations are read once and the same map feeds both the map view and each mate row, so
     * both show one snapshot.
     */
    private void refresh() {
        Map<String, PersonLocation> locations = TrackerStore.getLocations(this);
        mapView.setLocations(locations.values());
        sharingButton.setText(TrackerStore.isSharingActive(this) ? "Stop sharing" : "Start sharing");
        int unread = TrackerStore.getUnreadMessageCount(this);
        // 0 gives "No unread messages", 1 gives "1 unread message" and 3 gives "3 unread
        // messages".
        unreadText.setText(unread == 0 ? "No unread messages" : unread + " unread message" + (unread == 1 ? "" : "s"));
        unreadText.setTextColor(unread == 0 ? UiColors.MUTED : UiColors.GREEN);
        inReachText.setText(inReachSummary());

        // The list is cleared and rebuilt on every refresh; only members with STATUS_ACCEPTED get
        // a row, so incoming and outgoing invites are left out here.
        matesList.removeAllViews();
        for (MemberConfig member : TrackerStore.getMemberConfigs(this)) {
            if (!TrackerStore.STATUS_ACCEPTED.equals(member.status)) continue;
            matesList.addView(mateRow(member, locationFor(locations, member.phone)));
        }
        // The placeholder also appears when members exist but none is accepted yet.
        if (matesList.getChildCount() == 0) {
            TextView empty = text(this, "No mates yet. Add people in Settings.", 14, false);
            empty.setTextColor(UiColors.MUTED);
            matesList.addView(empty);
        }
    }

    /**
     * Example: configured, available, device "Mini", channel on and 2 jobs gives "inReach
     * connected (Mini) - 2 queued"; with the channel off it becomes "inReach connected (Mini),
     * channel off - 2 queued".
     */
    private String inReachSummary() {
        if (!TrackerStore.isInReachConfigured(this)) return "inReach not set up";
        String device = TrackerStore.getInReachDeviceName(this);
        return "inReach " + (TrackerStore.isInReachAvailable(this) ? "connected" : "not connected")
                + (device.isEmpty() ? "" : " (" + device + ")")
                + (TrackerStore.isInReachChannelEnabled(this) ? "" : ", channel off")
                + " - " + TrackerStore.getInReachOutboundJobCount(this) + " queued";
    }

    private LinearLayout mateRow(final MemberConfig member, PersonLocation location) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(this, 12), dp(this, 10), dp(this, 12), dp(this, 10));
        row.setBackground(round(UiColors.SURFACE, dp(this, 14), UiColors.BORDER));
        // The unread count is looked up per phone, and the " (N unread)" suffix is added only when
        // it is above zero.
        int unread = TrackerStore.getUnreadMessageCountForPhone(this, member.phone);
        row.addView(text(this, member.name + (unread > 0 ? "  (" + unread + " unread)" : ""), 17, true));
        String position = "No position yet";
        // Locale.US keeps the decimal point a dot whatever the device locale; a latitude of 1.5
        // prints as 1.50000. An empty delivery leaves out " by ...", and a negative batteryPercent
        // leaves out the whole battery part.
        if (location != null) {
            position = String.format(Locale.US, "%.5f, %.5f", location.latitude, location.longitude)
                    + " - " + DateUtils.getRelativeTimeSpanString(location.timeMillis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
                    + (location.delivery.isEmpty() ? "" : " by " + location.delivery)
                    + (location.batteryPercent >= 0 ? " - battery " + location.batteryPercent + "%" + (location.batteryCharging ? " charging" : "") : "");
        }
        // The details hold three lines: the position, the Bluetooth status from
        // BluetoothTransport, and the inReach state, which is "not shared" for an empty email or
        // "on:" or "off:" plus the email, as set by inreachAvailable.
        TextView details = text(this, position + "\n" + BluetoothTransport.statusForPhone(this, member.phone)
                + "\ninReach " + (member.inreachEmail.isEmpty() ? "not shared" : (member.inreachAvailable ? "on: " : "off: ") + member.inreachEmail), 13, false);
        details.setTextColor(UiColors.MUTED);
        row.addView(details);
        // Tapping a row opens the chat for that mate, passing its phone and name as extras.
        row.setOnClickListener(v -> startActivity(new Intent(this, ChatActivity.class)
                .putExtra("phone", member.phone)
                .putExtra("name", member.name)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(this, 8), 0, 0);
        row.setLayoutParams(params);
        return row;
    }

    /**
     * Matches on digits only, by suffix in either direction, so "+1 555 123 4567" (15551234567)
     * matches a stored 5551234567. The own location and empty digit strings are skipped, the first
     * match in the map's iteration order wins, and null means no position.
     */
    private PersonLocation locationFor(Map<String, PersonLocation> locations, String phone) {
        String digits = phone.replaceAll("[^0-9]", "");
        for (PersonLocation location : locations.values()) {
            String stored = location.phone.replaceAll("[^0-9]", "");
            if (!location.isSelf && !digits.isEmpty() && !stored.isEmpty() && (digits.endsWith(stored) || stored.endsWith(digits))) {
                return location;
            }
        }
        return null;
    }

    /**
     * Chooses by the stored sharing state and sets the label at once, without waiting for the
     * service or the next refresh.
     */
    private void toggleSharing() {
        if (TrackerStore.isSharingActive(this)) {
            startSharingService(LocationShareService.ACTION_STOP);
            statusText.setText("Coordinate sharing stopped.");
            sharingButton.setText("Start sharing");
        } else {
            // A null action starts the service without setting an action; that is the start case.
            startSharingService(null);
            statusText.setText("Coordinate sharing started.");
            sharingButton.setText("Stop sharing");
        }
    }

    /**
     * Stop uses plain startService; any other action, null included, uses startForegroundService
     * on API 26 (O) and later, where a service started from the background has to become a
     * foreground service.
     */
    private void startSharingService(String action) {
        Intent intent = new Intent(this, LocationShareService.class);
        if (action != null) intent.setAction(action);
        if (LocationShareService.ACTION_STOP.equals(action)) {
            startService(intent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }
}
