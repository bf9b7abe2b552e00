/*
 * Manages one device connection and passes its events to registered listeners. open takes either
 * an AbstractTransport, which is bound to this object and connected directly, or any other
 * Transport, which is wrapped in a TransportWorker whose startup open waits for. close undoes
 * whichever of the two was set up. The lock monitor guards the listener lists and every fire
 * method, and stateLock guards transport and worker.
 */
package com.ixrilia.bluetooth;

import com.ixrilia.zc.event.ConnectEvent;
import com.ixrilia.zc.event.ConnectionListener;
import com.ixrilia.zc.event.DataEvent;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.InputEvent;
import com.ixrilia.zc.event.InputListener;
import com.ixrilia.zc.event.StateEvent;
import com.ixrilia.zc.event.StateListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

public final class DeviceConnection {

  private AbstractTransport transport;
  private TransportWorker worker;

  /**
   * Created by the first add call; while a list is still null, the fire methods of that kind
   * notify nobody.
   */
  private Vector<InputListener> inputListeners;
  private Vector<StateListener> stateListeners;
  private Vector<ConnectionListener> connectionListeners;

  private Object lock;
  private Object stateLock;

  /**
   * Starts true, is set false by close before it disconnects, and is set true again by
   * fireDisconnectEvent, so a DisconnectEvent that follows close carries false and one without a
   * close before it carries true.
   */
  private boolean closed;

  private boolean[] pressed;

  private int channel;

  private ValueTable info;

  private int revision;

  /**
   * Each fire method checks this under lock and reports nothing while it is false; the
   * boolean-returning ones then return false.
   */
  private volatile boolean running;

  private static String version;

  public DeviceConnection() {
    lock = new Object();
    stateLock = new Object();
    pressed = new boolean[8];
    closed = true;
    running = true;
  }

  public void addInputListener(InputListener l) {
    synchronized (lock) {
      if (inputListeners == null) {
        inputListeners = new Vector<InputListener>();
      }
      inputListeners.addElement(l);
    }
  }

  public void addStateListener(StateListener l) {
    synchronized (lock) {
      if (stateListeners == null) {
        stateListeners = new Vector<StateListener>();
      }
      stateListeners.addElement(l);
    }
  }

  public void addConnectionListener(ConnectionListener l) {
    synchronized (lock) {
      if (connectionListeners == null) {
        connectionListeners = new Vector<ConnectionListener>();
      }
      connectionListeners.addElement(l);
    }
  }

  int getChannel() {
    return this.channel;
  }

  public ValueTable getInfo() {
    return this.info;
  }

  void setInfo(ValueTable vt) {
    this.info = vt;
  }

  public int getRevision() {
    return this.revision;
  }

  boolean fireStateEvent(int state) {
    synchronized (lock) {
      if (!running) {
        return false;
      }
      if (stateListeners != null) {
        StateEvent evt = new StateEvent(this, state);
        // Listeners run on the calling thread while lock is held, so an add call from another
        // thread waits until the dispatch ends.
        for (int i = 0; i < stateListeners.size(); ++i) {
          stateListeners.elementAt(i).stateChanged(evt);
        }
      }
      return true;
    }
  }

  boolean fireErrorEvent(int code) {
    synchronized (lock) {
      if (!running) {
        return false;
      }
      if (stateListeners != null) {
        // Uses the same StateEvent type as state changes, with the error code in the state's
        // place, but calls errorOccurred.
        StateEvent evt = new StateEvent(this, code);
        for (int i = 0; i < stateListeners.size(); ++i) {
          stateListeners.elementAt(i).errorOccurred(evt);
        }
      }
      return true;
    }
  }

  boolean fireInputEvent(int button, int press, int charging, int battery, int signal, int x,
      int y) {
    synchronized (lock) {
      if (!running) {
        return false;
      }
      if (inputListeners != null) {
        InputEvent evt = new InputEvent(this, button, press, charging, battery, signal, x, y);

        for (int i = 0; i < inputListeners.size(); ++i) {
          inputListeners.elementAt(i).inputReceived(evt);
        }
      }
      return true;
    }
  }

  void fireDataEvent(int checksum, int packetType, int sequence, int status) {
    synchronized (lock) {
      if (!running) {
        return;
      }
      if (connectionListeners != null) {
        DataEvent evt = new DataEvent(this, checksum, packetType, sequence, status);
        for (int i = 0; i < connectionListeners.size(); ++i) {
          connectionListeners.elementAt(i).dataReceived(evt);
        }
      }
    }
  }

