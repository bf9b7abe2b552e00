/*
 * Connects to a bonded device by asking it, through reflection, for a GATT service and then
 * waiting up to ten seconds for a broadcast that carries the service; it offers no reading,
 * writing or callbacks. connect and the broadcast receiver share the state field and this object's
 * monitor: connect sets CONNECTING and waits, while the receiver stores the service, sets
 * CONNECTED and notifies. disconnect closes the service reflectively and leaves the state at
 * DISCONNECTING. The ACL_DISCONNECTED broadcast then moves it to DISCONNECTED, unregisters the
 * receiver and, only if the link was CONNECTED, fires the bound connection's disconnect event.
 */
package com.ixrilia.bluetooth;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.util.Log;

import com.ixrilia.app.AppContext;

import java.io.IOException;
import java.util.UUID;

/**
 * Transport that connects to a device through its GATT services. It
 * does not support read, write or callbacks.
 *
 */
class GattTransport extends AbstractTransport {

    private String tag;
	/**
	 * Shared between the connecting thread and the receiver; it runs DISCONNECTED, CONNECTING,
	 * CONNECTED, DISCONNECTING and back to DISCONNECTED.
	 */
	private ConnectionState state;	

	private BroadcastReceiver receiver;
	private BluetoothDevice device;
    private String address;
    private String name;
	/**
	 * Set only by a GATT broadcast during CONNECTING; disconnect closes it and then sets it to
	 * null.
	 */
	private BluetoothGattService gattService;
	/**
	 * Set by bind and may stay null, in which case a lost link fires no event.
	 */
	private DeviceConnection connection;

