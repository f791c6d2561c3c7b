/*
 * Sends a byte payload to group members over Bluetooth RFCOMM and returns the phones that must
 * fall back to SMS. send matches each phone to a member config by digit suffix and looks for a
 * bonded device whose trimmed name equals the member's Bluetooth name. It then writes the payload
 * on a socket guarded by a 5 s timeout, and a write counts only when the peer answers with the
 * byte 1. A confirmed write stores the last-connected time through TrackerStore, which
 * statusForPhone reads back to build its status text. startListener starts
 * BluetoothMessageService, but only while the adapter is on and the connect permission is held.
 */
package com.ralrotro.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

final class BluetoothTransport {
    private static final String TAG = "MapMatesBluetooth";
    static final String SERVICE_NAME = "MapMatesMessages";
    /**
     * createRfcommSocketToServiceRecord looks up this UUID on the remote device, so a connect
     * succeeds only if the peer advertises the same one.
     */
    static final UUID SERVICE_UUID = UUID.fromString("2e3f1734-66fd-4985-b884-a6fef9af21c7");

    private BluetoothTransport() {
    }

    /**
     * Returns the phones that were not reached. Every phone is returned when there is no adapter,
     * Bluetooth is off or the permission is missing, and an empty input gives an empty list.
     */
    static List<String> send(Context context, List<String> phones, byte[] data) {
        List<String> smsPhones = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || !hasBluetoothConnectPermission(context)) {
            smsPhones.addAll(phones);
            return smsPhones;
        }

        Set<BluetoothDevice> bonded;
        try {
            // This can throw SecurityException if the permission is withdrawn after the check
            // above; every phone then falls back to SMS.
            bonded = adapter.getBondedDevices();
        } catch (SecurityException ex) {
            smsPhones.addAll(phones);
            return smsPhones;
        }
        List<MemberConfig> members = TrackerStore.getMemberConfigs(context);

        if (phones.isEmpty()) {
            return smsPhones;
        }
        // A single phone is sent on the calling thread, so no worker thread is created.
        if (phones.size() == 1) {
            sendOne(context, bonded, members, phones.get(0), data, smsPhones);
            return smsPhones;
        }

