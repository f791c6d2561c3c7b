/*
 * Turns incoming SMS into app events. onReceive splits by intent action: each data SMS part goes
 * to handleData on its own, while the parts of a text SMS are joined into one body for handleText.
 * handleData picks a handler by the body's leading prefix. Chunk frames are held in the static
 * CHUNKS map by addChunk until a payload is whole, then run through handleData again. Location
 * pings, invites and invite replies are parsed as JSON and stored through TrackerStore, then a
 * LOCATIONS_CHANGED broadcast follows; any other data body goes to MessagePayloadHandler.
 */
package com.ralrotro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Receives MapMates SMS. Text SMS: phone verification tokens and inReach messages ("MM2 ").
 * Data SMS on port 8901 (chunks joined first): coordinate pings, messages, receipts, invites and
 * invite replies.
 */
public class SmsReceiver extends BroadcastReceiver {
    /**
     * Partial chunked payloads, keyed by sender plus "/" plus chunk id, with one slot per chunk
     * index. The map is static so chunks that arrive in separate broadcasts meet. Every read and
     * write happens inside synchronized (CHUNKS), and an entry leaves only once its payload is
     * complete.
     */
    private static final Map<String, byte[][]> CHUNKS = new HashMap<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        // Without at least one parsed message there is no sender, so the broadcast is dropped.
        if (messages == null || messages.length == 0 || messages[0] == null) return;
        // The sender of the first part stands for the whole broadcast.
        String sender = messages[0].getOriginatingAddress();
        if (Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            // Each data part is handled alone; parts of a larger payload come together only
            // through the chunk header in addChunk.
            for (SmsMessage message : messages) {
                if (message != null) handleData(context, sender, message.getUserData());
            }
            return;
        }
        // A long text SMS arrives split into parts. Their bodies are joined in order so the prefix
        // checks see the whole text.
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages) {
            if (message != null && message.getMessageBody() != null) body.append(message.getMessageBody());
        }
        handleText(context, sender, body.toString());
    }

    /**
     * Only bodies that start with the verification prefix or the inReach prefix are acted on; any
     * other text is ignored.
     */
    static void handleText(Context context, String sender, String body) {
        if (body.startsWith(TrackerStore.VERIFY_PREFIX)) {
            Intent verified = new Intent(ProfileSetupActivity.ACTION_PHONE_VERIFIED);
            // setPackage keeps the verification token broadcast inside this app.
            verified.setPackage(context.getPackageName());
            // The token is whatever follows the prefix, trimmed of surrounding whitespace.
            verified.putExtra(ProfileSetupActivity.EXTRA_VERIFY_TOKEN, body.substring(TrackerStore.VERIFY_PREFIX.length()).trim());
            verified.putExtra(ProfileSetupActivity.EXTRA_VERIFY_SENDER, sender);
            context.sendBroadcast(verified);
        } else if (body.startsWith(TrackerStore.INREACH_SMS_PREFIX)) {
            InReachConnectionService.handleInboundText(context, body, sender);
        }
    }

    static void handleData(Context context, String sender, byte[] data) {
        if (data == null) return;
        // The body is decoded only to test the prefixes. The raw bytes go to addChunk, so chunk
        // payload bytes are joined unchanged.
        String body = new String(data, StandardCharsets.UTF_8);
        if (body.startsWith(TrackerStore.CHUNK_PREFIX)) {
            byte[] joined = addChunk(sender, data);
            // A completed payload is run through handleData again and dispatched by its own
            // prefix; null means chunks are still missing.
            if (joined != null) handleData(context, sender, joined);
        } else if (body.startsWith(TrackerStore.SMS_PREFIX)) {
            receiveLocation(context, body.substring(TrackerStore.SMS_PREFIX.length()));
        } else if (body.startsWith(TrackerStore.INVITE_PREFIX)) {
            receiveInvite(context, body.substring(TrackerStore.INVITE_PREFIX.length()));
        } else if (body.startsWith(TrackerStore.ACCEPT_PREFIX)) {
            receiveAccept(context, body.substring(TrackerStore.ACCEPT_PREFIX.length()));
        } else {
            // Any data body without a known prefix, including a joined payload, is treated as a
            // message payload tagged "SMS".
            MessagePayloadHandler.handle(context, body, "SMS");
        }
    }

    /** Stores one chunk; returns the whole payload once every chunk of it is there. */
    private static byte[] addChunk(String sender, byte[] data) {
        // After the prefix comes a header of the form id|index|total| followed by the chunk bytes,
        // and the positions of the first three bars are collected. Example: after the prefix,
        // abc|1|3|xyz gives id abc, index 1 of 3 and bytes xyz.
        int start = TrackerStore.CHUNK_PREFIX.length();
        int[] bars = new int[3];
        for (int i = start, found = 0; i < data.length && found < 3; i++) {
            if (data[i] == '|') bars[found++] = i;
        }
        // bars starts zeroed and every bar found lies past the prefix, so a zero in the third slot
        // means fewer than three bars were found.
        if (bars[2] == 0) return null;
        try {
            String id = new String(data, start, bars[0] - start, StandardCharsets.US_ASCII);
            int index = Integer.parseInt(new String(data, bars[0] + 1, bars[1] - bars[0] - 1, StandardCharsets.US_ASCII));
            int total = Integer.parseInt(new String(data, bars[1] + 1, bars[2] - bars[1] - 1, StandardCharsets.US_ASCII));
            // A header is rejected when total is below 1 or index falls outside 0..total-1.
            // Non-numeric fields throw NumberFormatException, which also returns null.
            if (total < 1 || index < 0 || index >= total) return null;
            String key = sender + "/" + id;
            synchronized (CHUNKS) {
                byte[][] parts = CHUNKS.get(key);
                // A new array starts when none exists or when total differs from the stored
                // length, which discards earlier chunks under that key.
                if (parts == null || parts.length != total) {
                    parts = new byte[total][];
                    CHUNKS.put(key, parts);
                }
                // A repeated index overwrites the earlier copy of that chunk.
                parts[index] = java.util.Arrays.copyOfRange(data, bars[2] + 1, data.length);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (byte[] part : parts) {
                    // Any empty slot means the payload is incomplete; the stored chunks stay for
                    // later arrivals.
                    if (part == null) return null;
                    out.write(part, 0, part.length);
                }
                // The entry is removed only once the payload is joined, so the same id can later
                // start a fresh payload.
                CHUNKS.remove(key);
                return out.toByteArray();
            }
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A coordinate ping (LocationShareService.sendCurrentLocationBySms) from an accepted mate. */
    private static void receiveLocation(Context context, String payload) {
        // Any JSON or decryption failure drops the ping without a broadcast.
        try {
            JSONObject envelope = new JSONObject(payload);
            // The mate is found by the phone number in field p, not by the SMS sender address.
            MemberConfig member = TrackerStore.getMemberConfigForPhone(context, envelope.optString("p", ""));
            // The ping is dropped unless the mate is accepted, has a public key and the envelope's
            // e flag is true.
            if (member == null || !TrackerStore.STATUS_ACCEPTED.equals(member.status)
                    || !CryptoBox.hasPublicKey(member.publicKey) || !envelope.optBoolean("e", false)) {
                return;
            }
            // Fields i and c are renamed to the iv and cipher shape that CryptoBox.decrypt reads.
            JSONObject sealed = new JSONObject();
            sealed.put("iv", envelope.optString("i", ""));
            sealed.put("cipher", envelope.optString("c", ""));
            JSONObject location = new JSONObject(CryptoBox.decrypt(context, member.publicKey, sealed));
            // Fields a and o hold whole millionths of a degree, so 46250000 becomes 46.25. The
            // time comes from the decrypted t, else the envelope's t, else now. Battery is -1 when
            // absent.
            TrackerStore.saveLocation(context, new PersonLocation(
                    member.phone,
                    location.getLong("a") / 1000000d,
                    location.getLong("o") / 1000000d,
                    location.optLong("t", envelope.optLong("t", System.currentTimeMillis())),
                    false,
                    "SMS",
                    location.optInt("battery", -1),
                    location.optBoolean("charging", false)));
            Intent refresh = new Intent("com.ralrotro.app.LOCATIONS_CHANGED");
            refresh.putExtra("status_message", "Coordinate from " + member.name + " by SMS.");
            context.sendBroadcast(refresh);
        } catch (Exception ignored) {
        }
    }

    private static void receiveInvite(Context context, String payload) {
        try {
            JSONObject invite = new JSONObject(payload);
            String phone = invite.optString("phone", "");
            // An invite is ignored when the phone number fails the format check.
            if (!TrackerStore.looksLikePhoneNumber(phone)) return;
            MemberConfig existing = TrackerStore.getMemberConfigForPhone(context, phone);
            // An invite from an accepted mate is ignored. One from an unknown, incoming or
            // outgoing entry is recorded as an incoming invite.
            if (existing != null && TrackerStore.STATUS_ACCEPTED.equals(existing.status)) return;
            // The name falls back to the phone number when the invite has none.
            TrackerStore.addIncomingInvite(context, invite.optString("name", phone), phone,
                    invite.optString("bluetoothName", ""), invite.optString("publicKey", ""));
            AppNotifier.show(context, "MapMates invite pending",
                    invite.optString("name", phone) + " wants to share coordinates with you.",
                    new Intent(context, SettingsActivity.class), 85, R.drawable.ic_megaphone);
            context.sendBroadcast(new Intent("com.ralrotro.app.LOCATIONS_CHANGED"));
        } catch (Exception ignored) {
        }
    }

    /** The reply to an invite this phone sent: the mate's entry becomes accepted. */
    private static void receiveAccept(Context context, String payload) {
        try {
            JSONObject accept = new JSONObject(payload);
            // Only an entry this phone invited, with outgoing status, can become accepted; a reply
            // from anyone else is dropped.
            MemberConfig existing = TrackerStore.getMemberConfigForPhone(context, accept.optString("phone", ""));
            if (existing == null || !TrackerStore.STATUS_OUTGOING.equals(existing.status)) return;
            // The name and phone come from the stored entry, while the Bluetooth name and public
            // key come from the reply.
            TrackerStore.acceptMate(context, existing.name, existing.phone,
                    accept.optString("bluetoothName", ""), accept.optString("publicKey", ""));
            Intent refresh = new Intent("com.ralrotro.app.LOCATIONS_CHANGED");
            refresh.putExtra("status_message", existing.name + " accepted your invite.");
            context.sendBroadcast(refresh);
        } catch (Exception ignored) {
        }
    }
}
