/*
 * Listens with a non-blocking ServerSocketChannel that is registered on the TcpSelector for
 * accepts. Each accept round takes every waiting socket, names it "tcp#" plus a counter plus the
 * remote address, reports it through opened and registers it for reads. conns maps those ids to
 * TcpConnection objects: sendData looks them up, and a connection's closed callback removes its
 * entry and calls lost. disconnect closes the listening channel and then each connection.
 */
package psi.bioreactor.transport.tcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.transport.TransportBase;

/**
 * Transport that accepts TCP connections on a port, run on a TcpSelector. Each accepted
 * connection gets its own id (a String), processor and properties.
 */
public class TcpServer extends TransportBase {

  private static final Logger logger = Logger.getLogger(TcpServer.class.getName());
  private final int port;
  private final TcpSelector selector;
  private final Map<Object, TcpConnection> conns = new ConcurrentHashMap<>();
  private final AtomicInteger counter = new AtomicInteger();
  private ServerSocketChannel server;

  public TcpServer(int port, TcpSelector selector) {
    this.port = port;
    this.selector = selector;
  }

  /**
   * Starts listening on the port.
   */
  @Override
  public synchronized void connect() throws ModuleException {
    if (server != null) {
      return;
    }
    try {
      server = ServerSocketChannel.open();
      server.bind(new InetSocketAddress(port));
      server.configureBlocking(false);
    } catch (IOException e) {
      server = null;
      throw new ModuleException("Cannot listen on TCP port " + port, e);
    }
    ServerSocketChannel srv = server;
    // The handler accepts on its own captured channel, whatever later happens to the server field.
    selector.register(srv, SelectionKey.OP_ACCEPT, key -> accept(srv));
    logger.info("Listening on TCP port " + port);
  }

  private void accept(ServerSocketChannel srv) {
    try {
      // accept returns null once no socket is waiting, which ends the round.
      for (SocketChannel ch; (ch = srv.accept()) != null;) {
        ch.configureBlocking(false);
        String id = "tcp#" + counter.incrementAndGet() + ch.getRemoteAddress();
        // No connect callback is given: an accepted socket is already connected, and opened is
        // called right here.
        TcpConnection c = new TcpConnection(id, ch, null, this::received, this::closed);
        conns.put(id, c);
        // opened runs before registration, so the processor exists before the first read reaches
        // received.
        opened(id);
        selector.register(ch, SelectionKey.OP_READ, c::ready);
      }
    } catch (IOException e) {
      logger.severe("Cannot accept on TCP port " + port + ": " + e);
    }
  }

  private void closed(Object id, String message) {
    conns.remove(id);
    lost(id, message);
  }

  /**
   * Stops listening and closes every connection.
   */
  @Override
  public synchronized void disconnect() throws ModuleException {
    if (server == null) {
      return;
    }
    try {
      server.close();
    } catch (IOException e) {
      logger.warning("Closing TCP port " + port + ": " + e);
    }
    server = null;
    // Each close runs closed, which removes its entry while this loop iterates;
    // ConcurrentHashMap's iterator allows that.
    for (TcpConnection c : conns.values()) {
      c.close(null);
    }
  }

  @Override
  public void sendData(Object connId, ByteBuffer data) throws IOException, InterruptedException {
    TcpConnection c = conns.get(connId);
    if (c == null) {
      throw new IOException("No connection " + connId);
    }
    c.write(data);
  }

  /**
   * A server has no single connection.
   */
  @Override
  public Object getConnId() {
    return null;
  }

  @Override
  public Collection<Object> connIds() {
    // A copy, so callers iterating it do not see connections that open or close meanwhile.
    return new ArrayList<>(conns.keySet());
  }

  @Override
  public String getName() {
    return "tcp-server:" + port;
  }
}
