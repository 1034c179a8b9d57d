/*
 * Tests CommanderConnector against a HubDevice stub that is started once for the class on a free
 * local TCP port. Each TCP test connects through connectTcp, which records the name of every
 * status event in events, and then checks the event order, the hub's answers and how failures
 * throw. The serial test runs only where socat is installed, joining a pseudo-terminal to the
 * hub's port.
 */
package psi.bioreactor.commander;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.message.command.CommandUnsupportedException;
import psi.bioreactor.stubs.HubDevice;

class CommanderConnectorTest {

  private static HubDevice hub;
  private static int port;
  private final List<String> events = new CopyOnWriteArrayList<>();

  @BeforeAll
  static void startHub() throws Exception {
    // Binding port 0 picks a free port; the socket is closed so that the hub can listen on that
    // number.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    hub = new HubDevice(port, "hub-7", 4242);
  }

  @AfterAll
  static void stopHub() throws Exception {
    hub.close();
  }

  private CommanderConnector connectTcp() throws Exception {
    CommanderConnector dev = new CommanderConnector("device.config", new InetSocketAddress("127.0.0.1", port));
    dev.addListener(ev -> events.add(ev.getName()));
    dev.connect(5000);
    return dev;
  }

  @Test
  void connectsAsksAndDisconnects() throws Exception {
    CommanderConnector dev = connectTcp();
    // The test expects connect to return only after the handshake, with all three events already
    // recorded in this order.
    assertEquals(List.of("connected", "handshaked", "activated"), events);
    assertEquals(HubDevice.TYPE, dev.getType());
    assertEquals("hub-7", dev.send("get-device-name").getStringParam(0));
    assertEquals(4242, dev.send("get-device-id").getIntParam(0));
    dev.disconnect();
    // Index 3 comes right after the three startup events.
    assertEquals("disconnected", events.get(3));
  }

  @Test
  void unknownCommandsAndErrorAnswersThrow() throws Exception {
    CommanderConnector dev = connectTcp();
    assertFalse(dev.isNameSupported("no-such"));
    assertThrows(CommandUnsupportedException.class, () -> dev.send("no-such"));
    // An unknown numeric code throws the same way through sendNoWait.
    assertThrows(CommandUnsupportedException.class, () -> dev.sendNoWait((short) 999));
    // set-pump sent with one argument gets an error whose message names the two it needs.
    MessageException e = assertThrows(MessageException.class, () -> dev.send("set-pump", 5));
    assertTrue(e.getMessage().contains("set-pump needs 2"), e.getMessage());
    // The connection still answers after the failed commands.
    assertEquals("hub-7", dev.send("get-device-name").getStringParam(0));
    dev.disconnect();
  }

  @Test
  void failedConnectionReportsError() throws Exception {
    int closed;
    // A port that was bound and then closed has no listener, so the connect below is refused.
    try (ServerSocket s = new ServerSocket(0)) {
      closed = s.getLocalPort();
    }
    CommanderConnector dev = new CommanderConnector("device.config", new InetSocketAddress("127.0.0.1", closed));
    dev.addListener(ev -> events.add(ev.getName()));
    assertThrows(IOException.class, () -> dev.connect(300));
    // A refused connect reports only "error", never "connected".
    assertEquals(List.of("error"), events);
    CommanderConnector serial = new CommanderConnector("device.config", "/dev/no-such-tty");
    assertThrows(IOException.class, () -> serial.connect(-1), "a missing port fails at once");
  }

  /** The serial path, through a pseudo-terminal that socat joins to the hub. */
  @Test
  void serialConnectsAndSetsSpeed(@TempDir Path dir) throws Exception {
    Assumptions.assumeTrue(new File("/usr/bin/socat").canExecute(), "socat not installed");
    Path link = dir.resolve("ttyHub");
    // socat creates a pseudo-terminal at link and forwards its bytes to the hub's TCP port, so the
    // serial transport talks to the same hub.
    Process socat = new ProcessBuilder("socat", "pty,link=" + link + ",raw,echo=0", "tcp:127.0.0.1:" + port)
            .inheritIO().start();
    try {
      // Waits up to 50 × 100 ms = 5 s for socat to create the link.
      for (int i = 0; i < 50 && !Files.exists(link); i++) {
        Thread.sleep(100);
      }
      // The third argument asks for 115200 baud; the loop below then polls hub.getSpeed for up to
      // 5 s until it reads 115200.
      CommanderConnector dev = new CommanderConnector("device.config", link.toString(), 115200);
      dev.connect(10000);
      assertEquals("hub-7", dev.send("get-device-name").getStringParam(0));
      for (int i = 0; i < 50 && hub.getSpeed() != 115200; i++) {
        Thread.sleep(100);
      }
      assertEquals(115200, hub.getSpeed());
      dev.disconnect();
    } finally {
      // socat is stopped even when an assertion fails.
      socat.destroy();
    }
  }
}
