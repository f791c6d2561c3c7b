/*
 * Exchanges encrypted JSON with a configured sync server over HTTP POST. Each exchange first
 * fetches the server's public key from a /public-key address beside the sync URL. It then encrypts
 * the request for that key, adds the app's own public key in clear, and decrypts the server's
 * answer, which must be flagged "enc", with the same key. The main sync uploads TrackerStore's
 * export and feeds the answer back into TrackerStore, the relayed-message handler and the invite
 * list, then broadcasts a locations-changed intent. The volatile lastError is shared by every
 * thread and holds the latest failure reason.
 */
package com.ralrotro.app;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

final class SyncManager {
    private static final String TAG = "MapMatesSync";
    /**
     * Written by sync and fetchServerPublicKey on whichever thread runs them and read through
     * lastError(). It is volatile so another thread sees the latest write, and it is empty after a
     * successful sync.
     */
    private static volatile String lastError = "";

    private SyncManager() {
    }

    /**
     * Fire-and-forget variant. It returns quietly when sync is off or no URL is set, and otherwise
     * runs sync on a new thread with false as the export flag. Nothing reports the outcome except
     * lastError.
     */
    static void syncAsync(final Context context) {
        final Context app = context.getApplicationContext();
        if (!TrackerStore.isSyncEnabled(app)) return;
        final String url = normalizeUrl(TrackerStore.getSyncUrl(app));
        if (url == null || url.trim().isEmpty()) return;
        new Thread(new Runnable() {
            public void run() {
                sync(app, url.trim(), false);
            }
        }).start();
    }

    /**
     * Blocking variant that runs the whole exchange on the calling thread and returns whether it
     * succeeded. Precondition failures set lastError here, and sync sets it in every other case.
     * It passes true as the export flag, unlike syncAsync.
     */
    static boolean syncNow(Context context) {
        Context app = context.getApplicationContext();
        if (!TrackerStore.isSyncEnabled(app)) {
            lastError = "Server sync is off";
            return false;
        }
        String url = normalizeUrl(TrackerStore.getSyncUrl(app));
        if (url == null || url.trim().isEmpty()) {
            lastError = "Server URL is empty";
            return false;
        }
        return sync(app, url.trim(), true);
    }

    static String lastError() {
        return lastError == null ? "" : lastError;
    }

