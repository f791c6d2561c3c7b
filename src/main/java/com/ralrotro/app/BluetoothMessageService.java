/*
 * Runs a started service whose listener thread accepts RFCOMM connections and gives each socket
 * its own short-lived thread to read, handle and answer it. The server socket is the only state
 * shared between the listener and the main thread: closeServer clears it to end the accept loop,
 * both from onDestroy and from the listener's own exit.
 */
package com.ralrotro.app;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Listens for mates' phones on BluetoothTransport.SERVICE_NAME / SERVICE_UUID. Each connection
 * carries one line, which goes to MessagePayloadHandler; the answer is the single byte 1 when it
 * was handled and 0 otherwise (BluetoothTransport.write waits for it).
 */
public class BluetoothMessageService extends Service {
    private static final String TAG = "MapMatesBluetooth";
    /**
     * volatile so the listener thread sees the null that closeServer writes from onDestroy on the
     * main thread.
     */
    private volatile BluetoothServerSocket serverSocket;
    private Thread listener;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new listener starts only when none is alive, so repeated start commands never open a
        // second server socket, while one that has stopped is replaced on the next start.
        if (listener == null || !listener.isAlive()) {
            listener = new Thread(this::listen, "MapMates-bluetooth-listener");
            listener.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        closeServer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void listen() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) return;
            serverSocket = adapter.listenUsingRfcommWithServiceRecord(BluetoothTransport.SERVICE_NAME, BluetoothTransport.SERVICE_UUID);
            while (serverSocket != null) {
                // accept blocks until a mate connects; closing the server socket makes it throw,
                // which leaves the loop through catch and finally.
                final BluetoothSocket socket = serverSocket.accept();
                new Thread(() -> answer(socket), "MapMates-bluetooth-connection").start();
            }
        } catch (Exception e) {
            Log.w(TAG, "Bluetooth listener stopped: " + e.getClass().getSimpleName());
        } finally {
            closeServer();
        }
    }

    private void answer(BluetoothSocket socket) {
        try {
            InputStream input = socket.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int value;
            // Reads one byte at a time so nothing past the newline is consumed, and decodes the
            // collected bytes as UTF-8 only at the end so multi-byte characters stay whole.
            while ((value = input.read()) != -1 && value != '\n') {
                line.write(value);
            }
            // If handle throws, no reply byte is written and the peer sees the socket close
            // instead.
            boolean handled = MessagePayloadHandler.handle(this, line.toString("UTF-8"), "Bluetooth");
            OutputStream output = socket.getOutputStream();
            output.write(handled ? 1 : 0);
            output.flush();
        } catch (Exception e) {
            Log.w(TAG, "Bluetooth read failed: " + e.getClass().getSimpleName());
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    private void closeServer() {
        // The field is nulled before closing, so the accept loop ends even if close throws, and a
        // second call finds null and closes nothing.
        BluetoothServerSocket current = serverSocket;
        serverSocket = null;
        if (current != null) {
            try {
                current.close();
            } catch (Exception ignored) {
            }
        }
    }
}
