/*
 * Lets several simulated phones run in one Robolectric process and feeds them SMS and Bluetooth
 * traffic. Phone swaps the single tracker SharedPreferences: use() stores the current phone's
 * entries and loads the chosen phone's saved map, so only one phone's state is live at a time. The
 * recording shadows keep outgoing data SMS, new Bluetooth sockets and the listening server socket
 * in static fields for the tests to inspect. deliverData and deliverText build raw SMS PDUs and
 * broadcast them, while waitFor and waitForThreads poll until background work settles.
 */
package com.ralrotro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSmsManager;

/** Two phones in one process (their tracker prefs swapped in turn), SMS PDUs and recording shadows. */
final class TestSupport {
    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** One phone: its own tracker prefs (profile, mates, key pair, messages). */
    static final class Phone {
        /**
         * The phone whose entries are currently in the prefs. It is static, so it lasts across
         * tests until reset() clears it.
         */
        private static Phone current;
        final String name;
        final String number;
        final String bluetoothName;
        /**
         * A snapshot of this phone's prefs, taken when another phone was used; it stays empty
         * until then.
         */
        private Map<String, ?> saved = new HashMap<>();

        Phone(String name, String number) {
            this.name = name;
            this.number = number;
            this.bluetoothName = name + "-phone";
            // A new phone starts from cleared prefs, because its saved map is empty, and becomes
            // the current phone before its name and number are written.
            use();
            TrackerStore.saveSelfName(app(), name);
            TrackerStore.saveSelfPhone(app(), number);
        }

        Phone use() {
            SharedPreferences prefs = TrackerStore.prefs(app());
            // Snapshots the outgoing phone before the clear; calling use() on the current phone
            // does nothing, so its live edits stay in place.
            if (current != null && current != this) current.saved = new HashMap<>(prefs.getAll());
            if (current != this) {
                SharedPreferences.Editor editor = prefs.edit().clear();
                for (Map.Entry<String, ?> entry : saved.entrySet()) {
                    Object value = entry.getValue();
                    // Only string, boolean, long and int values are written back.
                    if (value instanceof String) editor.putString(entry.getKey(), (String) value);
                    else if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
                    else if (value instanceof Long) editor.putLong(entry.getKey(), (Long) value);
                    else if (value instanceof Integer) editor.putInt(entry.getKey(), (Integer) value);
                }
                editor.commit();
                current = this;
            }
            return this;
        }

        String publicKey() {
            // Switches to this phone only to read its key and then returns to the one used before.
            // With no phone used yet, this phone stays current.
            Phone before = current;
            use();
            String key = CryptoBox.publicKey(app());
            if (before != null) before.use();
            return key;
        }

        /** Makes the other phone an accepted mate of this one, key included. */
        void accept(Phone other, boolean withBluetooth) {
            // The key is read before the switch, because publicKey() restores the earlier phone;
            // this phone is left current afterwards.
            String key = other.publicKey();
            use();
            TrackerStore.acceptMate(app(), other.name, other.number, withBluetooth ? other.bluetoothName : "", key);
        }

        static void reset() {
            current = null;
        }
    }

    static void mates(Phone a, Phone b) {
        // Ends with b as the current phone.
        a.accept(b, false);
        b.accept(a, false);
    }

    static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    /** Polls until the condition holds, letting the main looper run in between. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Allows 20 seconds in all. Each poll runs the main looper's pending work and then sleeps
        // 20 ms.
        long deadline = System.currentTimeMillis() + 20000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Runs the looper once more after success, so work posted while the condition came true is
        // handled before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until no thread but the caller runs code of the given class. The Bluetooth listener is
     * left out: Robolectric's server socket does not end a pending accept when it is closed.
     */
    static void waitForThreads(String className) throws InterruptedException {
        // Quiet for a few polls in a row: a thread just started may not show its frames yet.
        int[] quiet = {0};
        // A busy poll resets the counter, and (quiet[0] = 0) > 0 yields false. Five quiet polls in
        // a row, about 100 ms plus looper time, are needed to finish.
        waitFor("threads in " + className, () -> busyThreads(className).isEmpty() ? ++quiet[0] >= 5 : (quiet[0] = 0) > 0);
    }

