/*
 * Runs as a foreground service that keeps a last known device location and periodically pushes it
 * out over up to three channels: an internet sync, encrypted data SMS to each mate, and
 * server-sent email to mates' inReach addresses. A LocationListener feeds `lastLocation` under
 * `locationLock`, while each channel runs on its own short-lived worker thread that first waits
 * for a fresh fix through `freshLocation()`. Four self-rescheduling Runnables on one Handler drive
 * the periodic sends and the server pull, and `onDestroy` cancels them all at once. Progress and
 * results reach the UI only as broadcasts, with an optional `status_message` extra.
 */
package com.ralrotro.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class LocationShareService extends Service {
    static final String ACTION_STOP = "com.ralrotro.app.STOP";
    static final String ACTION_SEND_NOW = "com.ralrotro.app.SEND_NOW";
    static final short DATA_SMS_PORT = 8901;
    private static final String CHANNEL_ID = "sharing";
    private static final int NOTIFICATION_ID = 42;
    /**
     * A fix counts as fresh for 2 × 60 × 1000 = 120000 ms, measured from the fix's own timestamp.
     */
    private static final long FRESH_LOCATION_MS = 2 * 60 * 1000L;
    /**
     * Upper bound on how long a worker thread blocks in `freshLocation()` waiting for a new fix
     * before giving up on that ping.
     */
    private static final long LOCATION_WAIT_MS = 25 * 1000L;
    private static final long INREACH_EMAIL_INTERVAL_MS = 60 * 60 * 1000L;
    /**
     * Created with the no-argument constructor while the service is being constructed, so it is
     * bound to that thread's looper; the periodic Runnables and the location callbacks all run on
     * it.
     */
    private final Handler handler = new Handler();
    /**
     * Guards `lastLocation` between the listener, which writes on the handler thread, and worker
     * threads that read it or wait on it for a fresh fix.
     */
    private final Object locationLock = new Object();
    private LocationManager locationManager;
    private Location lastLocation;
    /**
     * Each flag lets only one send per channel run at a time; the flag is set before the worker
     * starts and cleared in its finally block.
     */
    private volatile boolean internetSendInProgress;
    private volatile boolean smsSendInProgress;
    private volatile boolean inReachEmailSendInProgress;

    /**
     * Reschedules itself after every tick, even when internet pings are disabled, so turning the
     * setting back on takes effect without restarting the service.
     */
    private final Runnable internetPeriodicSend = new Runnable() {
        @Override
        public void run() {
            if (TrackerStore.isInternetPingEnabled(LocationShareService.this)) {
                sendCurrentLocationByInternetAsync();
            }
            // The interval setting is read anew on every tick, so changes apply from the next run;
            // for example, 15 minutes becomes 15 × 60 × 1000 = 900000 ms.
            long intervalMillis = TrackerStore.getInternetIntervalMinutes(LocationShareService.this) * 60 * 1000L;
            handler.postDelayed(this, intervalMillis);
        }
    };

    private final Runnable smsPeriodicSend = new Runnable() {
        @Override
        public void run() {
            if (TrackerStore.isSmsPingEnabled(LocationShareService.this)) {
                sendCurrentLocationBySmsAsync();
            }
            long intervalMillis = TrackerStore.getSmsIntervalMinutes(LocationShareService.this) * 60 * 1000L;
            handler.postDelayed(this, intervalMillis);
        }
    };

    /**
     * Pulls mates' data from the server and checks for updates on the same interval as internet
     * pings; `onCreate` first runs it 15 s after start.
     */
    private final Runnable serverPull = new Runnable() {
        @Override
        public void run() {
            if (TrackerStore.isSyncEnabled(LocationShareService.this)) {
                SyncManager.syncAsync(LocationShareService.this);
            }
            UpdateManager.checkAndNotifyAsync(LocationShareService.this);
            long intervalMillis = TrackerStore.getInternetIntervalMinutes(LocationShareService.this) * 60 * 1000L;
            handler.postDelayed(this, intervalMillis);
        }
    };

    /**
     * Hourly email fallback: it fires only when inReach pings are on, the local inReach link
     * cannot send, and at least one accepted mate has a server-reachable inReach email.
     */
    private final Runnable inReachEmailPeriodicSend = new Runnable() {
        @Override
        public void run() {
            if (TrackerStore.isInReachPingEnabled(LocationShareService.this)
                    && !localInReachCanSend()
                    && hasServerInReachRecipients()) {
                sendCurrentLocationByInReachEmailAsync();
            }
            handler.postDelayed(this, INREACH_EMAIL_INTERVAL_MS);
        }
    };

    /**
     * Every fix from either provider lands here on the handler thread, so the stored self location
     * updates even when no ping is being sent.
     */
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // `notifyAll` wakes any worker blocked in `freshLocation()` so it can recheck
            // freshness straight away instead of waiting out its 1 s wait slice.
            synchronized (locationLock) {
                lastLocation = location;
                locationLock.notifyAll();
            }
            // Stored with an empty channel label, unlike the copies saved by
            // `prepareLocationForPing`, which record the channel name.
            TrackerStore.saveLocation(LocationShareService.this, new PersonLocation(
                    TrackerStore.getSelfPhoneOrFallback(LocationShareService.this),
                    location.getLatitude(),
                    location.getLongitude(),
                    System.currentTimeMillis(),
                    true,
                    "",
                    batteryPercent(),
                    isBatteryCharging()
            ));
            sendBroadcast(new Intent("com.ralrotro.app.LOCATIONS_CHANGED"));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Marks sharing active before anything else, so stored state reflects the service even if
        // the later steps fail.
        TrackerStore.saveSharingActive(this, true);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        createNotificationChannel();
        // The notification channel must exist before this on Android O and later, which is why
        // `createNotificationChannel()` runs first.
        startForeground(NOTIFICATION_ID, buildNotification("Coordinate sharing is active"));
        requestLocationUpdates();
        UpdateManager.checkAndNotifyAsync(this);
        // The internet and SMS loops fire immediately, the inReach email loop after 60 s and the
        // server pull after 15 s; each then reschedules itself.
        handler.post(internetPeriodicSend);
        handler.post(smsPeriodicSend);
        handler.postDelayed(inReachEmailPeriodicSend, 60 * 1000L);
        handler.postDelayed(serverPull, 15 * 1000L);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop request clears the stored active flag and returns START_NOT_STICKY so the system
        // does not recreate the service.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            TrackerStore.saveSharingActive(this, false);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Any other start, including a system restart with a null intent, just keeps the service
        // running; only SEND_NOW triggers an immediate send.
        if (intent != null && ACTION_SEND_NOW.equals(intent.getAction())) {
            sendCurrentLocationNow();
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Passing null removes every pending Runnable on this handler, ending all four periodic
        // loops.
        handler.removeCallbacksAndMessages(null);
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(listener);
            } catch (SecurityException exception) {
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressWarnings("MissingPermission")
    private void requestLocationUpdates() {
        // Without fine-location permission nothing is registered, and the UI is told why through a
        // status broadcast.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            broadcastStatus("Location permission is needed before pinging.");
            return;
        }

        try {
            Location gpsKnown = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location networkKnown = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // Seeds `lastLocation` from the newer of the two cached fixes; `isBetterLocation`
            // returns true on equal times, so ties go to GPS, and if both are null `lastLocation`
            // is left unchanged.
            if (isBetterLocation(gpsKnown, networkKnown)) {
                lastLocation = gpsKnown;
            } else if (networkKnown != null) {
                lastLocation = networkKnown;
            }

            // Both providers report to the same listener at most every 60 s or 25 m of movement,
            // and callbacks are delivered on the handler's looper even when this method is called
            // from a worker thread.
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    60 * 1000L,
                    25,
                    listener,
                    handler.getLooper()
            );
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    60 * 1000L,
                    25,
                    listener,
                    handler.getLooper()
            );
        } catch (SecurityException | IllegalArgumentException ignored) {
        }
    }

    private void sendCurrentLocationNow() {
        boolean internetEnabled = TrackerStore.isInternetPingEnabled(this);
        boolean smsEnabled = TrackerStore.isSmsPingEnabled(this);
        // Uses the same three-part inReach email condition as the hourly loop, so a manual send
        // never emails when the local inReach link can send.
        boolean inReachEmailEnabled = TrackerStore.isInReachPingEnabled(this)
                && !localInReachCanSend()
                && hasServerInReachRecipients();
        // A status is broadcast only when every channel is off; otherwise each enabled channel
        // starts its own worker and reports its own result.
        if (!internetEnabled && !smsEnabled && !inReachEmailEnabled) {
            broadcastStatus("Coordinate pings are off in Settings.");
            return;
        }

        if (internetEnabled) {
            sendCurrentLocationByInternetAsync();
        }
        if (smsEnabled) {
            sendCurrentLocationBySmsAsync();
        }
        if (inReachEmailEnabled) {
            sendCurrentLocationByInReachEmailAsync();
        }
    }

    private void sendCurrentLocationByInternetAsync() {
        // A tap or tick arriving while an internet send is still running is dropped, not queued.
        if (internetSendInProgress) {
            return;
        }
        internetSendInProgress = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendCurrentLocationByInternet();
                } finally {
                    internetSendInProgress = false;
                }
            }
        }).start();
    }

    private void sendCurrentLocationByInternet() {
        if (!prepareLocationForPing("Internet")) {
            return;
        }
        // The location saved just before by `prepareLocationForPing` is what the sync sends; an
        // empty `lastError()` falls back to a generic message.
        boolean sent = SyncManager.syncNow(this);
        if (sent) {
            broadcastStatus("Encrypted internet coordinate sent to MapMates server.");
        } else {
            String error = SyncManager.lastError();
            broadcastStatus(error.isEmpty() ? "Internet ping could not reach the server." : "Internet ping failed: " + error);
        }
    }

    private void sendCurrentLocationBySmsAsync() {
        if (smsSendInProgress) {
            return;
        }
        smsSendInProgress = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendCurrentLocationBySms();
                } finally {
                    smsSendInProgress = false;
                }
            }
        }).start();
    }

    private void sendCurrentLocationBySms() {
        if (checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            broadcastStatus("SMS permission is needed before pinging.");
            return;
        }

        if (!prepareLocationForPing("SMS")) {
            return;
        }

        // `prepareLocationForPing` returned true only if `freshLocation()` found a fix, so
        // `lastLocation` is non-null here; it is copied under the lock because the listener may
        // replace it at any time.
        Location fix;
        synchronized (locationLock) {
            fix = lastLocation;
        }
        double latitude = fix.getLatitude();
        double longitude = fix.getLongitude();
        long timeMillis = System.currentTimeMillis();

        List<String> members = TrackerStore.getMembers(this);
        if (members.isEmpty()) {
            broadcastStatus("No mates configured yet. Add people in Settings.");
            sendBroadcast(new Intent("com.ralrotro.app.LOCATIONS_CHANGED"));
            return;
        }

        // `skipped` counts mates without a config or public key as well as any mate whose encrypt
        // or send threw, so one failing mate does not stop the rest.
        int sent = 0;
        int skipped = 0;
        for (String phone : members) {
            try {
                MemberConfig member = TrackerStore.getMemberConfigForPhone(this, phone);
                if (member == null || !CryptoBox.hasPublicKey(member.publicKey)) {
                    skipped++;
                    continue;
                }

                // Coordinates travel as integer microdegrees to keep the SMS payload short.
                JSONObject location = new JSONObject();
                // For example, latitude 51.5074 becomes 51507400 and longitude −0.1278 becomes
                // −127800; `Math.round` keeps six decimal places.
                location.put("a", Math.round(latitude * 1000000d));
                location.put("o", Math.round(longitude * 1000000d));
                location.put("t", timeMillis);
                int batteryPercent = batteryPercent();
                // The battery fields are omitted when the level can't be read, which
                // `batteryPercent()` signals with −1.
                if (batteryPercent >= 0) {
                    location.put("battery", batteryPercent);
                    location.put("charging", isBatteryCharging());
                }

                // The sender phone and timestamp travel in the clear in `p` and `t`; the
                // coordinates and battery data are only inside the ciphertext `c` with its IV `i`.
                JSONObject envelope = new JSONObject();
                envelope.put("p", TrackerStore.getSelfPhone(this));
                envelope.put("t", timeMillis);
                JSONObject encrypted = CryptoBox.encrypt(this, member.publicKey, location.toString());
                envelope.put("e", true);
                envelope.put("i", encrypted.optString("iv", ""));
                envelope.put("c", encrypted.optString("cipher", ""));

                // The text prefix is prepended before UTF-8 encoding, and the bytes go out as a
                // data SMS.
                byte[] payload = ("MAPMATESLOC:" + envelope.toString()).getBytes("UTF-8");
                DataSmsTransport.send(phone, payload);
                sent++;
            } catch (Exception exception) {
                skipped++;
            }
        }

        // For example, 0 sent and 3 skipped reports no keys, 2 sent and 1 skipped reports both
        // counts, and 1 sent and 0 skipped reports "1 mate.".
        if (sent == 0 && skipped > 0) {
            broadcastStatus("No encrypted Mate keys available for ping.");
        } else if (skipped > 0) {
            broadcastStatus("Encrypted ping sent to " + sent + " mate" + (sent == 1 ? "" : "s") + "; skipped " + skipped + " without keys.");
        } else {
            broadcastStatus("Encrypted ping sent to " + sent + " mate" + (sent == 1 ? "." : "s."));
        }
    }

    private void sendCurrentLocationByInReachEmailAsync() {
        if (inReachEmailSendInProgress) {
            return;
        }
        inReachEmailSendInProgress = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendCurrentLocationByInReachEmail();
                } finally {
                    inReachEmailSendInProgress = false;
                }
            }
        }).start();
    }

    private void sendCurrentLocationByInReachEmail() {
        // Checked again on the worker thread because the local inReach link may have become able
        // to send since the tick was scheduled.
        if (localInReachCanSend()) {
            return;
        }
        Location location = freshLocation();
        if (location == null) {
            broadcastStatus("Waiting for a fresh location fix before sending inReach email ping.");
            return;
        }
        // Saved and broadcast before any email goes out, labelled "InReach", so the local map
        // shows the fix even if every send fails.
        PersonLocation me = new PersonLocation(
                TrackerStore.getSelfPhoneOrFallback(this),
                location.getLatitude(),
                location.getLongitude(),
                System.currentTimeMillis(),
                true,
                "InReach",
                batteryPercent(),
                isBatteryCharging());
        TrackerStore.saveLocation(this, me);
        sendBroadcast(new Intent("com.ralrotro.app.LOCATIONS_CHANGED"));

        int sent = 0;
        int skipped = 0;
        // Every stored mate is visited, and each one that does not qualify is counted as skipped;
        // each email gets its own random message id.
        for (MemberConfig member : TrackerStore.getMemberConfigs(this)) {
            if (!canSendServerInReachEmail(member)) {
                skipped++;
                continue;
            }
            String payload = InReachConnectionService.buildInReachPayload(
                    this,
                    "iremail-loc-" + UUID.randomUUID().toString(),
                    "",
                    false,
                    me);
            if (InternetTransport.sendInReachEmail(this, member.inreachEmail.trim(), payload, member.name)) {
                sent++;
                TrackerStore.addInReachLog(this, "Coordinate server email", "to " + member.name + " <" + member.inreachEmail.trim() + ">: "
                        + InReachConnectionService.describeInReachPayload(payload));
            } else {
                skipped++;
                TrackerStore.addInReachLog(this, "Coordinate server email failed", "to " + member.name + " <" + member.inreachEmail.trim() + ">: "
                        + InReachConnectionService.describeInReachPayload(payload));
            }
        }
        // A successful send outranks any skips in the status; nothing is broadcast when there are
        // no mates at all.
        if (sent > 0) {
            broadcastStatus("Coordinate sent by server email to " + sent + " inReach mate" + (sent == 1 ? "." : "s."));
        } else if (skipped > 0) {
            broadcastStatus("No reachable inReach email mates for server email ping.");
        }
    }

    /**
     * True only when all four stored inReach settings hold; the email fallback runs only while
     * this is false.
     */
    private boolean localInReachCanSend() {
        return TrackerStore.isInReachConfigured(this)
                && TrackerStore.isInReachChannelEnabled(this)
                && TrackerStore.isInReachPingEnabled(this)
                && TrackerStore.isInReachAvailable(this);
    }

    private boolean hasServerInReachRecipients() {
        for (MemberConfig member : TrackerStore.getMemberConfigs(this)) {
            if (canSendServerInReachEmail(member)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Relies on MemberConfig never holding a null `inreachEmail`; only an "accepted" mate flagged
     * available with a non-blank address qualifies.
     */
    private boolean canSendServerInReachEmail(MemberConfig member) {
        return member != null
                && "accepted".equals(member.status)
                && member.inreachAvailable
                && !member.inreachEmail.trim().isEmpty();
    }

    /**
     * On success it stores the fix as the self location, tagged with the channel name, and
     * notifies listeners; the caller then reads `lastLocation` itself.
     */
    private boolean prepareLocationForPing(String channelName) {
        Location location = freshLocation();
        if (location == null) {
            broadcastStatus("Waiting for a fresh location fix before sending " + channelName + " ping.");
            return false;
        }
        TrackerStore.saveLocation(this, new PersonLocation(
                TrackerStore.getSelfPhoneOrFallback(this),
                location.getLatitude(),
                location.getLongitude(),
                System.currentTimeMillis(),
                true,
                channelName,
                batteryPercent(),
                isBatteryCharging()
        ));
        sendBroadcast(new Intent("com.ralrotro.app.LOCATIONS_CHANGED"));
        return true;
    }

    private int batteryPercent() {
        // Passing a null receiver returns the current sticky battery broadcast without registering
        // anything.
        Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) {
            return -1;
        }
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return -1;
        }
        // Scales the raw level to a percentage and clamps it to 0–100; for example, level 45 at
        // scale 50 gives round(90.0) = 90.
        return Math.max(0, Math.min(100, Math.round(level * 100f / scale)));
    }

    private boolean isBatteryCharging() {
        Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) {
            return false;
        }
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging, since it is normally still on the charger.
        return status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    @SuppressWarnings("MissingPermission")
    private Location freshLocation() {
        // Fast path: a fix under two minutes old is returned without touching the location
        // providers.
        synchronized (locationLock) {
            if (isFresh(lastLocation)) {
                return lastLocation;
            }
        }

        // Re-registers the periodic updates, in case permission was granted after start, and asks
        // both providers for a single fix to speed up getting a new one.
        requestLocationUpdates();
        requestSingleFreshFix(LocationManager.NETWORK_PROVIDER);
        requestSingleFreshFix(LocationManager.GPS_PROVIDER);

        long deadline = System.currentTimeMillis() + LOCATION_WAIT_MS;
        synchronized (locationLock) {
            while (!isFresh(lastLocation) && System.currentTimeMillis() < deadline) {
                try {
                    // Waits in slices of at most 1 s and at least 1 ms, so the deadline is
                    // rechecked even if no notify arrives; an interrupt just restarts the loop.
                    locationLock.wait(Math.min(1000L, Math.max(1L, deadline - System.currentTimeMillis())));
                } catch (InterruptedException ignored) {
                }
            }
            // Null means no fresh fix arrived within 25 s, and every caller turns that into a
            // "waiting for a fresh location fix" status.
            return isFresh(lastLocation) ? lastLocation : null;
        }
    }

    @SuppressWarnings("MissingPermission")
    private void requestSingleFreshFix(String provider) {
        // Skipped quietly when there is no manager or no permission; `requestLocationUpdates()`
        // has already broadcast the permission message.
        if (locationManager == null || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            locationManager.requestSingleUpdate(provider, listener, handler.getLooper());
        } catch (SecurityException | IllegalArgumentException ignored) {
        }
    }

    private boolean isFresh(Location location) {
        if (location == null) {
            return false;
        }
        // A fix with no timestamp (0 or less) is treated as taken just now, so it always counts as
        // fresh.
        long locationTime = location.getTime() > 0 ? location.getTime() : System.currentTimeMillis();
        return System.currentTimeMillis() - locationTime <= FRESH_LOCATION_MS;
    }

    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (location == null) {
            return false;
        }
        if (currentBestLocation == null) {
            return true;
        }
        // Compares only the timestamps, not accuracy; equal times favour the first argument.
        return location.getTime() >= currentBestLocation.getTime();
    }

    private void broadcastStatus(String message) {
        // Shares the location-change action, so receivers refresh either way and show a message
        // only when the `status_message` extra is present.
        Intent intent = new Intent("com.ralrotro.app.LOCATIONS_CHANGED");
        intent.putExtra("status_message", message);
        sendBroadcast(intent);
    }

    private Notification buildNotification(String text) {
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for
        // PendingIntents on newer Android versions.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // The channel id applies only on O and later; the older builder takes no channel.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);

        return builder
                .setContentTitle("MapMates")
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_megaphone)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    private void createNotificationChannel() {
        // Channels exist only on Android O and later, so earlier versions skip this entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Location sharing",
                NotificationManager.IMPORTANCE_LOW
        );
        // Low importance keeps the ongoing sharing notification silent.
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }
}