        // One thread per phone lets slow connects run side by side. Each join waits for its thread,
        // which write's 5 s limit per attempt ends after at most two attempts.
        List<Thread> threads = new ArrayList<>();
        // smsPhones is a plain ArrayList, so workers that add to it at the same time must hold
        // this lock.
        final Object lock = new Object();
        for (String phone : phones) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each worker fills its own list and takes the lock only when it has a phone
                    // to add.
                    List<String> fallback = new ArrayList<>();
                    sendOne(context, bonded, members, phone, data, fallback);
                    if (!fallback.isEmpty()) {
                        synchronized (lock) {
                            smsPhones.addAll(fallback);
                        }
                    }
                }
            });
            threads.add(thread);
            thread.start();
        }
        for (Thread thread : threads) {
            try {
                thread.join();
            } catch (InterruptedException ex) {
                // Keep waiting for the remaining threads.
            }
        }
        return smsPhones;
    }

    private static void sendOne(Context context, Set<BluetoothDevice> bonded, List<MemberConfig> members,
                                String phone, byte[] data, List<String> smsPhones) {
        // An unmatched phone gives an empty Bluetooth name, so findBondedDevice returns null and
        // the phone goes to SMS.
        MemberConfig member = findMember(members, phone);
        String btName = member == null ? "" : member.bluetoothName;
        BluetoothDevice device = findBondedDevice(bonded, btName);
        if (device == null || !writeWithRetry(device, data)) {
            smsPhones.add(phone);
        } else {
            TrackerStore.saveBluetoothLastConnected(context, phone, System.currentTimeMillis());
        }
    }

    /**
     * The pause also follows the second failure, so the worst case is 5000 + 350 + 5000 + 350 =
     * 10700 ms before false is returned.
     */
    private static boolean writeWithRetry(BluetoothDevice device, byte[] data) {
        for (int attempt = 0; attempt < 2; attempt += 1) {
            if (write(device, data)) {
                return true;
            }
            try {
                Thread.sleep(350L);
            } catch (InterruptedException ex) {
                // Go on with the next attempt.
            }
        }
        return false;
    }

    static void startListener(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || !hasBluetoothConnectPermission(context)) {
            return;
        }
        try {
            // startService can throw when the current app state does not allow a service start;
            // the error is logged and not rethrown.
            context.startService(new Intent(context, BluetoothMessageService.class));
        } catch (RuntimeException ex) {
            Log.w(TAG, "Bluetooth listener start was not allowed in this app state.", ex);
        }
    }

    /**
     * The checks run from configuration to pairing to recency, and the first one that fails picks
     * the text. A SecurityException from the bonded-device lookup or name reads gives the
     * permission text.
     */
    static String statusForPhone(Context context, String phone) {
        MemberConfig member = TrackerStore.getMemberConfigForPhone(context, phone);
        if (member == null || member.bluetoothName.isEmpty()) {
            return "Bluetooth not linked";
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return "No Bluetooth on this phone";
        }
        if (!adapter.isEnabled()) {
            return "Bluetooth linked, currently off";
        }
        if (!hasBluetoothConnectPermission(context)) {
            return "Bluetooth permission needed";
        }
        try {
            BluetoothDevice device = findBondedDevice(adapter.getBondedDevices(), member.bluetoothName);
            if (device == null) {
                return "Bluetooth linked, pair in Android settings";
            }
            long lastConnected = TrackerStore.getBluetoothLastConnected(context, phone);
            long now = System.currentTimeMillis();
            // For example, a connection 90 s ago gives 90000 < 120000, which is "connected
            // recently". One 10 minutes ago falls through to the relative text.
            if (now - lastConnected < 120000L) {
                return "Bluetooth paired; connected recently: " + member.bluetoothName;
            }
            // A stored time of 0 or less skips the relative text and gives "not connected".
            if (lastConnected > 0L) {
                CharSequence relative = DateUtils.getRelativeTimeSpanString(lastConnected, now, DateUtils.MINUTE_IN_MILLIS);
                return "Bluetooth paired; last connected " + relative;
            }
            return "Bluetooth paired; not connected: " + member.bluetoothName;
        } catch (SecurityException ex) {
            return "Bluetooth permission needed";
        }
    }

    private static boolean hasBluetoothConnectPermission(Context context) {
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S), so older versions
        // count as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Both numbers are cut down to digits and either may end with the other, so "+1 555 123 4567"
     * (15551234567) matches 5551234567. The first member in list order wins, and an empty digit
     * string never matches.
     */
    private static MemberConfig findMember(List<MemberConfig> members, String phone) {
        String cleanPhone = digitsOnly(phone);
        for (MemberConfig member : members) {
            String memberPhone = digitsOnly(member.phone);
            if (!cleanPhone.isEmpty() && !memberPhone.isEmpty()
                    && (cleanPhone.endsWith(memberPhone) || memberPhone.endsWith(cleanPhone))) {
                return member;
            }
        }
        return null;
    }

    /**
     * The name match is exact and case-sensitive after trimming. HashSet iteration order is
     * unspecified, so with two devices of the same name, which one is returned is not defined.
     */
    private static BluetoothDevice findBondedDevice(Set<BluetoothDevice> bonded, String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        String clean = name.trim();
        for (BluetoothDevice device : new HashSet<>(bonded)) {
            try {
                String deviceName = device.getName();
                if (deviceName != null && deviceName.trim().equals(clean)) {
                    return device;
                }
            } catch (SecurityException ex) {
                // This device cannot expose its name to the app, so it cannot be matched.
            }
        }
        return null;
    }

    /**
     * Connect and I/O run on a worker thread so the caller can give up after 5 s. The one-element
     * arrays let the anonymous class report its result and hand its socket back to the caller.
     */
    private static boolean write(BluetoothDevice device, byte[] data) {
        final boolean[] sent = {false};
        final BluetoothSocket[] socketRef = new BluetoothSocket[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket socket = null;
                try {
                    socket = device.createRfcommSocketToServiceRecord(SERVICE_UUID);
                    socketRef[0] = socket;
                    socket.connect();
                    OutputStream output = socket.getOutputStream();
                    output.write(data);
                    output.write('\n');
                    output.flush();
                    InputStream input = socket.getInputStream();
                    // read returns -1 at end of stream, and -1 or any byte other than 1 counts as
                    // a failed delivery.
                    sent[0] = input.read() == 1;
                } catch (Exception ex) {
                    sent[0] = false;
                } finally {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Exception ignored) {
                            // Nothing else to clean up.
                        }
                    }
                }
            }
        });
        thread.start();
        try {
            thread.join(5000L);
            // Closing the socket makes a blocked connect or read throw on the worker. If the
            // socket is not created yet, the worker is left running and its result is ignored.
            if (thread.isAlive()) {
                if (socketRef[0] != null) {
                    socketRef[0].close();
                }
                return false;
            }
            // Because the worker has ended, the completed join makes its write to sent[0] visible
            // here.
            return sent[0];
        } catch (Exception ex) {
            return false;
        }
    }

    private static String digitsOnly(String input) {
        StringBuilder out = new StringBuilder();
        if (input == null) {
            return "";
        }
        for (int index = 0; index < input.length(); index += 1) {
            char ch = input.charAt(index);
            if (ch >= '0' && ch <= '9') {
                out.append(ch);
            }
        }
        return out.toString();
    }
}
