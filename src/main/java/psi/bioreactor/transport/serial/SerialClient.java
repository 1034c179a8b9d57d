/*
 * Drives one serial port as a single-connection transport. connect opens the port at the current
 * speed and starts a daemon reader thread, which hands bytes to TransportBase.received until its
 * port is cleared or a read fails. The AtomicReference port is the shared state: the reader,
 * close, sendData and connIds all check it, and compareAndSet in close lets only one closer of a
 * given port call lost. Speed changes go through applySpeed, from both the "speed" property and
 * tryNextSpeed, and are kept for the next connect while no port is open.
 */
package psi.bioreactor.transport.serial;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import com.fazecast.jSerialComm.SerialPort;

import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.transport.TransportBase;

/**
 * Transport over a serial port (jSerialComm), 8N1. It starts at 9600 baud; the connection
 * property "speed" sets the baud rate, and tryNextSpeed steps up through a fixed list of rates.
 * Its connection id is its name, "serial:" plus the port name.
 */
public class SerialClient extends TransportBase {

  /**
   * Must stay sorted ascending, because tryNextSpeed binary-searches it.
   */
  private static final int[] SPEEDS = {9600, 19200, 38400, 57600, 115200};
  private final String portName;
  private final String connId;
  private final AtomicReference<SerialPort> port = new AtomicReference<>();
  /**
   * Starts at the lowest rate; after a "speed" property it may hold a rate that is not in SPEEDS.
   */
  private volatile int speed = SPEEDS[0];

  public SerialClient(String portName) {
    this.portName = portName;
    connId = "serial:" + portName;
  }

  /**
   * Opens the port and starts its reading thread.
   */
  @Override
  public synchronized void connect() throws ModuleException {
    // An open port makes connect return at once, so a repeated startup keeps the existing port and
    // reader.
    if (port.get() != null) {
      return;
    }
    SerialPort p;
    try {
      p = SerialPort.getCommPort(portName);
    } catch (RuntimeException e) {
      throw new ModuleException("No serial port " + portName, e);
    }
    p.setComPortParameters(speed, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
    // Semi-blocking reads return when any bytes arrive or after 200 ms, so the reader loop
    // rechecks port regularly and notices a close; writes block until done.
    p.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 200, 0);
    if (!p.openPort()) {
      throw new ModuleException("Cannot open serial port " + portName);
    }
    // The port is published before opened, so listeners reacting to "connected" already find it in
    // connIds and sendData.
    port.set(p);
    opened(connId);
    Thread reader = new Thread(() -> read(p), "SerialClient " + portName);
    reader.setDaemon(true);
    reader.start();
  }

  private void read(SerialPort p) {
    byte[] buf = new byte[4096];
    // The loop ends once close clears the port this reader was started for.
    while (port.get() == p) {
      int n = p.readBytes(buf, buf.length);
      // A negative count is a failed read and closes the port, which also ends the loop; zero is a
      // 200 ms timeout with nothing read.
      if (n < 0) {
        close(p, "serial port read failed");
      } else if (n > 0) {
        // received runs on this thread and returns before the next read refills buf.
        received(connId, ByteBuffer.wrap(buf, 0, n));
      }
    }
  }

  /**
   * Only the first close of an opened port reports "disconnected".
   */
  private void close(SerialPort p, String message) {
    if (port.compareAndSet(p, null)) {
      p.closePort();
      lost(connId, message);
    }
  }

  @Override
  public void disconnect() throws ModuleException {
    SerialPort p = port.get();
    if (p != null) {
      close(p, null);
    }
  }

  @Override
  public void sendData(Object id, ByteBuffer data) throws IOException, InterruptedException {
    SerialPort p = port.get();
    if (p == null) {
      throw new IOException("Not connected: " + connId);
    }
    // The bytes are copied out so the loop can write by offset; holding the port's lock keeps two
    // senders' bytes from interleaving.
    byte[] bytes = new byte[data.remaining()];
    data.get(bytes);
    synchronized (p) {
      for (int off = 0; off < bytes.length;) {
        // writeBytes may write fewer bytes than asked, so off advances by n until all are out,
        // e.g. 10 bytes written as 6 and then 4.
        int n = p.writeBytes(bytes, bytes.length - off, off);
        if (n < 0) {
          throw new IOException("Serial port write failed: " + portName);
        }
        off += n;
      }
    }
  }

  @Override
  public void setProperty(Object id, String key, Object val) throws ModuleException {
    // The speed is applied before the property is stored, so a rejected baud rate throws and the
    // stored property stays as it was.
    if ("speed".equals(key) && !applySpeed(((Number) val).intValue())) {
      throw new ModuleException("Cannot set speed " + val + " on " + portName);
    }
    super.setProperty(id, key, val);
  }

  private boolean applySpeed(int newSpeed) {
    // The field takes the new rate even when the open port rejects it.
    speed = newSpeed;
    SerialPort p = port.get();
    return p == null || p.setBaudRate(newSpeed);
  }

  /**
   * Switches to the next higher rate of the list; false when there is none.
   */
  @Override
  public boolean tryNextSpeed() {
    // A listed rate steps to the next index, e.g. 19200 at index 1 gives 38400. For an unlisted
    // rate, binarySearch returns -(insertion point)-1, so -i-1 is the first higher rate, e.g.
    // 14400 gives index 1, 19200. From 115200, next is 5 and false is returned without changing
    // speed.
    int i = Arrays.binarySearch(SPEEDS, speed);
    int next = i >= 0 ? i + 1 : -i - 1;
    return next < SPEEDS.length && applySpeed(SPEEDS[next]);
  }

  @Override
  public Object getConnId() {
    return connId;
  }

  @Override
  public Collection<Object> connIds() {
    // Empty while no port is open, so sendDataToAll then sends nothing.
    return port.get() != null ? List.of(connId) : List.of();
  }

  @Override
  public String getName() {
    return connId;
  }
}