	/**
	 * The receiver is built here but only registered by connect, so broadcasts reach it only after
	 * connect has been called.
	 */
	GattTransport(BluetoothDevice device, String url, String name) {
		this.tag = "GattTransport";
		this.state = ConnectionState.DISCONNECTED;
		this.device = device;
		this.address = url;
		this.name = name;
		this.receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// The receiver hears these actions for every device, so broadcasts about other
				// devices are dropped here.
				if (d == null || !d.equals(GattTransport.this.device)) {
					return;
				}
				boolean lost = false;
				synchronized (GattTransport.this) {
					if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
						// Ends a connection that was lost or closed; an attempt in progress times out.
						if (state == ConnectionState.CONNECTED || state == ConnectionState.DISCONNECTING) {
							// Only a CONNECTED link counts as lost; a DISCONNECTING one was closed
							// by disconnect, so no event is fired for it.
							lost = state == ConnectionState.CONNECTED;
							// From CONNECTED this closes the service; from DISCONNECTING it does
							// nothing, because isConnected is false there.
							disconnect();
							state = ConnectionState.DISCONNECTED;
							try {
								// The receiver unregisters itself here; disconnect alone leaves it
								// registered until this broadcast arrives.
								context.getApplicationContext().unregisterReceiver(this);
							} catch (Exception e) {
								// ignore
							}
						}
					} else if (!BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())
							&& state == ConnectionState.CONNECTING) {
						// A GATT broadcast carries the requested service.
						gattService = intent.getParcelableExtra("android.bluetooth.device.extra.GATT");
						if (gattService != null) {
							state = ConnectionState.CONNECTED;
							// Wakes connect out of its wait before the ten-second timeout.
							GattTransport.this.notifyAll();
						}
					}
				}
				// lost is decided under the lock, but the event fires after the lock is released,
				// so listeners never run while holding this transport's monitor.
				if (lost && connection != null) {
					connection.fireDisconnectEvent();
				}
			}
		};
	}
	
	/**
	 * Must be called before a link is lost, or the disconnect event has no connection to reach.
	 */
	@Override
    void bind(DeviceConnection connection) {
        this.connection = connection;
    }
    
	@Override
    public String getAddress() {
        return address;
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    /**
     * read, write and setCallback always throw, which matches this false.
     */
    @Override
    public boolean isWritable() {
        return false;
    }
    
    @Override
    public void setCallback(Callback cb) throws IOException {
        throw new IOException();
    }
    
    @Override
    public byte[] read(byte[] buf) throws IOException {
        throw new IOException();
    }
    
    @Override
    public void write(byte[] buf) throws IOException {
        throw new IOException();
    }
    /**
	 * Registers the broadcast receiver, requests the GATT services of
	 * the device and waits for the connection. If the transport is not
	 * connected afterwards, the receiver is unregistered and the
	 * transport is disconnected.
	 */
	@Override
	public void connect() throws IOException {
		// Only bonded devices are accepted; pairing is never started here.
		if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
			throw new IOException("Device is not paired.");
		}
		// DISCONNECTING is refused as well, so after disconnect a new connect fails until the ACL
		// broadcast finishes the close.
		if (state != ConnectionState.DISCONNECTED) {
			throw new IOException("Already connected.");
		}
		
		// Falls back to the held activity's application when AppContext has none.
		Application application = AppContext.getApplication();
		if (application==null) {
			Activity activity = ActivityHolder.getActivity();
			application = activity.getApplication();
		}
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filter.addAction("android.bluetooth.device.action.GATT_SERVICE");
			filter.addAction("android.bluetooth.device.action.GATT_SERVICES_CHANGED");
			filter.addAction("android.bluetooth.device.action.GATT");
			// Registered before the GATT request, so broadcasts arriving during the wait can reach
			// the receiver.
			application.registerReceiver(receiver, filter);
			
			Log.i(tag, "Connecting to "+address);
			
			// wait releases this monitor for up to 10000 ms. It ends early only if something
			// notifies this object.
			synchronized (this) {
				// Set while holding the lock and before the request, so the receiver cannot check
				// for CONNECTING until wait has released the monitor.
				state = ConnectionState.CONNECTING;

				ParcelUuid profileUuid = ParcelUuid.fromString("5f860120-3f99-11e2-9eac-0002a5d5c51b");
				// Vendor framework method, absent from Android's BluetoothDevice.
				device.getClass().getMethod("getGattServices", UUID.class)
						.invoke(device, profileUuid.getUuid());
				
				try {
					// Timeout while trying to connect over gatt.
					wait(10000);
				} catch (InterruptedException e) {
					// Restores the interrupt flag; the state check below then treats the
					// interruption like a timeout.
					Thread.currentThread().interrupt();
				}
				if (state != ConnectionState.CONNECTED) {
					// The catch below also catches this exception, so callers see "Connection
					// failed." and not this message.
					throw new IOException("Connection timed out.");
				}
			}
		} catch (Exception e) {
			// Any exception becomes an IOException without the original cause attached.
			e.printStackTrace();
			throw new IOException("Connection failed.");
		} finally {
			// Runs on success, timeout and failure alike; any state short of CONNECTED tears down.
			if (state != ConnectionState.CONNECTED) {
				try {
					application.unregisterReceiver(receiver);
				} catch (Exception e) {
					
				}
				// Called while state is still CONNECTING, so isConnected is true and cleanup runs.
				// The state is reset only afterwards.
				disconnect();
				state = ConnectionState.DISCONNECTED;
			}
		}
	}
	
	@Override
	public boolean isConnected() {
		boolean result = false;
		switch(state) {
		// CONNECTING counts as connected, so disconnect can also cancel an attempt in progress.
		case CONNECTING:
		case CONNECTED:
			result = true;
			break;
		}
		return result;
	}
	
	@Override
	public void disconnect() {
		// Returns at once from DISCONNECTED or DISCONNECTING, so a second call does nothing.
		if (isConnected()) {
			Log.i(tag, "Disconnecting from "+address);

			// Uses the same monitor as connect and the receiver; it is reentrant when the receiver
			// calls in while already holding it.
			synchronized(this) {
				try {
					try {
						// A failure to deregister the watcher is ignored, so close is still
						// attempted.
						gattService.getClass().getMethod("deregisterWatcher").invoke(gattService);
					} catch (Exception e) {
						// ignore
					}
					
					// Set before close so that the ACL_DISCONNECTED broadcast that follows counts
					// as a requested close and not as a lost link.
					state = ConnectionState.DISCONNECTING;
	 				Log.i(tag, "- invoke close.");
	 				gattService.getClass().getMethod("close").invoke(gattService);
				} catch (Exception e) {
					// ignore
				} finally {
					// The service is dropped even when close throws.
					gattService = null;
				}
			}
		}
	}
	
	static enum ConnectionState {
		DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING
	};

}
