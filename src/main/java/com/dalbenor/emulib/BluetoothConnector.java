/*
 * Opens one insecure RFCOMM Bluetooth link between two devices. With no address, connect listens
 * as a server; with an address, it dials that device as a client. Both sides use the same fixed
 * service UUID. A static helper starts device discovery and passes found-device broadcasts to a
 * caller's receiver, so the caller can pick an address for connect.
 */
package com.dalbenor.emulib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import java.util.UUID;

class BluetoothConnector {
    private static BluetoothConnector instance = null;

    private BluetoothServerSocket serverSocket = null;
    private BluetoothSocket       socket = null;
    private String                remoteAddress;
    private Thread                connectThread;

    /**
     * Runs connect with the remoteAddress field, which the constructor leaves null, so running
     * this through connectThread opens the server side.
     */
    private Runnable connectRunnable = new Runnable() {
        public void run() {
            BluetoothConnector.this.connect(remoteAddress);
        }
    };

    public BluetoothConnector() {
        this.remoteAddress = null;
        this.connectThread = new Thread(connectRunnable);
    }

    /**
     * Stops any discovery already running before starting a new one. The receiver is registered
     * before the scan starts so no found-device broadcast is missed. Any exception, such as a
     * device with no adapter, is logged and reported as false.
     */
    public static boolean startDiscovery(Context context, BroadcastReceiver updater) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            if (adapter.isDiscovering())
                adapter.cancelDiscovery();

            context.registerReceiver(updater, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            adapter.startDiscovery();
        } catch (Exception e) {
            Log.i("emulib", "BT Discovery: Failed (" + e.toString() + ")");
            return false;
        }

        return true;
    }

    /**
     * Blocks until a link is up or the attempt fails. The client finds the server's service record
     * only through this shared UUID. Returns true only when the socket field holds the connected
     * socket.
     */
    public boolean connect(String remoteAddress) {
        boolean result = false;
        UUID    uuid   = UUID.fromString("65309D78-FE17-10A0-8200-01AE220067C1");

        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            if (remoteAddress == null) {
                Log.i("emulib", "BT Server: Starting...");
                this.serverSocket = BluetoothAdapter.getDefaultAdapter().listenUsingInsecureRfcommWithServiceRecord("NetPlay", uuid);
                // accept waits for a single client, and the listening socket is closed right
                // after, so no further clients are taken.
                this.socket = this.serverSocket.accept();
                this.serverSocket.close();
                this.serverSocket = null;
            } else {
                Log.i("emulib", "BT Client: Connecting to " + remoteAddress + "...");
                this.socket = adapter.getRemoteDevice(remoteAddress).createInsecureRfcommSocketToServiceRecord(uuid);
                // Discovery is stopped before connecting, since an active scan slows the
                // connection attempt.
                adapter.cancelDiscovery();
                this.socket.connect();
            }

            Log.i("emulib", "BT " + ((remoteAddress != null) ? "Client" : "Server") + ": Connection " + ((this.socket != null) ? "succeeded" : "failed"));
            result = (this.socket != null);
        } catch (Exception e) {
            Log.i("emulib", "BT " + ((remoteAddress != null) ? "Client" : "Server") + ": Connection failed (" + e.toString() + ")");
            // Both sockets are closed and cleared on failure, so the socket field is null whenever
            // false is returned.
            try { if (this.serverSocket != null) this.serverSocket.close(); } catch (Exception e2) { }
            try { if (this.socket != null) this.socket.close(); } catch (Exception e2) { }
            this.serverSocket = null;
            this.socket = null;
        }

        return result;
    }
}
