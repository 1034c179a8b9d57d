/*
 * Opens one non-blocking SocketChannel to addr and hands it to a TcpConnection, whose callbacks
 * connected, received and closed lead to TransportBase's opened and lost. conn is set as soon as
 * connecting starts, but open turns true only once the connection is made. sendData and connIds go
 * by open, while connect goes by conn, so a pending attempt is not started twice. closed clears
 * both, after which connect may try again.
 */
package psi.bioreactor.transport.tcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Collection;
import java.util.List;

import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.transport.TransportBase;

/**
 * Transport with one TCP connection to a server address, run on a TcpSelector.
 * Its connection id is its name, "tcp:" plus the address.
 */
public class TcpClient extends TransportBase {

  private final InetSocketAddress addr;
  private final TcpSelector selector;
  private final String connId;
  private volatile TcpConnection conn;
  private volatile boolean open;

  public TcpClient(InetSocketAddress addr, TcpSelector selector) {
    this.addr = addr;
    this.selector = selector;
    connId = "tcp:" + addr;
  }

  /**
   * Starts connecting; "connected" or "error" is reported when the connection is made or fails.
   */
  @Override
  public synchronized void connect() throws ModuleException {
    if (conn != null) {
      return;
    }
    try {
      SocketChannel ch = SocketChannel.open();
      ch.configureBlocking(false);
      TcpConnection c = new TcpConnection(connId, ch, this::connected, this::received, this::closed);
      conn = c;
      // A non-blocking connect usually returns false and finishes on the selector thread through
      // OP_CONNECT; if it completes at once, connected runs here and the channel registers
      // straight for reads.
      boolean done = ch.connect(addr);
      if (done) {
        connected();
      }
      selector.register(ch, done ? SelectionKey.OP_READ : SelectionKey.OP_CONNECT, c::ready);
    } catch (IOException e) {
      // Cleared so that a later connect can try again.
      conn = null;
      throw new ModuleException("Cannot connect to " + addr, e);
    }
  }

  private void connected() {
    open = true;
    opened(connId);
  }

  private void closed(Object id, String message) {
    open = false;
    conn = null;
    lost(id, message);
  }

  @Override
  public void disconnect() throws ModuleException {
    TcpConnection c = conn;
    if (c != null) {
      c.close(null);
    }
  }

  @Override
  public void sendData(Object id, ByteBuffer data) throws IOException, InterruptedException {
    TcpConnection c = conn;
    if (c == null || !open) {
      throw new IOException("Not connected: " + connId);
    }
    c.write(data);
  }

  @Override
  public Object getConnId() {
    return connId;
  }

  @Override
  public Collection<Object> connIds() {
    return open ? List.of(connId) : List.of();
  }

  @Override
  public String getName() {
    return connId;
  }
}
