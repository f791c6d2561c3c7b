/*
 * Collects a display name and phone number and saves them only after the phone proves it can
 * receive an SMS. Pressing the button validates the fields, creates a random six-digit token and
 * texts it to the entered number. It then locks the form and starts a 90-second timeout. The
 * verifying flag and the pending name, phone and token are shared by the click path, the broadcast
 * receiver and the timeout, and all three run on the main thread. A broadcast carrying the
 * matching token saves the profile and opens the main screen. The timeout instead restores the
 * form for another try.
 */
package com.ralrotro.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;

public class ProfileSetupActivity extends Activity {
    /**
     * The receiver's filter matches only this action, and only its EXTRA_VERIFY_TOKEN extra is
     * checked against pendingToken.
     */
    static final String ACTION_PHONE_VERIFIED = "com.ralrotro.app.PHONE_VERIFIED";
    static final String EXTRA_VERIFY_TOKEN = "verify_token";
    static final String EXTRA_VERIFY_SENDER = "verify_sender";
    private static final String PHONE_VERIFIED_PERMISSION = "com.ralrotro.app.permission.PHONE_VERIFIED";
    /**
     * Counted from the moment the SMS is handed to SmsManager, not from the button press.
     */
    private static final long VERIFY_TIMEOUT_MS = 90_000L;

