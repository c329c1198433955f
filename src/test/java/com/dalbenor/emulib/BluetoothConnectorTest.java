/*
 * Drives BluetoothConnector on Robolectric's shadow Bluetooth adapter through four steps:
 * discovery, a listening server, a client connection, and a failed connect with the adapter off.
 * The private fields serverSocket and socket are read by reflection to check which socket the
 * connector holds after each step.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Bluetooth: discovery, server and client connect on Robolectric's Bluetooth adapter. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectorTest
{
  /**
   * The field is looked up on BluetoothConnector, so o must be a BluetoothConnector.
   */
  private static Object field(Object o,String name) throws Exception
  {
    Field f = BluetoothConnector.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  @Test
  public void discoveryServerClientAndFailure() throws Exception
  {
    Application app = RuntimeEnvironment.getApplication();
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // Discovery and connections need the shadow adapter to report itself enabled.
    shadowOf(adapter).setEnabled(true);
    final Intent[] found = new Intent[1];
    BroadcastReceiver updater = new BroadcastReceiver() {
      @Override public void onReceive(Context c,Intent i) { found[0] = i; }
    };
    assertTrue(BluetoothConnector.startDiscovery(app,updater));
    assertTrue(adapter.isDiscovering());
    // A bare ACTION_FOUND broadcast reaches the receiver once the main looper idles, which shows
    // that startDiscovery registered the updater.
    app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND));
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertNotNull(found[0]);

    // Server: connect(null) listens and accepts the first device that connects.
    final BluetoothConnector server = new BluetoothConnector();
    final boolean[] result = new boolean[1];
    // connect(null) blocks until a device connects, so it runs on its own thread while the test
    // plays the remote device.
    Thread t = new Thread() { public void run() { result[0] = server.connect(null); } };
    t.start();
    BluetoothServerSocket ss = null;
    // Polls up to 500 times at 10 ms, about 5 s, until the server thread has created its server
    // socket; only then can a shadow device connection be injected.
    for(int n=0;(n<500)&&(ss==null);n++) { Thread.sleep(10); ss = (BluetoothServerSocket)field(server,"serverSocket"); }
    shadowOf(ss).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
    t.join(5000);
    assertTrue(result[0]);
    // After accepting, the connector keeps the connected socket and clears the server socket.
    assertNotNull(field(server,"socket"));
    assertNull(field(server,"serverSocket"));

    // Client: connect(address) stops discovery and connects to that device.
    BluetoothConnector client = new BluetoothConnector();
    // With the adapter enabled, the shadow connection to this address succeeds at once, so no
    // second thread is needed.
    assertTrue(client.connect("00:11:22:33:44:66"));
    assertFalse(adapter.isDiscovering());
    assertNotNull(field(client,"socket"));

    // With Bluetooth off the connection fails and the socket is cleared.
    shadowOf(adapter).setEnabled(false);
    assertFalse(client.connect("00:11:22:33:44:66"));
    assertNull(field(client,"socket"));
  }
}
