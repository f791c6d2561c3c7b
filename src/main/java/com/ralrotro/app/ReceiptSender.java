/*
 * Sends a delivery or read receipt for a message back to the given phone. The payload is a
 * prefixed JSON object with the message id, the status and this device's own phone. It is always
 * pushed over the internet transport and also over Bluetooth, with a data SMS added under one
 * condition. sendAsync runs the same work on a new thread.
 */
package com.ralrotro.app;

import android.content.Context;
import android.content.pm.PackageManager;

import java.nio.charset.Charset;
import java.util.Collections;

import org.json.JSONObject;

final class ReceiptSender {
    private ReceiptSender() {}

    static void sendAsync(Context context, final String phone, final String messageId, final String status) {
        // The application context keeps the background thread from holding on to an activity.
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                send(app, phone, messageId, status);
            }
        }).start();
    }

    static void send(Context context, String phone, String messageId, String status) {
        // A null or blank phone or message id is dropped silently, and nothing is sent.
        if (phone == null || phone.trim().isEmpty() || messageId == null || messageId.trim().isEmpty()) return;
        try {
            JSONObject json = new JSONObject();
            json.put("id", messageId);
            json.put("status", status);
            json.put("fromPhone", TrackerStore.getSelfPhone(context));
            byte[] data = ("MAPMATESRECEIPT:" + json.toString()).getBytes(Charset.forName("UTF-8"));

            InternetTransport.send(context, Collections.singletonList(phone), data);
            // A data SMS is sent only when the Bluetooth send returns a non-empty list and
            // SEND_SMS is granted. The internet transport's result is not checked.
            if (!BluetoothTransport.send(context, Collections.singletonList(phone), data).isEmpty()
                    && context.checkSelfPermission(android.Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                DataSmsTransport.send(phone, data);
            }
        } catch (Exception ignored) {}
    }
}
