/*
 * Restarts background work after boot, user unlock, an app update, or one of its own retry alarms.
 * Each of these asks BluetoothTransport to start its listener, and when sharing is marked active
 * it also starts LocationShareService. The first three events also set alarms at 30 s and 120 s
 * that come back to this receiver with a private action. Any refused service start sets one more
 * alarm at 60 s.
 */
package com.ralrotro.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "MapMatesBoot";
    private static final String ACTION_RETRY_START = "com.ralrotro.app.RETRY_START_SHARING";
    private static final int RETRY_REQUEST_CODE = 1901;

    @Override
    public void onReceive(Context context, Intent intent) {
        // getAction may be null, and equals then returns false for each constant, so the method
        // returns early.
        String action = intent == null ? "" : intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !Intent.ACTION_USER_UNLOCKED.equals(action)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                && !ACTION_RETRY_START.equals(action)) {
            return;
        }
        BluetoothTransport.startListener(context);
        if (!TrackerStore.isSharingActive(context)) {
            return;
        }
        startSharingService(context, action);
        // Retry broadcasts set no new 30 s and 120 s alarms. A refused start during a retry still
        // sets another 60 s alarm, so retries repeat every 60 s while starts keep failing.
        if (!ACTION_RETRY_START.equals(action)) {
            scheduleRetry(context, 30000L);
            scheduleRetry(context, 120000L);
        }
    }

    private void startSharingService(Context context, String action) {
        Intent serviceIntent = new Intent(context, LocationShareService.class);
        try {
            // From Android O, a service started from the background must go through
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
            Log.i(TAG, "Requested location sharing service start after " + action);
        } catch (RuntimeException ex) {
            // The start was refused; try again a little later.
            Log.w(TAG, "Could not start sharing service after " + action, ex);
            scheduleRetry(context, 60000L);
        }
    }

    private void scheduleRetry(Context context, long delayMs) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        Intent retryIntent = new Intent(context, BootReceiver.class);
        retryIntent.setAction(ACTION_RETRY_START);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The delay is added to the request code (31901, 121901, 61901), so each delay gets its
        // own PendingIntent. An alarm set again with the same delay replaces the earlier one.
        // Math.min keeps the cast from overflowing.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            RETRY_REQUEST_CODE + (int) Math.min(delayMs, Integer.MAX_VALUE),
            retryIntent,
            flags
        );
        long triggerAt = System.currentTimeMillis() + delayMs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setAndAllowWhileIdle lets the alarm fire during Doze, and RTC_WAKEUP uses wall-clock
            // time and wakes the device.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        }
    }
}
