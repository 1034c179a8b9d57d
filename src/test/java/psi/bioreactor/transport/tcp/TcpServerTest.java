/*
 * Starts a TcpSelector and a TcpServer on a free port. Each connection gets a ParBaseProcessor
 * that puts decoded ints into one queue, and a listener puts event names into the same queue. A
 * socket client then expects, in order, connected, the value 7 after a bad byte, and disconnected
 * once it closes.
 */
package psi.bioreactor.transport.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.communication.message.ParBaseProcessor;
import psi.bioreactor.core.communication.packet.ParInt;

class TcpServerTest {

  /** Bad bytes make the connection's processor throw; the next value on it still arrives. */
  @Test
  void survivesBadDataAndReportsConnections() throws Exception {
    int port;
    // The port is taken from a socket bound to 0 and closed again, so that TcpServer can bind it.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    BlockingQueue<Object> got = new LinkedBlockingQueue<>();
    TcpSelector selector = new TcpSelector();
    selector.startup();
    TcpServer server = new TcpServer(port, selector);
    server.setMessageProcessorFactory(id -> new ParBaseProcessor(v -> got.add(v.getInt())));
    server.addListener(ev -> got.add(ev.getName()));
    server.startup();
    try (Socket sock = new Socket("127.0.0.1", port)) {
      // poll returns null after 5 s, so a missing event fails the assert instead of hanging the
      // test.
      assertEquals("connected", got.poll(5, TimeUnit.SECONDS));
      OutputStream out = sock.getOutputStream();
      out.write(99);
      out.flush();
      // The pause lets the bad byte reach the server on its own before the valid packet is
      // written.
      Thread.sleep(300);
      out.write(ParBaseProcessor.toBuffer(new ParInt(7)).array());
      assertEquals(7, got.poll(5, TimeUnit.SECONDS));
    }
    // Closing the socket at the end of the try block makes the listener report disconnected.
    assertEquals("disconnected", got.poll(5, TimeUnit.SECONDS));
    server.shutdown();
    selector.shutdown();
  }
}
