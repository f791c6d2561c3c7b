/*
 * Sends user messages, location requests and InReach profile updates to mates over several
 * transports at once and reports what happened through toasts and saved message records. Each
 * recipient gets its own JSON envelope: a header naming the sender and recipient, with the content
 * either encrypted to the recipient's public key or merged in as plaintext. The envelope goes out
 * over Internet and Bluetooth, and by data SMS when Bluetooth fails and permission allows. The
 * Async variants run the blocking work on a new thread and call back on the UI thread. No state is
 * shared between calls except what TrackerStore persists.
 */
package com.ralrotro.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

final class MessageSender {
    /**
     * Longest message text kept after trimming; for example, a 150-character message is cut to its
     * first 120 characters before any envelope is built.
     */
    static final int MAX_MESSAGE_TEXT_CHARS = 120;
    /**
     * Wait of 30,000 ms between consecutive profile SMS sends in one broadcast; none follows the
     * last send.
     */
    private static final long INREACH_PROFILE_SMS_SPACING_MS = 30L * 1000L;
    /**
     * Cooldown of 300,000 ms (5 minutes) passed to TrackerStore when the profile says InReach is
     * available.
     */
    private static final long INREACH_PROFILE_ON_SMS_COOLDOWN_MS = 5L * 60L * 1000L;
    /**
     * Cooldown of 1,800,000 ms (30 minutes) used when InReach is unavailable, so "off" profiles
     * are re-sent by SMS less often than "on" ones.
     */
    private static final long INREACH_PROFILE_OFF_SMS_COOLDOWN_MS = 30L * 60L * 1000L;

    /**
     * Completion hook for the Async senders; it is invoked on the UI thread and only when the
     * context passed in is an Activity.
     */
    interface Callback {
        void onComplete();
    }

    private MessageSender() {
    }

    /**
     * A null or blank phone yields an empty recipient list, so send shows "No recipients
     * configured." unless the text is empty, which is checked first.
     */
    static void sendDirect(Context context, String phone, String text) {
        List<String> recipients = new ArrayList<>();
        if (phone != null && !phone.trim().isEmpty()) {
            recipients.add(phone.trim());
        }
        send(context, recipients, text, false);
    }

