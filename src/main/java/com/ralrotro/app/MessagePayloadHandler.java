/*
 * Routes incoming text bodies by prefix: MAPMATESMSG: carries a JSON message and MAPMATESRECEIPT:
 * carries a JSON receipt, and any other body returns false for the caller to handle. A message is
 * accepted only from a configured member. Its sealed body is opened, then it is either run as a
 * control command or stored as chat text, along with any embedded location. A delivered receipt
 * goes back to the sender, and a LOCATIONS_CHANGED broadcast tells listeners to refresh. Parse
 * failures are swallowed, so a prefixed but malformed payload still returns true.
 */
package com.ralrotro.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class MessagePayloadHandler {
    private MessagePayloadHandler() {}

    static boolean handle(Context context, String body, String transport) {
        if (body == null) return false;
        // The prefix is stripped before parsing, so the payload must be a JSON object and nothing
        // more.
        if (body.startsWith("MAPMATESMSG:")) {
            receiveMessage(context, body.substring("MAPMATESMSG:".length()), transport);
            return true;
        }
        if (body.startsWith("MAPMATESRECEIPT:")) {
            receiveReceipt(context, body.substring("MAPMATESRECEIPT:".length()));
            return true;
        }
        return false;
    }

    private static void receiveMessage(Context context, String payload, String transport) {
        try {
            JSONObject json = new JSONObject(payload);
            String fromPhone = json.optString("fromPhone", "");
            // Unknown senders are dropped before anything is stored, including their key.
            if (fromPhone.trim().isEmpty() || !isConfiguredMember(context, fromPhone)) return;
            String id = json.optString("id", "");
            // The fallback display name is looked up even when the payload carries a from field.
            String fromName = json.optString("from", TrackerStore.displayNameFor(context, fromPhone, false));
            boolean group = json.optBoolean("group", false);
            String senderPublicKey = json.optString("publicKey", "");
            MemberConfig known = TrackerStore.getMemberConfigForPhone(context, fromPhone);
            // A message's own key is kept only for a member with no stored key yet; it never replaces one.
            if (CryptoBox.hasPublicKey(senderPublicKey) && (known == null || !CryptoBox.hasPublicKey(known.publicKey))) {
                TrackerStore.savePublicKeyForMember(context, fromPhone, senderPublicKey);
            }
            // The result is the payload itself when enc is false, the decrypted object when it is
            // sealed, or an empty object if opening fails; an empty object has no text and is
            // dropped at the text check.
            JSONObject decoded = privateBody(context, fromPhone, json, senderPublicKey);
            // Control messages are only ever sent sealed, so an unsealed one proves no sender.
            if (!json.optBoolean("enc", false) && decoded.has("type")) return;
            // Known control types end here, so they never appear as chat messages.
            if (handleControlMessage(context, fromPhone, fromName, decoded)) return;
            String textBody = decoded.optString("text", "");
            if (textBody.trim().isEmpty()) return;
            saveEmbeddedLocation(context, fromPhone, decoded, transport);
            // Read before the save, so it reflects whether this id had arrived earlier.
            boolean duplicate = TrackerStore.hasMessage(context, id);
            String deliveryState = TrackerStore.deliveryWithExisting(context, id, transport);
            // The stored time is the moment of arrival, not a time sent by the sender.
            TrackerStore.saveIncomingMessage(context, new MapMateMessage(
                    id,
                    fromName,
                    fromPhone,
                    textBody,
                    System.currentTimeMillis(),
                    deliveryState,
                    false,
                    false,
                    "delivered",
                    group));
            if (isInReachDelivery(transport)) {
                TrackerStore.addInReachLog(
                        context,
                        duplicate ? "Incoming duplicate" : "Incoming message",
                        "from " + fromName + ": " + textBody + locationSummary(decoded));
            }
            // A receipt is sent for duplicates too, so a sender that retries still gets delivered
            // back.
            ReceiptSender.sendAsync(context, fromPhone, id, "delivered");
            if (!duplicate) {
                MessageNotifier.show(context, fromPhone, fromName, textBody);
            }
            // The refresh broadcast always goes out, but a status text is attached only on first
            // arrival.
            Intent refresh = new Intent("com.ralrotro.app.LOCATIONS_CHANGED");
            if (!duplicate) refresh.putExtra("status_message", "Message from " + fromName + ": " + textBody);
            context.sendBroadcast(refresh);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true only for profile_update and location_request; any other type, or none, returns
     * false and the caller treats the body as text.
     */
    private static boolean handleControlMessage(Context context, String fromPhone, String fromName, JSONObject decoded) {
        String type = decoded.optString("type", "");
        if ("profile_update".equals(type)) {
            TrackerStore.saveInReachProfileForMember(
                    context,
                    fromPhone,
                    decoded.optString("inreachEmail", ""),
                    decoded.optBoolean("inreachAvailable", false),
                    decoded.optLong("inreachLastSeen", 0));
            SyncManager.syncAsync(context);
            TrackerStore.addInReachLog(
                    context,
                    "Incoming profile",
                    "Updated inReach status for " + ((fromName == null || fromName.trim().isEmpty()) ? fromPhone : fromName)
                            + ": " + decoded.optString("inreachEmail", "")
                            + (decoded.optBoolean("inreachAvailable", false) ? " online" : " offline"));
            Intent refresh = new Intent("com.ralrotro.app.LOCATIONS_CHANGED");
            refresh.putExtra("status_message", "Updated inReach status for "
                    + ((fromName == null || fromName.trim().isEmpty()) ? fromPhone : fromName) + ".");
            context.sendBroadcast(refresh);
            return true;
        }
        if ("location_request".equals(type)) {
            Intent service = new Intent(context, LocationShareService.class);
            service.setAction("com.ralrotro.app.SEND_NOW");
            // From Android 8.0 (API 26), a service started from the background has to be started
            // with startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(service);
            else context.startService(service);
            Intent refresh = new Intent("com.ralrotro.app.LOCATIONS_CHANGED");
            refresh.putExtra("status_message",
                    "Location update requested by " + ((fromName == null || fromName.trim().isEmpty()) ? fromPhone : fromName) + ".");
            context.sendBroadcast(refresh);
            return true;
        }
        return false;
    }

    private static void receiveReceipt(Context context, String payload) {
        try {
            JSONObject json = new JSONObject(payload);
            // A missing id or status is passed on as an empty string, and the broadcast carries no
            // status text.
            TrackerStore.updateMessageStatus(context, json.optString("id", ""), json.optString("status", ""));
            context.sendBroadcast(new Intent("com.ralrotro.app.LOCATIONS_CHANGED"));
        } catch (Exception ignored) {
        }
    }

    /**
     * The stored member key is preferred; the key inside the message is used only when the member
     * has none.
     */
    private static JSONObject privateBody(Context context, String phone, JSONObject json, String senderPublicKey) {
        if (!json.optBoolean("enc", false)) return json;
        try {
            MemberConfig member = TrackerStore.getMemberConfigForPhone(context, phone);
            String key = member != null ? member.publicKey : "";
            if (!CryptoBox.hasPublicKey(key)) key = senderPublicKey;
            return new JSONObject(CryptoBox.decrypt(context, key, json));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private static void saveEmbeddedLocation(Context context, String phone, JSONObject json, String transport) {
        // Both coordinates must be present and numeric; optDouble gives NaN for a non-numeric
        // value, which the NaN check rejects.
        if (!json.has("lat") || !json.has("lon")) return;
        double lat = json.optDouble("lat", Double.NaN);
        double lon = json.optDouble("lon", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lon)) return;
        // Without locTime the fix is dated now, and a missing battery value is stored as -1.
        long updatedAt = json.optLong("locTime", System.currentTimeMillis());
        TrackerStore.saveLocation(context, new PersonLocation(
                phone,
                lat,
                lon,
                updatedAt,
                false,
                transport,
                json.optInt("battery", -1),
                json.optBoolean("charging", false)));
        SyncManager.syncAsync(context);
        if (isInReachDelivery(transport)) {
            TrackerStore.addInReachLog(
                    context,
                    "Incoming coordinates",
                    "from " + TrackerStore.displayNameFor(context, phone, false) + locationSummary(json));
        }
    }

    private static boolean isInReachDelivery(String transport) {
        // Case-insensitive with Locale.US, so a transport such as InReach-SMS counts.
        return transport != null && transport.toLowerCase(Locale.US).contains("inreach");
    }

    private static String locationSummary(JSONObject json) {
        if (json == null || !json.has("lat") || !json.has("lon")) return "";
        double lat = json.optDouble("lat", Double.NaN);
        double lon = json.optDouble("lon", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lon)) return "";
        // For lat 47.5 and lon -122.25 this gives " (47.5, -122.25)", with a leading space so it
        // can be appended directly.
        return " (" + lat + ", " + lon + ")";
    }

    private static boolean isConfiguredMember(Context context, String phone) {
        List<String> members = TrackerStore.getMembers(context);
        String incoming = digitsOnly(phone);
        // Numbers match when the digits of one end with the digits of the other.
        for (String member : members) {
            String known = digitsOnly(member);
            if (known.isEmpty()) continue;
            // Example: incoming +1 555 010 0199 gives 15550100199, and member 555-010-0199 gives
            // 5550100199, which is a suffix of it, so it matches. An empty incoming number never
            // matches.
            if (incoming.endsWith(known) || (!incoming.isEmpty() && known.endsWith(incoming))) return true;
        }
        return false;
    }

    /**
     * A null value gives an empty string, and only ASCII 0 to 9 are kept.
     */
    private static String digitsOnly(String value) {
        StringBuilder digits = new StringBuilder();
        if (value == null) return "";
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= '0' && c <= '9') digits.append(c);
        }
        return digits.toString();
    }
}