    /**
     * Three-valued answer from the lookup-profile endpoint. True or false comes from the decrypted
     * "registered" field, and a missing field counts as false. Null means unknown: sync off, no
     * URL, no usable server key, a non-200 status, an unencrypted answer or any exception. Unlike
     * sync, it does not clear lastError first.
     */
    static Boolean isRegisteredProfile(Context context, String phone) {
        Context app = context.getApplicationContext();
        if (!TrackerStore.isSyncEnabled(app)) return null;
        String url = normalizeUrl(TrackerStore.getSyncUrl(app));
        if (url == null || url.trim().isEmpty()) return null;
        HttpURLConnection connection = null;
        String serverPublicKey = fetchServerPublicKey(app, url);
        if (!CryptoBox.hasPublicKey(serverPublicKey)) return null;
        try {
            JSONObject request = new JSONObject();
            request.put("phone", phone);
            request.put("time", System.currentTimeMillis());
            JSONObject encrypted = CryptoBox.encrypt(app, serverPublicKey, request.toString());
            encrypted.put("senderPublicKey", CryptoBox.publicKey(app));
            byte[] body = encrypted.toString().getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(endpointUrl(url, "lookup-profile")).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream output = connection.getOutputStream();
            output.write(body);
            output.close();
            if (connection.getResponseCode() != 200) return null;
            JSONObject response = new JSONObject(readAll(connection.getInputStream()));
            if (!response.optBoolean("enc", false)) return null;
            response = new JSONObject(CryptoBox.decrypt(app, serverPublicKey, response));
            return response.optBoolean("registered", false);
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Posts an encrypted invite for toPhone carrying this device's name, phone, Bluetooth name and
     * public key. It returns true only on HTTP 200 and never reads the response body. Any failure,
     * including a missing server key, gives false.
     */
    static boolean savePendingInvite(Context context, String toPhone) {
        Context app = context.getApplicationContext();
        if (!TrackerStore.isSyncEnabled(app)) return false;
        String url = normalizeUrl(TrackerStore.getSyncUrl(app));
        if (url == null || url.trim().isEmpty()) return false;
        HttpURLConnection connection = null;
        String serverPublicKey = fetchServerPublicKey(app, url);
        if (!CryptoBox.hasPublicKey(serverPublicKey)) return false;
        try {
            JSONObject request = new JSONObject();
            request.put("toPhone", toPhone);
            request.put("fromName", TrackerStore.getSelfName(app));
            request.put("fromPhone", TrackerStore.getSelfPhone(app));
            request.put("bluetoothName", BluetoothIdentity.getLocalName(app));
            request.put("publicKey", CryptoBox.publicKey(app));
            request.put("time", System.currentTimeMillis());
            JSONObject encrypted = CryptoBox.encrypt(app, serverPublicKey, request.toString());
            encrypted.put("senderPublicKey", CryptoBox.publicKey(app));
            byte[] body = encrypted.toString().getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(endpointUrl(url, "pending-invite")).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream output = connection.getOutputStream();
            output.write(body);
            output.close();
            return connection.getResponseCode() == 200;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Makes the address end in /sync, adding a slash only when one is missing: h/api and h/api/
     * both become h/api/sync, and h/api/sync is kept. Null or blank input gives an empty string,
     * never null.
     */
    static String normalizeUrl(String url) {
        if (url == null) return "";
        url = url.trim();
        if (url.isEmpty()) return "";
        if (url.endsWith("/sync")) return url;
        if (url.endsWith("/")) return url + "sync";
        return url + "/sync";
    }

    /**
     * Swaps the trailing /sync for another endpoint, so h/api/sync with lookup-profile gives
     * h/api/lookup-profile. Any other URL gets the endpoint appended after a single slash.
     */
    static String endpointUrl(String url, String endpoint) {
        if (url.endsWith("/sync")) {
            return url.substring(0, url.length() - "/sync".length()) + "/" + endpoint;
        }
        if (url.endsWith("/")) {
            return url + endpoint;
        }
        return url + "/" + endpoint;
    }

    /**
     * Runs one full exchange: export local state, fetch the key, encrypt and POST, then decrypt
     * and import the answer. It returns true only when every step succeeds, and any failure leaves
     * a short reason in lastError.
     */
    private static boolean sync(Context context, String url, boolean broadcastMessage) {
        HttpURLConnection connection = null;
        try {
            URL target = new URL(url);
            JSONObject payload = TrackerStore.exportSyncPayload(context, broadcastMessage);
            // Cleared before the key fetch so that any message written during the fetch is the one
            // reported. The check below fills in a default only when the fetch left no message.
            lastError = "";
            String serverPublicKey = fetchServerPublicKey(context, url);
            if (!CryptoBox.hasPublicKey(serverPublicKey)) {
                if (lastError == null || lastError.trim().isEmpty()) lastError = "Server public key unavailable";
                return false;
            }
            JSONObject encrypted = CryptoBox.encrypt(context, serverPublicKey, payload.toString());
            encrypted.put("senderPublicKey", CryptoBox.publicKey(context));
            byte[] body = encrypted.toString().getBytes("UTF-8");
            connection = (HttpURLConnection) target.openConnection();
            connection.setRequestMethod("POST");
            // Longer timeouts than the lookup and invite calls: 15 s to connect and 25 s to read,
            // against 8 s and 12 s.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(25000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream output = connection.getOutputStream();
            output.write(body);
            output.close();
            if (connection.getResponseCode() != 200) {
                lastError = "HTTP " + connection.getResponseCode();
                Log.w(TAG, "Sync " + lastError);
                return false;
            }
            String response = readAll(connection.getInputStream());
            JSONObject responseObject = new JSONObject(response);
            // A plain-text answer is refused even when the status is 200.
            if (!responseObject.optBoolean("enc", false)) {
                lastError = "Server answer not encrypted";
                return false;
            }
            String decrypted = CryptoBox.decrypt(context, serverPublicKey, responseObject);
            responseObject = new JSONObject(decrypted);
            // The coordinate import runs first, and its result only chooses the broadcast's status
            // text. Messages and invites are then read from the same decrypted object. An
            // exception in any of these steps goes to the catch, which stores the exception's
            // simple class name in lastError.
            boolean imported = TrackerStore.importSyncPayload(context, responseObject);
            importRelayedMessages(context, responseObject);
            importPendingInvites(context, responseObject);
            Intent localBroadcast = new Intent("com.ralrotro.app.LOCATIONS_CHANGED");
            localBroadcast.putExtra("status_message", imported ? "Updated Mate coordinates from MapMates server." : "Synced with MapMates server.");
            context.sendBroadcast(localBroadcast);
            lastError = "";
            return true;
        } catch (Exception e) {
            lastError = e.getClass().getSimpleName();
            Log.w(TAG, "Sync failed: " + lastError);
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Adds each pendingInvites entry whose fromPhone is non-blank, using the phone as the name
     * when fromName is missing; entries that are not objects are skipped. One notification that
     * opens SettingsActivity then covers the whole batch, worded by count, e.g. "3 Mate invites
     * are ready to accept."
     */
    private static void importPendingInvites(Context context, JSONObject response) {
        JSONArray invites = response.optJSONArray("pendingInvites");
        if (invites == null) return;
        int added = 0;
        for (int i = 0; i < invites.length(); i++) {
            JSONObject item = invites.optJSONObject(i);
            if (item == null) continue;
            String phone = item.optString("fromPhone", "");
            if (phone.trim().isEmpty()) continue;
            TrackerStore.addIncomingInvite(
                    context,
                    item.optString("fromName", phone),
                    phone,
                    item.optString("bluetoothName", ""),
                    item.optString("publicKey", "")
            );
            added++;
        }
        if (added > 0) {
            Intent intent = new Intent(context, SettingsActivity.class);
            AppNotifier.show(
                    context,
                    "MapMates invite pending",
                    added == 1 ? "A Mate invite is ready to accept." : (added + " Mate invites are ready to accept."),
                    intent,
                    85,
                    R.drawable.ic_megaphone
            );
        }
    }

    /**
     * Decodes each entry's payload field from Base64 (NO_WRAP) into UTF-8 JSON text and passes it
     * to MessagePayloadHandler with "Internet" as the source. Errors are caught per message, so
     * one bad entry stops neither the loop nor the sync.
     */
    private static void importRelayedMessages(Context context, JSONObject response) {
        JSONArray messages = response.optJSONArray("relayedMessages");
        if (messages == null) return;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message == null) continue;
            try {
                String encoded = message.optString("payload", "");
                String payloadJson = new String(Base64.decode(encoded, Base64.NO_WRAP), "UTF-8");
                MessagePayloadHandler.handle(context, payloadJson, "Internet");
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Issues a default GET to the /public-key sibling of the URL: h/api/sync gives
     * h/api/public-key, and other URLs get /public-key appended. It returns the publicKey field,
     * or an empty string otherwise. Only a non-200 status or an exception records a reason in
     * lastError.
     */
    static String fetchServerPublicKey(Context context, String url) {
        HttpURLConnection keyConnection = null;
        try {
            String keyUrl = url.endsWith("/sync")
                    ? url.substring(0, url.length() - "/sync".length()) + "/public-key"
                    : url + "/public-key";
            keyConnection = (HttpURLConnection) new URL(keyUrl).openConnection();
            keyConnection.setConnectTimeout(12000);
            keyConnection.setReadTimeout(12000);
            if (keyConnection.getResponseCode() != 200) {
                lastError = "public-key HTTP " + keyConnection.getResponseCode();
                return "";
            }
            return new JSONObject(readAll(keyConnection.getInputStream())).optString("publicKey", "");
        } catch (Exception e) {
            lastError = "public-key " + e.getClass().getSimpleName();
            return "";
        } finally {
            if (keyConnection != null) keyConnection.disconnect();
        }
    }

    /**
     * Reads to end of stream in 8 KB chunks, closes the stream, and decodes all bytes at once.
     * Decoding in one pass keeps multi-byte UTF-8 characters that straddle a chunk boundary
     * intact.
     */
    private static String readAll(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        input.close();
        return new String(output.toByteArray(), "UTF-8");
    }
}
