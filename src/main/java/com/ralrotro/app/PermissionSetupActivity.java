/*
 * Shows a first-run checklist of runtime permissions with their grant state, and buttons to
 * request them, open the app's system settings, or move on. The checklist and the
 * required-permission test both depend on the API level, so older devices need fewer items. After
 * the screen resumes and after each permission result, the list is redrawn and, once everything
 * required is granted, the user is sent on automatically. continueToApp opens the main screen if a
 * profile exists or profile setup otherwise, then finishes this screen so Back does not return to
 * it.
 */
package com.ralrotro.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class PermissionSetupActivity extends Activity {
    /**
     * Request code passed with the batch request; the result handler does not check it and simply
     * re-evaluates all permissions.
     */
    private static final int REQUEST_PERMISSIONS = 41;
    /**
     * Container for the status rows, rebuilt from scratch on every renderChecklist call. It is
     * null until buildUi runs.
     */
    private LinearLayout checklist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildUi();
    }

    /**
     * Redrawing here catches grants made in system settings, because returning from settings
     * resumes this Activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        renderChecklist();
        if (hasRequiredPermissions()) {
            continueToApp();
        }
    }

    private void buildUi() {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(UiColors.BG);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(22), dp(18), dp(24));
        scrollView.addView(root);

        root.addView(text("Set Up Permissions", 28, true));
        TextView intro = text("MapMates needs location, SMS, Bluetooth, and notifications to work properly. For reboot/background pings, set Location to Allow all the time.", 15, false);
        intro.setTextColor(UiColors.MUTED);
        intro.setPadding(0, dp(8), 0, dp(18));
        root.addView(intro);

        // The checklist sits between the intro and the buttons, so redraws only replace its
        // children and leave the rest of the layout alone.
        checklist = new LinearLayout(this);
        checklist.setOrientation(LinearLayout.VERTICAL);
        root.addView(checklist);

        Button grant = button("Grant permissions");
        grant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestRuntimePermissions();
            }
        });
        root.addView(grant, buttonParams());

        Button appSettings = button("Open MapMates app settings");
        appSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        });
        root.addView(appSettings, buttonParams());

        TextView help = text("In MapMates app settings, set Location to Allow all the time. If SMS is blocked, tap the three dots in the top right, choose Allow restricted settings, then come back here and tap Grant permissions again.", 14, false);
        help.setTextColor(UiColors.MUTED);
        help.setPadding(0, dp(12), 0, dp(16));
        root.addView(help);

        // Continue lets the user proceed whatever the grant state.
        Button continueButton = button("Continue");
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continueToApp();
            }
        });
        root.addView(continueButton, buttonParams());

        setContentView(scrollView);
        renderChecklist();
    }

    private void renderChecklist() {
        // Guards against a call before buildUi has created the container.
        if (checklist == null) {
            return;
        }
        checklist.removeAllViews();
        addStatus("Location", has(android.Manifest.permission.ACCESS_FINE_LOCATION));
        // Rows appear only for permissions that exist on the running API level, matching the
        // conditions in hasRequiredPermissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            addStatus("Background location", has(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION));
        }
        addStatus("Send SMS", has(android.Manifest.permission.SEND_SMS));
        addStatus("Receive SMS", has(android.Manifest.permission.RECEIVE_SMS));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            addStatus("Bluetooth", has(android.Manifest.permission.BLUETOOTH_CONNECT));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            addStatus("Notifications", has(android.Manifest.permission.POST_NOTIFICATIONS));
        }
    }

    private void addStatus(String label, boolean granted) {
        // A granted row reads, for example, "OK Location granted" in green, and a missing one "!
        // Location needed" in the muted color.
        TextView row = text((granted ? "OK " : "! ") + label + (granted ? " granted" : " needed"), 15, true);
        row.setTextColor(granted ? UiColors.GREEN : UiColors.MUTED);
        row.setPadding(0, dp(4), 0, dp(4));
        checklist.addView(row);
    }

    /**
     * ACCESS_COARSE_LOCATION and the legacy Bluetooth permissions are requested but not required
     * here. Each level-gated clause counts as satisfied on API levels below the one that
     * introduced that permission.
     */
    private boolean hasRequiredPermissions() {
        return has(android.Manifest.permission.ACCESS_FINE_LOCATION)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || has(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                && has(android.Manifest.permission.SEND_SMS)
                && has(android.Manifest.permission.RECEIVE_SMS)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || has(android.Manifest.permission.BLUETOOTH_CONNECT))
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || has(android.Manifest.permission.POST_NOTIFICATIONS));
    }

    private boolean has(String permission) {
        // Below API 23 permissions are granted at install time, so every check passes.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestRuntimePermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        ArrayList<String> requests = new ArrayList<>();
        requests.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        requests.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // Background location is added to the batch only on API 29 exactly. On later levels it is
        // still required, so the user reaches it through the app settings button, as the help text
        // explains.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            requests.add(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        requests.add(android.Manifest.permission.SEND_SMS);
        requests.add(android.Manifest.permission.RECEIVE_SMS);
        requests.add(android.Manifest.permission.BLUETOOTH);
        requests.add(android.Manifest.permission.BLUETOOTH_ADMIN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requests.add(android.Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requests.add(android.Manifest.permission.POST_NOTIFICATIONS);
        }
        requestPermissions(requests.toArray(new String[0]), REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Partial grants redraw the list and keep the user on this screen.
        renderChecklist();
        if (hasRequiredPermissions()) {
            continueToApp();
        }
    }

    private void continueToApp() {
        // The next screen is chosen by whether a self profile is stored.
        Class<?> next = TrackerStore.hasSelfProfile(this) ? MainActivity.class : ProfileSetupActivity.class;
        startActivity(new Intent(this, next));
        finish();
    }

    private Button button(String label) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(Color.WHITE);
        // Pill-shaped background with a 24 dp corner radius and a 1-pixel border.
        button.setBackground(round(UiColors.ACTION, dp(24), UiColors.BORDER));
        return button;
    }

    private LinearLayout.LayoutParams buttonParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(50));
        params.setMargins(0, dp(12), 0, 0);
        return params;
    }

    private TextView text(String textValue, int sizeSp, boolean bold) {
        TextView view = new TextView(this);
        view.setText(textValue);
        view.setTextSize(sizeSp);
        view.setTextColor(Color.WHITE);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    private GradientDrawable round(int color, int radiusPx, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radiusPx);
        drawable.setStroke(1, strokeColor);
        return drawable;
    }

    /**
     * Converts dp to pixels, rounding to nearest; at density 2.75, dp(18) gives 18 × 2.75 + 0.5 =
     * 50.0, so 50 px.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
