package com.ralrotro.app;

import android.telephony.SmsManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

/**
 * Sends payloads as data SMS to LocationShareService.DATA_SMS_PORT. A payload longer than one data
 * SMS goes out in chunks "MMCH:id|index|total|" + bytes, which SmsReceiver puts back together.
 */
final class DataSmsTransport {
    /** User data bytes one data SMS carries next to its port header. */
    static final int MAX_SMS_BYTES = 133;
    private static final Random RANDOM = new Random();

    private DataSmsTransport() {
    }

    static void send(String phone, byte[] data) {
        SmsManager sms = SmsManager.getDefault();
        if (data.length <= MAX_SMS_BYTES) {
            sms.sendDataMessage(phone, null, LocationShareService.DATA_SMS_PORT, data, null, null);
            return;
        }
        String id = String.format(Locale.US, "%08x", RANDOM.nextInt());
        int room = MAX_SMS_BYTES - header(id, 99, 99).length;
        int total = (data.length + room - 1) / room;
        for (int index = 0; index < total; index++) {
            byte[] head = header(id, index, total);
            byte[] part = Arrays.copyOfRange(data, index * room, Math.min(data.length, (index + 1) * room));
            byte[] chunk = Arrays.copyOf(head, head.length + part.length);
            System.arraycopy(part, 0, chunk, head.length, part.length);
            sms.sendDataMessage(phone, null, LocationShareService.DATA_SMS_PORT, chunk, null, null);
        }
    }

    private static byte[] header(String id, int index, int total) {
        return (TrackerStore.CHUNK_PREFIX + id + "|" + index + "|" + total + "|").getBytes(StandardCharsets.US_ASCII);
    }
}