    /**
     * The no-argument Handler binds to the thread that creates the activity, which is the main
     * thread. Because of that, verifyTimeout never runs at the same time as onReceive or a click.
     */
    private final Handler handler = new Handler();
    private EditText nameText;
    private EditText phoneText;
    private Button saveButton;
    private TextView noteText;
    /**
     * This flag is true from a successful send until success or timeout. It blocks a second
     * attempt and tells the receiver and the timeout whether an attempt is still live.
     */
    private boolean verifying;
    private String pendingName = "";
    private String pendingPhone = "";
    /**
     * An empty token means no attempt is in progress, and the receiver rejects it outright.
     */
    private String pendingToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is live only between onResume and onPause. A broadcast that arrives while
        // paused is lost, and the timeout then ends the attempt. Only the app's own SMS receiver
        // may send it: other apps cannot reach the receiver, or before Android 13 lack the app's
        // signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(verificationReceiver, new IntentFilter(ACTION_PHONE_VERIFIED), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(verificationReceiver, new IntentFilter(ACTION_PHONE_VERIFIED), PHONE_VERIFIED_PERMISSION, null);
        }
    }

    @Override
    protected void onPause() {
        // This must stay paired with the registration in onResume, because unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        unregisterReceiver(verificationReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A pending timeout would otherwise hold this screen and toast after it is gone.
        handler.removeCallbacks(verifyTimeout);
        super.onDestroy();
    }

    private void buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(UiColors.BG);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(18), dp(26), dp(18), dp(24));
        scroll.addView(root);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_mapmates_logo);
        root.addView(logo, new LinearLayout.LayoutParams(dp(74), dp(74)));

        TextView title = text("Your MapMates Profile", 28, true);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        title.setPadding(0, dp(14), 0, 0);
        root.addView(title);

        TextView intro = text("This is how your mates will recognize you. Use the phone number they can send SMS messages to.", 15, false);
        intro.setTextColor(UiColors.MUTED);
        intro.setGravity(Gravity.CENTER);
        intro.setPadding(0, dp(8), 0, dp(20));
        root.addView(intro);

        root.addView(text("Display name", 16, true), fullWidth());
        nameText = new EditText(this);
        nameText.setSingleLine(true);
        nameText.setHint("John");
        String currentName = TrackerStore.getSelfName(this);
        // A stored name of "Me" in any case is left out of the field, so the hint shows instead of
        // it.
        if (!"Me".equalsIgnoreCase(currentName)) nameText.setText(currentName);
        styleField(nameText);
        root.addView(nameText, fieldParams());

        TextView phoneLabel = text("Phone number", 16, true);
        phoneLabel.setPadding(0, dp(14), 0, 0);
        root.addView(phoneLabel, fullWidth());
        phoneText = new EditText(this);
        phoneText.setSingleLine(true);
        phoneText.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneText.setHint("+1 212 555 1212");
        phoneText.setText(TrackerStore.getSelfPhone(this));
        styleField(phoneText);
        root.addView(phoneText, fieldParams());

        noteText = text("MapMates will send this phone a short verification SMS before locking the number.", 13, false);
        noteText.setTextColor(UiColors.MUTED);
        noteText.setPadding(0, dp(10), 0, dp(12));
        root.addView(noteText, fullWidth());

        saveButton = new Button(this);
        saveButton.setAllCaps(false);
        saveButton.setText("Verify phone number");
        saveButton.setTextColor(Color.WHITE);
        saveButton.setTextSize(15);
        saveButton.setTypeface(Typeface.DEFAULT_BOLD);
        saveButton.setBackground(round(UiColors.ACTION, dp(24), UiColors.BORDER));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startPhoneVerification();
            }
        });
        // The button spans the full width at a fixed 52dp height.
        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52));
        buttonLp.setMargins(0, dp(12), 0, 0);
        root.addView(saveButton, buttonLp);

        setContentView(scroll);
    }

    private void startPhoneVerification() {
        // This guards against a second tap before the fields are disabled, so one attempt never
        // overwrites another's token.
        if (verifying) return;
        String name = nameText.getText().toString().trim();
        String phone = phoneText.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(this, "Enter your display name.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!TrackerStore.looksLikePhoneNumber(phone)) {
            Toast.makeText(this, "Enter a valid phone number.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The values are captured here, so the profile saved later is exactly the pair that was
        // texted. Edits made afterwards cannot reach it, and the fields are locked anyway.
        pendingName = name;
        pendingPhone = phone;
        // Six-digit token in the range 100000..999999
        pendingToken = String.valueOf(100000 + new SecureRandom().nextInt(900000));
        verifying = true;
        setFieldsEnabled(false);
        noteText.setText("Waiting for verification SMS...");

        try {
            // The SMS goes to the entered number itself, and the null sent and delivery intents
            // mean no status comes back. A normal return only means the message was handed off.
            // Verification succeeds only when the token arrives back on this device as a
            // broadcast.
            SmsManager.getDefault().sendTextMessage(
                    phone,
                    null,
                    "MAPMATESVERIFY:" + pendingToken,
                    null,
                    null);
            // The timeout is posted only after a send that did not throw, so a failed send leaves
            // no timer behind.
            handler.postDelayed(verifyTimeout, VERIFY_TIMEOUT_MS);
            Toast.makeText(this, "Verification SMS sent.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Resetting the flag and the token here lets the user retry at once, and any broadcast
            // that arrives later is ignored.
            verifying = false;
            pendingToken = "";
            setFieldsEnabled(true);
            noteText.setText("Could not send verification SMS. Check the number and try again.");
            Toast.makeText(this, "Could not send verification SMS.", Toast.LENGTH_LONG).show();
        }
    }

    private void finishVerifiedSetup() {
        // The timeout is cancelled first so it cannot re-enable the form or show a failure toast
        // after success.
        handler.removeCallbacks(verifyTimeout);
        verifying = false;
        // Name and phone are written to storage only on this verified path. A failed or timed-out
        // attempt leaves the stored profile unchanged.
        TrackerStore.saveSelfName(this, pendingName);
        TrackerStore.saveSelfPhone(this, pendingPhone);
        SyncManager.syncAsync(this);
        Toast.makeText(this, "Phone number verified.", Toast.LENGTH_SHORT).show();
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes this screen from the back stack, so Back from the main screen does not
        // return to setup.
        finish();
    }

    private final BroadcastReceiver verificationReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String token = intent.getStringExtra(EXTRA_VERIFY_TOKEN);
            // The broadcast is ignored when no attempt is live, when the extra is missing, or when
            // the token differs after trimming. For example, a pending "123456" accepts " 123456 "
            // but not "123457".
            if (!verifying || pendingToken.isEmpty() || token == null || !pendingToken.equals(token.trim())) {
                return;
            }
            finishVerifiedSetup();
        }
    };

    private final Runnable verifyTimeout = new Runnable() {
        @Override public void run() {
            // finishVerifiedSetup removes this callback, so the flag check covers only a run that
            // was already queued.
            if (!verifying) return;
            verifying = false;
            // Clearing the token means a late broadcast with the old code can no longer complete
            // setup.
            pendingToken = "";
            setFieldsEnabled(true);
            noteText.setText("Verification SMS was not received. Check the phone number and try again.");
            Toast.makeText(ProfileSetupActivity.this, "Phone verification failed. Try again.", Toast.LENGTH_LONG).show();
        }
    };

    private void setFieldsEnabled(boolean enabled) {
        nameText.setEnabled(enabled);
        phoneText.setEnabled(enabled);
        saveButton.setEnabled(enabled);
        saveButton.setAlpha(enabled ? 1f : 0.65f);
        // The button label tells the user whether an attempt is in progress, alongside the dimmed
        // alpha.
        saveButton.setText(enabled ? "Verify phone number" : "Verifying...");
    }

    private LinearLayout.LayoutParams fullWidth() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private LinearLayout.LayoutParams fieldParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(6), 0, 0);
        return lp;
    }

    private TextView text(String value, int sp, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(Color.WHITE);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    private void styleField(EditText field) {
        field.setTextColor(Color.WHITE);
        field.setHintTextColor(UiColors.MUTED);
        field.setBackground(round(UiColors.SURFACE_2, dp(14), UiColors.BORDER));
        field.setPadding(dp(12), dp(10), dp(12), dp(10));
    }

    private GradientDrawable round(int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        // The stroke width is 1 raw pixel, not converted with dp.
        drawable.setStroke(1, stroke);
        return drawable;
    }

    private int dp(int value) {
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 18dp at density
        // 2.75 gives 49.5 + 0.5, which becomes 50.
        return (int) (value * getResources().getDisplayMetrics().density + .5f);
    }
}