    /**
     * The callback fires after sendLocationRequest returns, whether or not the request reached
     * anyone.
     */
    static void sendLocationRequestAsync(Context context, String phone, Callback callback) {
        new Thread(new Runnable() {
            public void run() {
                sendLocationRequest(context, phone);
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            if (callback != null) {
                                callback.onComplete();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The request is sent with plaintext fallback off, so a mate without a stored public key makes
     * sendStructured throw and the catch shows the failure toast. The success toast depends only
     * on whether any transport label was recorded.
     */
    static void sendLocationRequest(Context context, String phone) {
        if (phone == null || phone.trim().isEmpty()) {
            toast(context, "No mate selected.");
            return;
        }
        try {
            JSONObject content = new JSONObject();
            content.put("type", "location_request");
            content.put("text", "Location update requested");
            content.put("requestedAt", System.currentTimeMillis());
            DeliveryResult delivery = sendStructured(context, phone.trim(), content, false, false);
            toast(context, delivery.delivery.isEmpty() ? "Could not request location update." : "Location update requested.");
        } catch (Exception error) {
            toast(context, "Could not request location update.");
        }
    }

    /**
     * Sends one separately addressed envelope per stored member, with the group flag set so
     * receivers can tell it apart from a direct message.
     */
    static void sendGroup(Context context, String text) {
        send(context, TrackerStore.getMembers(context), text, true);
    }

    static void sendDirectAsync(final Context context, final String phone, final String text, final Callback callback) {
        new Thread(new Runnable() {
            public void run() {
                sendDirect(context, phone, text);
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            if (callback != null) {
                                callback.onComplete();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    static void sendGroupAsync(final Context context, final String text, final Callback callback) {
        new Thread(new Runnable() {
            public void run() {
                sendGroup(context, text);
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            if (callback != null) {
                                callback.onComplete();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Includes SMS by default; the SMS part is still subject to the per-recipient cooldown check.
     */
    static void broadcastInReachProfileAsync(Context context) {
        broadcastInReachProfileAsync(context, true);
    }

    /**
     * Runs on a named thread because the SMS loop can sleep 30 seconds between recipients.
     */
    static void broadcastInReachProfileAsync(final Context context, final boolean includeSms) {
        new Thread(new Runnable() {
            public void run() {
                broadcastInReachProfile(context, includeSms);
            }
        }, "MapMates-inreach-profile-broadcast").start();
    }

    static void broadcastInReachProfile(Context context) {
        broadcastInReachProfile(context, true);
    }

    /**
     * Only members whose status is exactly "accepted" and whose phone is not blank receive the
     * profile. With no such members the method returns before reading any InReach settings.
     */
    static void broadcastInReachProfile(Context context, boolean includeSms) {
        List<MemberConfig> members = TrackerStore.getMemberConfigs(context);
        List<String> phones = new ArrayList<>();
        for (MemberConfig member : members) {
            if (!"accepted".equals(member.status) || member.phone.trim().isEmpty()) {
                continue;
            }
            phones.add(member.phone.trim());
        }
        if (phones.isEmpty()) {
            return;
        }
        try {
            JSONObject profile = new JSONObject();
            profile.put("type", "profile_update");
            // The email is blanked when InReach is not configured, and availability needs both
            // configured and available. This lets receivers clear a stale address.
            profile.put("inreachEmail", TrackerStore.isInReachConfigured(context) ? TrackerStore.getSelfInReachEmail(context) : "");
            profile.put("inreachAvailable", TrackerStore.isInReachConfigured(context) && TrackerStore.isInReachAvailable(context));
            profile.put("inreachLastSeen", TrackerStore.getInReachLastSeen(context));
            profile.put("updatedAt", System.currentTimeMillis());
            // These are read back from the profile so the SMS cooldown check and the sent marker
            // use the same values that went into the payload.
            boolean inreachAvailable = profile.optBoolean("inreachAvailable", false);
            String inreachEmail = profile.optString("inreachEmail", "");

            List<String> bluetoothPhones = new ArrayList<>();
            List<String> smsPhones = new ArrayList<>();
            List<byte[]> bluetoothPayloads = new ArrayList<>();
            List<byte[]> smsPayloads = new ArrayList<>();
            long now = System.currentTimeMillis();
            // For example, with InReach available a recipient texted two minutes ago is within the
            // 5-minute window, and TrackerStore decides whether to skip them.
            long cooldownMs = inreachAvailable ? INREACH_PROFILE_ON_SMS_COOLDOWN_MS : INREACH_PROFILE_OFF_SMS_COOLDOWN_MS;
            for (String phone : phones) {
                byte[] payload;
                try {
                    // Each recipient's payload is encrypted to that recipient's key, so one
                    // profile object produces a different payload per phone.
                    payload = addressedControlPayload(context, phone, profile);
                } catch (Exception skipped) {
                    // Recipients whose payload cannot be built (e.g. no public key) are skipped.
                    continue;
                }
                bluetoothPhones.add(phone);
                bluetoothPayloads.add(payload);
                // The SMS list is a subset of the Bluetooth list, and each entry reuses the same
                // payload. A failing cooldown check drops only the SMS for that phone.
                if (includeSms) {
                    try {
                        if (TrackerStore.shouldSendInReachProfileSms(context, phone, inreachAvailable, inreachEmail, now, cooldownMs)) {
                            smsPhones.add(phone);
                            smsPayloads.add(payload);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            // Bluetooth goes to every recipient with a payload, with no cooldown, one recipient
            // per call.
            for (int i = 0; i < bluetoothPhones.size(); i++) {
                BluetoothTransport.send(context, Collections.singletonList(bluetoothPhones.get(i)), bluetoothPayloads.get(i));
            }
            // Without SEND_SMS nothing is texted and nothing is marked sent, so those phones stay
            // eligible on the next broadcast.
            if (context.checkSelfPermission(android.Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                for (int i = 0; i < smsPhones.size(); i++) {
                    DataSmsTransport.send(smsPhones.get(i), smsPayloads.get(i));
                    // The send is recorded right after each SMS with the current time, so the
                    // cooldown runs from when the text actually went out. For example, with three
                    // SMS recipients there are two 30-second waits, and the last mark lands about
                    // 60 seconds after the first.
                    TrackerStore.markInReachProfileSmsSent(context, smsPhones.get(i), inreachAvailable, inreachEmail, System.currentTimeMillis());
                    if (i < smsPhones.size() - 1) {
                        sleepQuietly(INREACH_PROFILE_SMS_SPACING_MS);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Validation order matters for the toast shown: empty text is reported before missing
     * recipients. The text is trimmed and clipped to MAX_MESSAGE_TEXT_CHARS once and is shared by
     * all recipients.
     */
    static void send(Context context, List<String> recipients, String text, boolean group) {
        String fullText = text == null ? "" : text.trim();
        if (fullText.isEmpty()) {
            toast(context, "Type a message first.");
            return;
        }
        if (fullText.length() > MAX_MESSAGE_TEXT_CHARS) {
            fullText = fullText.substring(0, MAX_MESSAGE_TEXT_CHARS);
        }
        if (recipients == null || recipients.isEmpty()) {
            toast(context, "No recipients configured.");
            return;
        }
        try {
            int internetCount = 0;
            int bluetoothCount = 0;
            int smsCount = 0;
            int inreachCount = 0;
            for (String toPhone : recipients) {
                // This id is placed in the header and in the saved record, so later status updates
                // and acknowledgements can find the same message.
                String messageId = UUID.randomUUID().toString();
                JSONObject header = new JSONObject();
                header.put("id", messageId);
                header.put("from", TrackerStore.getSelfName(context));
                header.put("fromPhone", TrackerStore.getSelfPhone(context));
                header.put("publicKey", CryptoBox.publicKey(context));
                header.put("time", System.currentTimeMillis());
                header.put("toPhone", toPhone);
                header.put("group", group);

                JSONObject content = new JSONObject();
                content.put("text", fullText);
                // The sender's last stored location, with battery if known, is attached to every
                // message. A battery of -1 means unknown and is left out.
                PersonLocation self = TrackerStore.getLocations(context).get(TrackerStore.getSelfPhoneOrFallback(context));
                if (self != null) {
                    content.put("lat", self.latitude);
                    content.put("lon", self.longitude);
                    content.put("locTime", self.timeMillis);
                    if (self.batteryPercent >= 0) {
                        content.put("battery", self.batteryPercent);
                        content.put("charging", self.batteryCharging);
                    }
                }
                // Plaintext fallback is on for user messages, so a mate without a public key still
                // gets the text unencrypted.
                DeliveryResult delivery = sendStructured(context, toPhone, content, group, true, header);
                // The InReach server email is tried only when the local InReach queue took nothing
                // for this message, so one message never goes out both ways.
                int inreachQueued = InReachConnectionService.enqueueUserMessage(context, toPhone, messageId, fullText, group);
                boolean inreachEmailSent = false;
                if (inreachQueued == 0) {
                    inreachEmailSent = sendServerInReachEmail(context, toPhone, messageId, fullText, group, self);
                }
                if (delivery.internetDelivered) {
                    internetCount++;
                }
                if (delivery.bluetoothDelivered) {
                    bluetoothCount++;
                }
                if (delivery.smsSent) {
                    smsCount++;
                }
                inreachCount += inreachQueued;
                if (inreachEmailSent) {
                    inreachCount++;
                }
                StringBuilder methodBuilder = new StringBuilder(delivery.delivery);
                if (inreachQueued > 0 || inreachEmailSent) {
                    appendDelivery(methodBuilder, "InReach");
                }
                // Status is chosen in this order: Bluetooth delivery gives "delivered", an
                // InReach-only queue gives "pending", and anything else gives "sent". For example,
                // Internet-only delivery gives "sent" with label "Internet". Queued for InReach
                // with Bluetooth also succeeding gives "delivered".
                boolean immediateDelivered = delivery.internetDelivered || delivery.bluetoothDelivered || delivery.smsSent;
                boolean queuedForInReach = inreachQueued > 0 && !inreachEmailSent && !delivery.internetDelivered && !delivery.smsSent;
                boolean deliveredBeforeAck = immediateDelivered || queuedForInReach || inreachEmailSent;
                String status = delivery.bluetoothDelivered
                        ? "delivered"
                        : queuedForInReach
                        ? "pending"
                        : "sent";
                // With no transport succeeding and nothing queued, the label is "Failed". The
                // record is first saved as "sent" and then overwritten to "failed" just below.
                String deliveryLabel = methodBuilder.length() == 0 ? "Failed" : methodBuilder.toString();
                TrackerStore.saveOutgoingMessage(context, new MapMateMessage(
                        messageId,
                        TrackerStore.getSelfName(context),
                        toPhone,
                        fullText,
                        System.currentTimeMillis(),
                        deliveryLabel,
                        delivery.bluetoothDelivered,
                        true,
                        status,
                        group
                ));
                if (!deliveredBeforeAck) {
                    TrackerStore.updateMessageStatus(context, messageId, "failed");
                }
            }
            // The summary counts recipients per transport, so one recipient reached by Internet
            // and Bluetooth adds to both counts. The InReach figure adds queued entries and server
            // emails.
            toast(context, "Message sent: " + internetCount + " Internet, " + bluetoothCount + " Bluetooth, " + smsCount + " SMS, " + inreachCount + " InReach pending.");
        } catch (Exception error) {
            toast(context, "Could not send message.");
        }
    }

    /**
     * Returns true only when the server email was actually sent. Each attempt that reaches the
     * send step, successful or failed, is written to the InReach log.
     */
    private static boolean sendServerInReachEmail(Context context, String toPhone, String messageId, String text, boolean group, PersonLocation location) {
        if (localInReachCanQueue(context)) {
            return false;
        }
        MemberConfig member = TrackerStore.getMemberConfigForPhone(context, toPhone);
        if (member == null || !"accepted".equals(member.status) || !member.inreachAvailable || member.inreachEmail.trim().isEmpty()) {
            return false;
        }
        String payload = InReachConnectionService.buildInReachPayload(context, messageId, InReachComposerHelper.clippedForInReach(text), group, location);
        boolean sent = InternetTransport.sendInReachEmail(context, member.inreachEmail.trim(), payload, member.name);
        TrackerStore.addInReachLog(context,
                sent ? "Outgoing server email" : "Outgoing server email failed",
                "to " + member.name + " <" + member.inreachEmail.trim() + ">: " + InReachConnectionService.describeInReachPayload(payload));
        return sent;
    }

    private static boolean localInReachCanQueue(Context context) {
        return TrackerStore.isInReachConfigured(context) && TrackerStore.isInReachChannelEnabled(context);
    }

    /**
     * Per-recipient outcome of sendStructured. delivery holds the succeeded transports joined with
     * " + ", such as "Internet + Bluetooth", or "" when none succeeded.
     */
    private static final class DeliveryResult {
        final boolean internetDelivered;
        final boolean bluetoothDelivered;
        final boolean smsSent;
        final String delivery;

        DeliveryResult(boolean internetDelivered, boolean bluetoothDelivered, boolean smsSent, String delivery) {
            this.internetDelivered = internetDelivered;
            this.bluetoothDelivered = bluetoothDelivered;
            this.smsSent = smsSent;
            this.delivery = delivery;
        }
    }

    /**
     * Builds a fresh header with a random id for sends that do not need to track the id
     * afterwards, such as location requests.
     */
    private static DeliveryResult sendStructured(Context context, String toPhone, JSONObject content, boolean group, boolean fallbackPlaintextIfNoKey) throws Exception {
        JSONObject header = new JSONObject();
        header.put("id", UUID.randomUUID().toString());
        header.put("from", TrackerStore.getSelfName(context));
        header.put("fromPhone", TrackerStore.getSelfPhone(context));
        header.put("publicKey", CryptoBox.publicKey(context));
        header.put("time", System.currentTimeMillis());
        header.put("toPhone", toPhone);
        header.put("group", group);
        return sendStructured(context, toPhone, content, group, fallbackPlaintextIfNoKey, header);
    }

    private static DeliveryResult sendStructured(Context context, String toPhone, JSONObject content, boolean group, boolean fallbackPlaintextIfNoKey, JSONObject header) throws Exception {
        byte[] payload = addressedPayload(context, toPhone, content, fallbackPlaintextIfNoKey, header);
        StringBuilder delivery = new StringBuilder();
        // Internet and Bluetooth are both always attempted. An empty result from either transport
        // is taken as delivery to this single recipient.
        boolean internetDelivered = InternetTransport.send(context, Collections.singletonList(toPhone), payload).isEmpty();
        if (internetDelivered) {
            appendDelivery(delivery, "Internet");
        }
        boolean bluetoothDelivered = BluetoothTransport.send(context, Collections.singletonList(toPhone), payload).isEmpty();
        if (bluetoothDelivered) {
            appendDelivery(delivery, "Bluetooth");
        }
        boolean smsSent = false;
        // SMS is a fallback only when Bluetooth failed, regardless of the Internet result. smsSent
        // is set as soon as the send call returns without throwing.
        if (!bluetoothDelivered && context.checkSelfPermission(android.Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
            DataSmsTransport.send(toPhone, payload);
            appendDelivery(delivery, "SMS");
            smsSent = true;
        }
        return new DeliveryResult(internetDelivered, bluetoothDelivered, smsSent, delivery.toString());
    }

    /**
     * Control payloads are never group messages and never fall back to plaintext, so a recipient
     * without a key makes this throw.
     */
    private static byte[] addressedControlPayload(Context context, String toPhone, JSONObject content) throws Exception {
        JSONObject header = new JSONObject();
        header.put("id", UUID.randomUUID().toString());
        header.put("from", TrackerStore.getSelfName(context));
        header.put("fromPhone", TrackerStore.getSelfPhone(context));
        header.put("publicKey", CryptoBox.publicKey(context));
        header.put("time", System.currentTimeMillis());
        header.put("toPhone", toPhone);
        header.put("group", false);
        return addressedPayload(context, toPhone, content, false, header);
    }

    /**
     * The header object passed in is modified: encrypted fields, or plaintext content fields, are
     * copied into it. With neither a key nor the fallback allowed, it throws "Missing recipient
     * key". The result is the prefix "MAPMATESMSG:" followed by the header JSON, encoded as UTF-8.
     */
    private static byte[] addressedPayload(Context context, String toPhone, JSONObject content, boolean fallbackPlaintextIfNoKey, JSONObject header) throws Exception {
        MemberConfig member = TrackerStore.getMemberConfigForPhone(context, toPhone);
        if (member != null && CryptoBox.hasPublicKey(member.publicKey)) {
            JSONObject encrypted = CryptoBox.encrypt(context, member.publicKey, content.toString());
            Iterator<String> keys = encrypted.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                header.put(key, encrypted.get(key));
            }
        } else if (fallbackPlaintextIfNoKey) {
            Iterator<String> keys = content.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                header.put(key, content.get(key));
            }
        } else {
            throw new IllegalStateException("Missing recipient key");
        }
        return ("MAPMATESMSG:" + header.toString()).getBytes(Charset.forName("UTF-8"));
    }

    private static void appendDelivery(StringBuilder builder, String label) {
        if (builder.length() > 0) {
            builder.append(" + ");
        }
        builder.append(label);
    }

    /**
     * An interrupt ends the wait early and sets the thread's interrupt flag again; the calling SMS
     * loop still carries on with the next send.
     */
    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Safe to call from any thread: Activities post to their own UI thread and other contexts post
     * to the main looper.
     */
    private static void toast(final Context context, final String message) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // Other contexts may call from a worker thread with no message loop, so the toast is
            // shown on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
