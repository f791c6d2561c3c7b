/*
 * Posts encrypted JSON requests to the configured sync server. send relays one Base64 payload per
 * phone to the relay-message endpoint, and sendInReachEmail asks the inreach-email endpoint to
 * mail a payload. Both build a plain JSONObject and hand it to post, which resolves the server
 * URL, fetches the server public key, stamps the time, encrypts the request, attaches this phone's
 * public key and sends a POST. Only an HTTP 200 counts as success; a missing URL or key, or any
 * exception, counts as failure.
 */
package com.ralrotro.app;

import android.content.Context;
import android.util.Base64;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Hands payloads to the MapMates server, which relays them to the recipient phone in its next
 * sync reply (relayedMessages), and asks the server to mail an inReach address. Requests go out
 * like SyncManager.savePendingInvite: encrypted to the server key, with senderPublicKey.
 */
final class InternetTransport {
    private InternetTransport() {
    }

    /** Returns the phones whose payload the server did not take. */
    static List<String> send(Context context, List<String> phones, byte[] data) {
        // Each phone is tried on its own, so one failure does not stop the rest; a phone lands
        // here on a non-200 reply, a missing URL or key, or any exception.
        List<String> notSent = new ArrayList<>();
        for (String phone : phones) {
            try {
                JSONObject request = new JSONObject();
                request.put("toPhone", phone);
                request.put("fromPhone", TrackerStore.getSelfPhone(context));
                request.put("payload", Base64.encodeToString(data, Base64.NO_WRAP));
                if (!post(context, "relay-message", request)) notSent.add(phone);
            } catch (Exception e) {
                notSent.add(phone);
            }
        }
        return notSent;
    }

    static boolean sendInReachEmail(Context context, String email, String payload, String name) {
        try {
            JSONObject request = new JSONObject();
            request.put("to", email);
            request.put("name", name);
            request.put("payload", payload);
            request.put("fromPhone", TrackerStore.getSelfPhone(context));
            request.put("fromName", TrackerStore.getSelfName(context));
            return post(context, "inreach-email", request);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns false before any connection is opened when the sync URL normalizes to empty or the
     * fetched key fails CryptoBox.hasPublicKey.
     */
    private static boolean post(Context context, String endpoint, JSONObject request) throws Exception {
        Context app = context.getApplicationContext();
        String url = SyncManager.normalizeUrl(TrackerStore.getSyncUrl(app));
        if (url.isEmpty()) return false;
        String serverPublicKey = SyncManager.fetchServerPublicKey(app, url);
        if (!CryptoBox.hasPublicKey(serverPublicKey)) return false;
        // The time is added before encryption, so it travels inside the encrypted body; it also
        // changes the caller's request object.
        request.put("time", System.currentTimeMillis());
        JSONObject encrypted = CryptoBox.encrypt(app, serverPublicKey, request.toString());
        // senderPublicKey sits beside the encrypted fields in plain form, outside the encrypted
        // body.
        encrypted.put("senderPublicKey", CryptoBox.publicKey(app));
        HttpURLConnection connection = (HttpURLConnection) new URL(SyncManager.endpointUrl(url, endpoint)).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream output = connection.getOutputStream();
            output.write(encrypted.toString().getBytes("UTF-8"));
            output.close();
            // Any status other than 200, redirects and 204 included, is reported as not taken.
            return connection.getResponseCode() == 200;
        } finally {
            // Runs after the response code is read or after an exception, so the connection is
            // released on every path.
            connection.disconnect();
        }
    }
}