  void fireConnectEvent(ValueTable info) {
    synchronized (lock) {
      if (!running) {
        return;
      }
      if (connectionListeners != null) {
        ConnectEvent evt = new ConnectEvent(this);
        for (int i = 0; i < connectionListeners.size(); ++i) {
          connectionListeners.elementAt(i).connected(evt);
        }
      }
    }
  }

  void fireDisconnectEvent() {
    synchronized (lock) {
      if (running && connectionListeners != null) {
        DisconnectEvent evt = new DisconnectEvent(this, closed);
        for (int i = 0; i < connectionListeners.size(); ++i) {
          connectionListeners.elementAt(i).disconnected(evt);
        }
      }
    }
    // The fields are cleared only after lock has been released, and this happens even when running
    // is false and no listener was told.
    synchronized (stateLock) {
      worker = null;
      transport = null;
    }
    closed = true;
  }

  public boolean isOpen() {
    synchronized (stateLock) {
      // Open means a connected direct transport or an active worker; open and close call this
      // while they already hold stateLock, which is reentrant.
      return (transport != null && transport.isConnected())
          || (worker != null && worker.isActive());
    }
  }

  public void open(Transport transport) throws IOException {
    synchronized (stateLock) {
      if (isOpen()) {
        throw new IllegalStateException();
      }
      if (transport instanceof AbstractTransport) {
        AbstractTransport t = (AbstractTransport) transport;
        // Binding happens before connect, and the field is set only if connect returns without
        // throwing.
        t.bind(this);
        // If connect throws, the exception leaves open and the field stays unset, though bind has
        // already run.
        t.connect();
        this.transport = t;
      } else {
        if (transport == null) {
          throw new NullPointerException();
        }
        worker = new TransportWorker(this, transport);
        worker.startWorker();
        // An interrupt does not end the wait for the worker's startup; it is kept for the caller.
        boolean interrupted = false;
        while (true) {
          try {
            worker.awaitStartup();
            break;
          } catch (InterruptedException e) {
            interrupted = true;
          }
        }
        if (interrupted) {
          Thread.currentThread().interrupt();
        }
        // A startup failure of type SecurityException or IOException is rethrown as it is; any
        // other failure, or a worker that is not connected, ends in a plain IOException.
        Throwable t = worker.getFailure();
        if (t != null) {
          if (t instanceof SecurityException) {
            throw (SecurityException) t;
          }
          if (t instanceof IOException) {
            throw (IOException) t;
          }
        }
        if (!worker.isConnected()) {
          throw new IOException();
        }

        // All eight pressed flags are reset only on the worker path, once the connection is up.
        Arrays.fill(pressed, false);
      }
    }
  }

  public void close() {
    synchronized (stateLock) {
      if (isOpen()) {
        closed = false;
        AbstractTransport bound = this.transport;
        if (bound != null) {
          bound.disconnect();
          transport = null;
        } else {
          TransportWorker worker = this.worker;
          try {
            worker.shutdown();
            try {
              // Waits with a limit of 5000 and passes stateLock, which this thread holds; an
              // interrupt restores the flag and close still finishes, and the finally drops the
              // worker even if shutdown or the wait throws.
              worker.awaitShutdown(5000, stateLock);
            } catch (InterruptedException e) {
              Thread.currentThread().interrupt();
            }
          } finally {
            this.worker = null;
          }
        }
      }
    }
  }

  public static String getVersion() {
    if (version == null) {
      // Kept when the resource is missing or reading fails before the string is built.
      String value = "0.0.0";
      try (InputStream in = DeviceConnection.class.getResourceAsStream("/zcv")) {
        if (in != null) {
          final int length = 16;
          byte[] buffer = new byte[length];
          // Reads until 16 bytes are in or the stream ends; for a resource holding "1.2.3" the
          // other 11 bytes stay zero, and trim removes them because they fall below the space
          // character. The bytes are decoded with the platform default charset.
          for (int index = 0; index < length;) {
            int count = in.read(buffer, index, length - index);
            if (count < 0) {
              break;
            }
            index += count;
          }
          value = new String(buffer);
          int newline = value.indexOf('\n');
          if (newline >= 0) {
            value = value.substring(0, newline);
          }
          value = value.trim();
        }
      } catch (IOException e) {
      }
      // Later calls return this cached value without reading again.
      version = value;
    }
    return version;
  }
}