    private static List<String> busyThreads(String className) {
        List<String> busy = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            if (entry.getKey() == Thread.currentThread()
                    || entry.getKey().getName().equals("MapMates-bluetooth-listener")) continue;
            for (StackTraceElement frame : entry.getValue()) {
                // A thread counts as busy when any frame's class starts with the prefix and does
                // not contain "Test", so frames of the test classes themselves are ignored.
                if (frame.getClassName().startsWith(className) && !frame.getClassName().contains("Test")) {
                    busy.add(entry.getKey().getName() + " at " + frame);
                    break;
                }
            }
        }
        return busy;
    }

    // ---- SMS -------------------------------------------------------------------------------

    /** A data SMS that the app sent. */
    static final class SentData {
        final String to;
        final byte[] data;

        SentData(String to, byte[] data) {
            this.to = to;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    @Implements(SmsManager.class)
    public static class RecordingSms extends ShadowSmsManager {
        /**
         * Synchronized, because app threads can send SMS while the test reads the list.
         */
        static final List<SentData> SENT = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void sendDataMessage(String destination, String scAddress, short port, byte[] data,
                                       PendingIntent sentIntent, PendingIntent deliveryIntent) {
            SENT.add(new SentData(destination, data));
            // Delegates after recording, so Robolectric's own view of the last sent data message
            // is also updated.
            super.sendDataMessage(destination, scAddress, port, data, sentIntent, deliveryIntent);
        }

        /** Takes every data SMS sent so far. */
        static List<SentData> take() {
            // Copies and clears under the list's lock, so an SMS added between the two steps is
            // neither lost nor returned twice.
            synchronized (SENT) {
                List<SentData> out = new ArrayList<>(SENT);
                SENT.clear();
                return out;
            }
        }
    }

    /** Hands every recorded data SMS to the app as received from the given phone. */
    static void deliverAll(List<SentData> sent, String from) {
        for (SentData sms : sent) deliverData(from, sms.data);
    }

    static void deliverData(String from, byte[] data) {
        // Android adds the data URI sms://localhost:8901; Robolectric keeps only the actions of the
        // manifest's intent filters, so the test intent carries none.
        Intent intent = new Intent(Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", new Object[]{pdu(from, data, true)});
        intent.putExtra("format", "3gpp");
        app().sendBroadcast(intent);
        // Runs the main looper so the receiver has handled the SMS before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A text SMS; longer texts go in several PDUs of one intent. */
    static void deliverText(String from, String text) {
        List<Object> pdus = new ArrayList<>();
        // Splits the text into 60-character parts: 130 characters give PDUs of 60, 60 and 10
        // characters, each encoded as 2 bytes per char.
        for (int start = 0; start < text.length(); start += 60) {
            String part = text.substring(start, Math.min(text.length(), start + 60));
            pdus.add(pdu(from, part.getBytes(StandardCharsets.UTF_16BE), false));
        }
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", pdus.toArray());
        intent.putExtra("format", "3gpp");
        app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GSM SMS-DELIVER PDU: 8-bit data to port 8901, or UCS-2 text. */
    private static byte[] pdu(String from, byte[] userData, boolean data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Keeps only digits. The address length byte counts digits, not bytes.
        String digits = from.replaceAll("[^0-9]", "");
        out.write(0x00);
        out.write(data ? 0x44 : 0x04);
        out.write(digits.length());
        out.write(from.startsWith("+") ? 0x91 : 0x81);
        // Packs two digits per byte with the first digit in the low nibble and pads an odd count
        // with 0x0F: "15550001" gives 0x51, 0x55, 0x00, 0x10.
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0F;
            out.write((high << 4) | low);
        }
        out.write(0x00);
        out.write(data ? 0x04 : 0x08);
        out.write(new byte[]{0x62, 0x21, 0x71, 0x21, 0x43, 0x00, 0x00}, 0, 7);
        // For data messages, port 8901 is written as its high byte then its low byte, 0x22 then
        // 0xC5.
        byte[] header = data ? new byte[]{0x06, 0x05, 0x04, (byte) (8901 >> 8), (byte) (8901 & 0xFF), 0x00, 0x00} : new byte[0];
        // The length byte covers the 7-byte header plus the user data. out.write(int) keeps only
        // the low 8 bits of it.
        out.write(header.length + userData.length);
        out.write(header, 0, header.length);
        out.write(userData, 0, userData.length);
        return out.toByteArray();
    }

    // ---- Bluetooth ---------------------------------------------------------------------------

    @Implements(BluetoothDevice.class)
    public static class RecordingDevice extends ShadowBluetoothDevice {
        /**
         * Every socket created is queued, so a test can take the one a connect used and act as the
         * other end.
         */
        static final BlockingQueue<BluetoothSocket> SOCKETS = new LinkedBlockingQueue<>();

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            super.createRfcommSocketToServiceRecord(uuid);
            // A new socket for each connect, as on a phone; Robolectric's is shared and stays closed.
            BluetoothSocket socket = org.robolectric.shadow.api.Shadow.newInstanceOf(BluetoothSocket.class);
            SOCKETS.add(socket);
            return socket;
        }
    }

    @Implements(BluetoothAdapter.class)
    public static class RecordingAdapter extends ShadowBluetoothAdapter {
        /**
         * Volatile, because it is set on the thread that opens the listener and read from the
         * test's thread.
         */
        static volatile BluetoothServerSocket server;

        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            server = super.listenUsingRfcommWithServiceRecord(name, uuid);
            return server;
        }
    }

    /** Turns Bluetooth on with the given bonded devices (name, address pairs). */
    static List<BluetoothDevice> bluetoothWith(String... namesAndAddresses) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        List<BluetoothDevice> devices = new ArrayList<>();
        // Reads name and address pairs; a trailing name without an address is ignored.
        for (int i = 0; i + 1 < namesAndAddresses.length; i += 2) {
            BluetoothDevice device = adapter.getRemoteDevice(namesAndAddresses[i + 1]);
            shadowOf(device).setName(namesAndAddresses[i]);
            devices.add(device);
        }
        // Only the devices given here are reported as bonded, replacing any set before.
        shadowOf(adapter).setBondedDevices(new java.util.HashSet<>(devices));
        return devices;
    }
}
