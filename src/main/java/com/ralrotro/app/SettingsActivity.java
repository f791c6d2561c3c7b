/*
 * Builds the Settings screen in code and rebuilds all of it from TrackerStore. onCreate only
 * creates the scroll view and root; render clears root and appends each section in order on every
 * resume and after each save. Each save button reads its own fields, writes them to TrackerStore
 * and calls render, so the screen then shows the stored values, not the typed ones. inReach
 * changes also go through inReachChanged, which broadcasts the profile and starts
 * InReachConnectionService. Invites and acceptances travel through the server or as a data SMS
 * carrying this phone's profile.
 */
package com.ralrotro.app;

import static com.ralrotro.app.ScreenViews.button;
import static com.ralrotro.app.ScreenViews.buttonParams;
import static com.ralrotro.app.ScreenViews.dp;
import static com.ralrotro.app.ScreenViews.muted;
import static com.ralrotro.app.ScreenViews.round;
import static com.ralrotro.app.ScreenViews.text;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Settings: mates and invites, per-mate Bluetooth name and inReach email, ping routes and their
 * intervals, inReach setup and log, and the app update.
 */
public class SettingsActivity extends Activity {
    /**
     * Caps how many log entries are shown; entries are shown from index 0 in the order
     * getInReachLog returns.
     */
    private static final int LOG_LINES = 60;
    /**
     * Every helper below appends to this layout, so the order of calls in render is the order on
     * screen.
     */
    private LinearLayout root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(UiColors.BG);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(this, 16), dp(this, 18), dp(this, 16), dp(this, 24));
        scroll.addView(root);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        render();
    }

    /**
     * Removing all views first lets each save handler call render to redraw from stored values;
     * views built before are discarded along with any unsaved edits in other fields.
     */
    private void render() {
        root.removeAllViews();
        root.addView(text(this, "Settings", 28, true));
        renderMates();
        renderAddMate();
        renderPingRoutes();
        renderInReach();
        renderInReachLog();
        section("App");
        Button update = button(this, "Check for update");
        update.setOnClickListener(v -> UpdateManager.checkAndInstall(this));
        root.addView(update, buttonParams(this));
    }

    private void renderMates() {
        section("Mates");
        List<MemberConfig> members = TrackerStore.getMemberConfigs(this);
        // An empty list shows the placeholder, and the loop below then adds nothing.
        if (members.isEmpty()) root.addView(muted(this, "No mates yet."));
        for (final MemberConfig member : members) {
            root.addView(text(this, member.name + "  " + member.phone, 16, true));
            // Incoming invites get an Accept button and outgoing ones only a note; any other
            // status is treated as accepted, with an editable Bluetooth name and inReach email.
            if (TrackerStore.STATUS_INCOMING.equals(member.status)) {
                root.addView(muted(this, "Wants to share coordinates with you."));
                Button accept = button(this, "Accept " + member.name);
                accept.setOnClickListener(v -> acceptInvite(member));
                root.addView(accept, buttonParams(this));
            } else if (TrackerStore.STATUS_OUTGOING.equals(member.status)) {
                root.addView(muted(this, "Invite sent, waiting for the reply."));
            } else {
                root.addView(muted(this, "Accepted - " + BluetoothTransport.statusForPhone(this, member.phone)));
                final EditText bluetoothName = field("Bluetooth name of their phone", member.bluetoothName);
                final EditText inReachEmail = field("Their inReach email", member.inreachEmail);
                inReachEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                Button save = button(this, "Save " + member.name);
                save.setOnClickListener(v -> {
                    // The Bluetooth name is trimmed here, while the inReach email text goes to
                    // TrackerStore as typed.
                    TrackerStore.saveBluetoothNameForMember(this, member.phone, bluetoothName.getText().toString().trim());
                    TrackerStore.saveInReachEmailForMember(this, member.phone, inReachEmail.getText().toString());
                    toast("Saved " + member.name + ".");
                    render();
                });
                root.addView(save, buttonParams(this));
            }
        }
    }

    private void renderAddMate() {
        section("Add mate");
        final EditText name = field("Name", "");
        final EditText phone = field("Phone number", "");
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        Button add = button(this, "Add mate");
        // Both inputs are trimmed before validation, so a name of only spaces counts as empty.
        add.setOnClickListener(v -> addMate(name.getText().toString().trim(), phone.getText().toString().trim()));
        root.addView(add, buttonParams(this));
    }

    /**
     * An empty name or a number that fails looksLikePhoneNumber stops with a toast and stores
     * nothing. Otherwise the invite is stored and the screen redrawn before any network work, so
     * the mate shows as outgoing even if sending fails.
     */
    private void addMate(final String name, final String phone) {
        if (name.isEmpty()) {
            toast("Enter the mate's name.");
            return;
        }
        if (!TrackerStore.looksLikePhoneNumber(phone)) {
            toast("Enter a valid phone number.");
            return;
        }
        TrackerStore.addOutgoingInvite(this, name, phone);
        render();
        final Context app = getApplicationContext();
        // Server and SMS work runs on a new thread with the application context, and the result
        // toast is posted back with runOnUiThread.
        new Thread(() -> {
            // The server route is used only when isRegisteredProfile returns exactly TRUE (null or
            // FALSE both count as no) and savePendingInvite succeeds. Otherwise a data SMS is
            // tried, and when that returns false the third message is shown.
            boolean sent = Boolean.TRUE.equals(SyncManager.isRegisteredProfile(app, phone))
                    && SyncManager.savePendingInvite(app, phone);
            String result = sent ? "Invite sent to " + name + " through the MapMates server."
                    : sendOwnProfileSms(app, phone, TrackerStore.INVITE_PREFIX) ? "Invite sent to " + name + " by SMS."
                    : "Invite saved; SMS permission is needed to send it.";
            runOnUiThread(() -> toast(result));
        }).start();
    }

    /**
     * Stores the mate as accepted first, then sends the accept SMS and starts a sync; the
     * acceptance stays stored even when the SMS is not sent.
     */
    private void acceptInvite(MemberConfig member) {
        TrackerStore.acceptMate(this, member.name, member.phone, member.bluetoothName, member.publicKey);
        boolean replied = sendOwnProfileSms(this, member.phone, TrackerStore.ACCEPT_PREFIX);
        SyncManager.syncAsync(this);
        toast(replied ? member.name + " accepted." : member.name + " accepted; SMS permission is needed to tell them.");
        render();
    }

    /** Sends this phone's name, number, Bluetooth name and public key as a data SMS after prefix. */
    private static boolean sendOwnProfileSms(Context context, String phone, String prefix) {
        // Returns false without sending when SEND_SMS is not granted; any exception while building
        // or sending also returns false, so the caller sees both cases the same way.
        if (context.checkSelfPermission(android.Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) return false;
        try {
            JSONObject profile = new JSONObject();
            profile.put("name", TrackerStore.getSelfName(context));
            profile.put("phone", TrackerStore.getSelfPhone(context));
            profile.put("bluetoothName", BluetoothIdentity.getLocalName(context));
            profile.put("publicKey", CryptoBox.publicKey(context));
            // The bytes are the prefix immediately followed by the profile JSON text, encoded as
            // UTF-8.
            DataSmsTransport.send(phone, (prefix + profile).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void renderPingRoutes() {
        section("Coordinate pings");
        final CheckBox internet = check("Internet pings", TrackerStore.isInternetPingEnabled(this));
        final EditText internetMinutes = number("Internet interval, minutes", TrackerStore.getInternetIntervalMinutes(this));
        final CheckBox sms = check("SMS pings", TrackerStore.isSmsPingEnabled(this));
        final EditText smsMinutes = number("SMS interval, minutes (at least 5)", TrackerStore.getSmsIntervalMinutes(this));
        final CheckBox inReach = check("inReach pings", TrackerStore.isInReachPingEnabled(this));
        Button save = button(this, "Save pings");
        // Each interval falls back to the value currently stored when its field does not parse as
        // an integer; any number that does parse, zero or negative included, is passed to
        // TrackerStore as it is.
        save.setOnClickListener(v -> {
            TrackerStore.saveInternetPingEnabled(this, internet.isChecked());
            TrackerStore.saveInternetIntervalMinutes(this, minutes(internetMinutes, TrackerStore.getInternetIntervalMinutes(this)));
            TrackerStore.saveSmsPingEnabled(this, sms.isChecked());
            TrackerStore.saveSmsIntervalMinutes(this, minutes(smsMinutes, TrackerStore.getSmsIntervalMinutes(this)));
            TrackerStore.saveInReachPingEnabled(this, inReach.isChecked());
            toast("Pings saved.");
            render();
        });
        root.addView(save, buttonParams(this));
    }

    private void renderInReach() {
        section("inReach");
        final CheckBox use = check("Use inReach", TrackerStore.isInReachConfigured(this));
        final EditText email = field("Your inReach email", TrackerStore.getSelfInReachEmail(this));
        email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        String device = TrackerStore.getInReachDeviceName(this);
        root.addView(muted(this, device.isEmpty() ? "No inReach device picked." : "Device: " + device + " " + TrackerStore.getInReachDeviceAddress(this)));
        // One button per bonded device; the set is empty when there is no adapter, Bluetooth is
        // off or the permission is missing.
        for (final BluetoothDevice bonded : bondedDevices()) {
            final String name = deviceName(bonded);
            Button pick = button(this, "Use " + name);
            pick.setOnClickListener(v -> {
                TrackerStore.saveInReachDevice(this, name, bonded.getAddress());
                inReachChanged("inReach device set to " + name + ".");
            });
            root.addView(pick, buttonParams(this));
        }
        // Forget is offered only while a device name is stored.
        if (!device.isEmpty()) {
            Button forget = button(this, "Forget device");
            forget.setOnClickListener(v -> {
                TrackerStore.clearInReachDevice(this);
                inReachChanged("inReach device forgotten.");
            });
            root.addView(forget, buttonParams(this));
        }
        final CheckBox channel = check("Send and receive through the inReach", TrackerStore.isInReachChannelEnabled(this));
        // The minimum is read once per render and used both in the hint and as the fallback when
        // the interval does not parse.
        final int minimum = TrackerStore.getInReachMinimumIntervalMinutes(this);
        final EditText interval = number("inReach interval, minutes (at least " + minimum + ")", TrackerStore.getInReachIntervalMinutes(this));
        Button save = button(this, "Save inReach");
        save.setOnClickListener(v -> {
            TrackerStore.saveInReachConfigured(this, use.isChecked());
            TrackerStore.saveSelfInReachEmail(this, email.getText().toString());
            // The channel is saved only while Use inReach is checked, so unchecking it leaves the
            // stored channel value unchanged.
            if (use.isChecked()) TrackerStore.saveInReachChannelEnabled(this, channel.isChecked());
            // wanted is passed on even when it is below the minimum; only the toast differs.
            // Example: with a minimum of 10, typing 5 shows "inReach interval is at least 10
            // minutes.", and typing "abc" falls back to 10 and shows "inReach saved.".
            int wanted = minutes(interval, minimum);
            TrackerStore.saveInReachIntervalMinutes(this, wanted);
            inReachChanged(wanted < minimum ? "inReach interval is at least " + minimum + " minutes." : "inReach saved.");
        });
        root.addView(save, buttonParams(this));
    }

    /**
     * Runs after every inReach change: announces the profile to mates, calls
     * InReachConnectionService.start, shows the message and redraws.
     */
    private void inReachChanged(String message) {
        MessageSender.broadcastInReachProfileAsync(this);
        InReachConnectionService.start(this);
        toast(message);
        render();
    }

    private void renderInReachLog() {
        section("inReach log");
        List<InReachLogEntry> log = TrackerStore.getInReachLog(this);
        if (log.isEmpty()) root.addView(muted(this, "Nothing logged."));
        // Stops at whichever is smaller, the log size or LOG_LINES.
        for (int i = 0; i < log.size() && i < LOG_LINES; i++) {
            InReachLogEntry entry = log.get(i);
            // Each line is the time in the pattern MMM d HH:mm:ss, two spaces and the event, then
            // ": " and the detail only when the detail is non-empty.
            root.addView(muted(this, DateFormat.format("MMM d HH:mm:ss", entry.time) + "  " + entry.event
                    + (entry.detail.isEmpty() ? "" : ": " + entry.detail)));
        }
        Button clear = button(this, "Clear inReach log");
        clear.setOnClickListener(v -> {
            TrackerStore.clearInReachLog(this);
            render();
        });
        root.addView(clear, buttonParams(this));
    }

    /**
     * Returns an empty set when there is no adapter, it is disabled, or reading the bonded devices
     * throws a SecurityException.
     */
    private Set<BluetoothDevice> bondedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            if (adapter != null && adapter.isEnabled()) return adapter.getBondedDevices();
        } catch (SecurityException ignored) {
        }
        return java.util.Collections.emptySet();
    }

    /**
     * Uses the hardware address when the name is null, blank or blocked by a SecurityException;
     * otherwise the name is returned trimmed.
     */
    private static String deviceName(BluetoothDevice device) {
        try {
            String name = device.getName();
            return name == null || name.trim().isEmpty() ? device.getAddress() : name.trim();
        } catch (SecurityException e) {
            return device.getAddress();
        }
    }

    /**
     * Parses the trimmed text; empty or non-numeric text, or a value outside int range, makes
     * parseInt throw NumberFormatException, and fallback is returned.
     */
    private static int minutes(EditText field, int fallback) {
        try {
            return Integer.parseInt(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private void section(String title) {
        TextView view = text(this, title, 20, true);
        view.setPadding(0, dp(this, 20), 0, dp(this, 4));
        root.addView(view);
    }

    /**
     * The box goes into root at once, so call order decides where it sits; callers keep the
     * reference to read isChecked when saving.
     */
    private CheckBox check(String label, boolean checked) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setTextColor(Color.WHITE);
        box.setChecked(checked);
        root.addView(box);
        return box;
    }

    /**
     * Shows the current int as text and switches the keyboard to digits; minutes later parses it
     * back.
     */
    private EditText number(String hint, int value) {
        EditText field = field(hint, String.valueOf(value));
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        return field;
    }

    /**
     * Adds a muted label above the field and then the full-width field to root; the hint repeats
     * the label when the field is empty.
     */
    private EditText field(String hint, String value) {
        root.addView(muted(this, hint));
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setHint(hint);
        field.setText(value);
        field.setTextColor(Color.WHITE);
        field.setHintTextColor(UiColors.MUTED);
        field.setBackground(round(UiColors.SURFACE_2, dp(this, 14), UiColors.BORDER));
        field.setPadding(dp(this, 12), dp(this, 10), dp(this, 12), dp(this, 10));
        root.addView(field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return field;
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
