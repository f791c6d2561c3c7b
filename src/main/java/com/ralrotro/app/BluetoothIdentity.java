package com.ralrotro.app;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/** This phone's Bluetooth name, which mates store to find it among their bonded devices. */
final class BluetoothIdentity {
    private BluetoothIdentity() {
    }

    /** Returns "" when Bluetooth or its permission is missing. */
    static String getLocalName(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            String name = adapter.getName();
            return name == null ? "" : name.trim();
        } catch (SecurityException e) {
            return "";
        }
    }
}
