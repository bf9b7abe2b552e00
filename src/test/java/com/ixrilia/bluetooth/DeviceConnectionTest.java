/*
 * Runs DeviceConnection over a BluetoothConnection on Robolectric's shadow Bluetooth. The test
 * writes the controller's bytes into the socket's input stream, and the connection's worker turns
 * them into listener events. The listeners fill a queue from that worker thread, and next() waits
 * up to five seconds for each entry, so event order is asserted as it arrives. setUp grants the
 * connect permission, enables both adapters and finds the Application before any worker starts.
 */
package com.ixrilia.bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import com.ixrilia.app.AppContext;
import com.ixrilia.zc.event.ConnectEvent;
import com.ixrilia.zc.event.ConnectionListener;
import com.ixrilia.zc.event.DataEvent;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.StateEvent;
import com.ixrilia.zc.event.StateListener;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionTest {

  /**
   * Thread-safe because listeners add from the connection's worker while the test thread reads.
   */
  private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
  private BluetoothAdapter adapter;
  private final DeviceConnection cnn = new DeviceConnection();

  @Before
  public void setUp() {
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    // The library keeps the adapter of the first test; BluetoothDevice asks the current one.
    adapter = DeviceSearchFactory.getBluetoothAdapter();
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    // Found here, on the looper thread, so the worker need not wait for the paused main looper.
    AppContext.getApplication();
    shadowOf(adapter).setEnabled(true);
    // Every input field is flattened into one line, so one assertion checks the whole decoded
    // event.
    cnn.addInputListener(e -> events.add("input " + e.getButton() + " " + e.getPress() + " "
        + e.getCharging() + " " + e.getBattery() + " " + e.getSignal() + " " + e.getX() + " "
        + e.getY()));
    cnn.addStateListener(new StateListener() {
      public void stateChanged(StateEvent e) {
        events.add("state " + e.getState());
      }

      public void errorOccurred(StateEvent e) {
        events.add("error " + e.getState());
      }
    });
    cnn.addConnectionListener(new ConnectionListener() {
      public void connected(ConnectEvent e) {
        events.add("connected");
      }

      public void disconnected(DisconnectEvent e) {
        events.add("disconnected unexpected=" + e.isUnexpected());
      }

      public void dataReceived(DataEvent e) {
        events.add("data " + e.getChecksum() + " " + e.getPacketType() + " " + e.getSequence()
            + " " + e.getStatus());
      }
    });
  }

  private BluetoothConnection controller(String address) {
    // The device needs this name to be found as the controller.
    shadowOf(adapter.getRemoteDevice(address)).setName("Ixrilia JS1");
    return new BluetoothConnection("Ixrilia JS1",
        "btspp://" + address.replace(":", "") + ":1;authenticate=false;encrypt=false;master=false");
  }

  /** The stand-in controller writes to the socket's input stream. */
  private static OutputStream controllerSide(BluetoothConnection t) throws Exception {
    Field f = BluetoothConnection.class.getDeclaredField("socket");
    f.setAccessible(true);
    // Bytes written to the feeder are what the transport reads from its socket.
    return shadowOf((BluetoothSocket) f.get(t)).getInputStreamFeeder();
  }

  private String next() throws InterruptedException {
    return events.poll(5, TimeUnit.SECONDS);
  }

  @Test
  public void openDeliversInputUntilClose() throws Exception {
    BluetoothConnection t = controller("00:11:22:33:44:55");
    cnn.open(t);
    assertTrue(cnn.isOpen());
    assertEquals("connected", next());
    // Opening a connection that is already open throws.
    assertThrows(IllegalStateException.class, () -> cnn.open(t));

    // As the assertions show, each frame is a length byte counting the type and payload, then a
    // type byte (1 input, 2 state, 3 error, 4 data), then the payload. For example, 8,1 is
    // followed by seven input bytes, and 2,2,7 is state 7.
    controllerSide(t).write(new byte[] {8, 1, 3, 1, 0, 80, -40, 5, -6, 2, 2, 7, 2, 3, 9,
        5, 4, 1, 2, 3, 4});
    // -40 and -6 come back negative, so input bytes are read as signed values.
    assertEquals("input 3 1 0 80 -40 5 -6", next());
    assertEquals("state 7", next());
    assertEquals("error 9", next());
    assertEquals("data 1 2 3 4", next());

    cnn.close();
    // A close made by the caller is reported as an expected disconnect.
    assertEquals("disconnected unexpected=false", next());
    assertFalse(cnn.isOpen());
    assertFalse(t.isConnected());
  }

  @Test
  public void controllerHangingUpIsUnexpectedDisconnect() throws Exception {
    BluetoothConnection t = controller("00:11:22:33:44:66");
    cnn.open(t);
    // Closing the controller's end ends the stream, and the worker reports that as an unexpected
    // disconnect.
    controllerSide(t).close();
    assertEquals("connected", next());
    assertEquals("disconnected unexpected=true", next());
    assertFalse(t.isConnected());
  }

  @Test
  public void transportTakesPlainAddressAndEndsWithTheStream() throws Exception {
    shadowOf(adapter.getRemoteDevice("00:11:22:33:44:99")).setName("Ixrilia JS1");
    // A bare address without the btspp form is also accepted.
    BluetoothConnection t = new BluetoothConnection("Ixrilia JS1", "00:11:22:33:44:99");
    t.connect();
    controllerSide(t).write(new byte[] {2, 2, 7});
    assertArrayEquals(new byte[] {2, 2, 7}, t.read(null));
    controllerSide(t).close();
    // Once the controller's stream is closed, a read throws instead of returning empty.
    assertThrows(IOException.class, () -> t.read(null));
    t.disconnect();
  }

  @Test
  public void openRethrowsStartupFailures() throws Exception {
    BluetoothConnection t = controller("00:11:22:33:44:77");
    shadowOf(adapter).setEnabled(false);
    // With the adapter off, open fails with an IOException and stays closed.
    assertThrows(IOException.class, () -> cnn.open(t));
    assertFalse(cnn.isOpen());
    shadowOf(adapter).setEnabled(true);
    shadowOf(RuntimeEnvironment.getApplication())
        .denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    shadowOf(adapter.getRemoteDevice("00:11:22:33:44:77")).setShouldThrowSecurityExceptions(true);
    // A security failure reaches the caller unchanged, and the empty queue shows that no failed
    // open reported any event.
    assertThrows(SecurityException.class, () -> cnn.open(t));
    assertFalse(cnn.isOpen());
    assertNull(events.poll());

    // A GATT transport connects in place; Android lacks the vendor's GATT methods.
    BluetoothDevice d = adapter.getRemoteDevice("00:11:22:33:44:88");
    GattTransport gatt = new GattTransport(d, "btspp://001122334488", "Ixrilia BLE");
    // An unpaired GATT device fails before any connect attempt is made.
    assertEquals("Device is not paired.",
        assertThrows(IOException.class, () -> cnn.open(gatt)).getMessage());
    shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
    // A bonded device gets past the pairing check and fails at the connect step with a different
    // message.
    assertEquals("Connection failed.",
        assertThrows(IOException.class, () -> cnn.open(gatt)).getMessage());
    assertFalse(cnn.isOpen());
  }
}
