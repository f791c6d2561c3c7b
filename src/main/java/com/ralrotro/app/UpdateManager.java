/*
 * Checks a JSON descriptor at /app/latest.json under the sync server's base address and compares
 * its versionCode with the installed one. The background path runs at most once per six hours,
 * stored in the shared "tracker" preferences, and posts at most one notification per new version.
 * The user path asks for install permission where needed, then downloads the package into
 * UpdateApkProvider's cache file. It checks that the package name and signatures match this app,
 * then opens the system installer on the provider URI. Worker threads do the network work and post
 * toasts and the install intent to the UI thread.
 */
package com.ralrotro.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

final class UpdateManager {
    private static final String PREFS = "tracker";
    private static final String KEY_LAST_UPDATE_CHECK = "last_update_check";
    private static final String KEY_LAST_NOTIFIED_VERSION = "last_notified_update_version";
    /**
     * Six hours between background checks: 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    private static final long CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L;

    private UpdateManager() {
    }

    /**
     * The check time is saved before any network call, so a failed check still waits the full
     * interval before the next try. A missing versionCode reads as 0 and never exceeds the
     * installed code, and every error is swallowed.
     */
    static void checkAndNotifyAsync(final Context context) {
        long now = System.currentTimeMillis();
        long last = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_LAST_UPDATE_CHECK, 0);
        if (now - last < CHECK_INTERVAL_MS) return;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(KEY_LAST_UPDATE_CHECK, now).apply();
        new Thread(new Runnable() {
            public void run() {
                try {
                    String base = baseUrl(context);
                    JSONObject meta = new JSONObject(readUrl(base + "/app/latest.json"));
                    int latestCode = meta.optInt("versionCode", 0);
                    String latestName = meta.optString("versionName", "");
                    if (latestCode <= currentVersionCode(context)) return;
                    int lastNotified = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_LAST_NOTIFIED_VERSION, 0);
                    // Notifies once per version. With 12 installed and 14 latest, a recorded 14
                    // makes it return; otherwise 14 is stored first and then the notification is
                    // shown.
                    if (lastNotified >= latestCode) return;
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_LAST_NOTIFIED_VERSION, latestCode).apply();
                    Intent intent = new Intent(context, SettingsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AppNotifier.show(
                            context,
                            "MapMates update available",
                            latestName.isEmpty() ? "Tap to download the latest version." : ("Tap to download " + latestName + "."),
                            intent,
                            87,
                            R.drawable.ic_megaphone
                    );
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    /**
     * From Android 8 the app needs the user's permission to install packages. Without it, this
     * opens that settings screen and stops, and the user must tap again.
     */
    static void checkAndInstall(final Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(activity, "Allow MapMates to install updates, then tap Check for update again.", Toast.LENGTH_LONG).show();
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
            return;
        }
        toast(activity, "Checking for MapMates update...");
        new Thread(new Runnable() {
            public void run() {
                try {
                    String base = baseUrl(activity);
                    JSONObject meta = new JSONObject(readUrl(base + "/app/latest.json"));
                    int latestCode = meta.optInt("versionCode", 0);
                    String latestName = meta.optString("versionName", "");
                    int currentCode = currentVersionCode(activity);
                    if (latestCode <= currentCode) {
                        toast(activity, "MapMates is already up to date.");
                        return;
                    }
                    // Storing the version here makes the background check's lastNotified test skip
                    // an update the user has already started.
                    activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_LAST_NOTIFIED_VERSION, latestCode).apply();
                    toast(activity, "Downloading MapMates " + latestName + "...");
                    File apk = UpdateApkProvider.apkFile(activity);
                    // apkPath is appended to the base address and defaults to /app/MapMates.apk.
                    // Each download overwrites the previous cache file.
                    download(base + meta.optString("apkPath", "/app/MapMates.apk"), apk);
                    // Installation starts only if verification does not throw. A mismatch deletes
                    // the file and surfaces as "Update failed: SecurityException".
                    verifyPackage(activity, apk);
                    install(activity);
                } catch (Exception e) {
                    toast(activity, "Update failed: " + e.getClass().getSimpleName());
                }
            }
        }).start();
    }

    /**
     * Reuses the sync setting: normalizeUrl adds /sync and this strips it again, so h/api and
     * h/api/ both give h/api.
     */
    private static String baseUrl(Context context) {
        String syncUrl = SyncManager.normalizeUrl(TrackerStore.getSyncUrl(context));
        if (syncUrl.endsWith("/sync")) return syncUrl.substring(0, syncUrl.length() - "/sync".length());
        return syncUrl;
    }

    @SuppressWarnings("deprecation")
    private static void verifyPackage(Context context, File apk) throws Exception {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        if (archive == null
                || !context.getPackageName().equals(archive.packageName)
                || archive.signatures == null
                || archive.signatures.length == 0
                || !Arrays.equals(archive.signatures, installed.signatures)) {
            apk.delete();
            throw new SecurityException("Update package does not match installed app");
        }
    }

    private static int currentVersionCode(Context context) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // From Android 9 the long version code is cast to int, which keeps its low 32 bits, the
        // classic versionCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return (int) info.getLongVersionCode();
        return info.versionCode;
    }

    private static String readUrl(String url) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(12000);
            // A non-200 status becomes an exception, so callers handle it in the same catch as
            // network errors.
            if (connection.getResponseCode() != 200) throw new IllegalStateException("HTTP " + connection.getResponseCode());
            return new String(readAll(connection.getInputStream()), "UTF-8");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Streams the body straight into the file in 8 KB chunks. The read timeout is 60 s, against 12
     * s for the descriptor.
     */
    private static void download(String url, File output) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(60000);
            if (connection.getResponseCode() != 200) throw new IllegalStateException("HTTP " + connection.getResponseCode());
            try (InputStream input = connection.getInputStream(); FileOutputStream out = new FileOutputStream(output)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) out.write(buffer, 0, count);
            }
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Returns raw bytes; readUrl decodes them as UTF-8.
     */
    private static byte[] readAll(InputStream input) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) out.write(buffer, 0, count);
        input.close();
        return out.toByteArray();
    }

    /**
     * Posted to the UI thread. The read-URI grant is what lets the installer open the cache file
     * through UpdateApkProvider.
     */
    private static void install(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(UpdateApkProvider.apkUri(), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * The callers run on worker threads, and a toast must be shown from the UI thread, so the
     * message is posted there.
     */
    private static void toast(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
