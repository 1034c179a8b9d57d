/*
 * Drives a CommanderPanel end to end against a HubDevice that listens on a free local port. The
 * connector connects first, then the panel is built on the event thread. The test finds the
 * panel's list, Send button and output area by walking the component tree. It checks the listed
 * command names, sends set-temperature with a value, then get-temperature, and polls the output
 * text until the expected answer lines appear. All Swing state is read or changed inside
 * invokeAndWait.
 */
package psi.bioreactor.commander;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.command.CommandDef;
import psi.bioreactor.stubs.HubDevice;

class CommanderPanelTest {

  @SuppressWarnings("unchecked")
  @Test
  void listsSendsAndShowsAnswers() throws Exception {
    int port;
    // Opening and closing a ServerSocket on port 0 gets a port number from the OS that the hub and
    // the connector then share.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    HubDevice hub = new HubDevice(port, "hub-p", 1);
    CommanderConnector conn = new CommanderConnector("device.config", new InetSocketAddress("127.0.0.1", port));
    try {
      conn.connect(5000);
      // A one-element array lets the lambda that runs on the event thread hand the panel back,
      // since a lambda cannot assign a local variable.
      CommanderPanel[] panel = new CommanderPanel[1];
      SwingUtilities.invokeAndWait(() -> panel[0] = new CommanderPanel(conn, Role.DEVELOPER));
      // The predicate accepts anything, so this takes the first JList in tree order, and likewise
      // the first JTextArea below.
      JList<CommandDef> list = find(panel[0], JList.class, c -> true);
      JButton send = find(panel[0], JButton.class, b -> "Send".equals(b.getText()));
      JTextArea out = find(panel[0], JTextArea.class, c -> true);
      List<String> names = new ArrayList<>();
      for (int i = 0; i < list.getModel().getSize(); i++) {
        names.add(list.getModel().getElementAt(i).getName());
      }
      assertTrue(names.containsAll(List.of("get-device-name", "set-temperature", "get-pump", "error")), names.toString());

      SwingUtilities.invokeAndWait(() -> {
        select(list, "set-temperature");
        // The parameter field is found by its component name "temperature". The lookup sits in the
        // same event-thread task as the selection, so it runs after selecting the command has
        // taken effect.
        find(panel[0], JTextField.class, f -> "temperature".equals(f.getName())).setText("25.5");
        send.doClick();
      });
      waitFor(out, ">ok\n");
      SwingUtilities.invokeAndWait(() -> {
        select(list, "get-temperature");
        send.doClick();
      });
      // This answer is awaited only after ">ok", so it reads back the 25.5 that was just set.
      String text = waitFor(out, ">temperature\n  temperature=25.5\n");
      assertTrue(text.contains("get-temperature()\nout:["), text);
    } finally {
      conn.disconnect();
      hub.close();
    }
  }

  private static void select(JList<CommandDef> list, String name) {
    for (int i = 0; i < list.getModel().getSize(); i++) {
      // The loop does not break, so if two entries had the same name, the later index would end up
      // selected.
      if (list.getModel().getElementAt(i).getName().equals(name)) {
        list.setSelectedIndex(i);
      }
    }
  }

  /**
   * Polls up to 100 times at 50 ms intervals, about five seconds, reading the text on the event
   * thread each time. It returns the whole text once it contains part; otherwise it fails with the
   * last text seen.
   */
  private static String waitFor(JTextArea area, String part) throws Exception {
    String[] text = new String[1];
    for (int i = 0; i < 100; i++) {
      SwingUtilities.invokeAndWait(() -> text[0] = area.getText());
      if (text[0].contains(part)) {
        return text[0];
      }
      Thread.sleep(50);
    }
    throw new AssertionError("No '" + part + "' in: " + text[0]);
  }

  /**
   * Searches depth first and returns the first component of class cls that passes p, testing each
   * child before its descendants. It returns null when nothing matches.
   */
  private static <T> T find(Container c, Class<T> cls, Predicate<T> p) {
    for (Component child : c.getComponents()) {
      if (cls.isInstance(child) && p.test(cls.cast(child))) {
        return cls.cast(child);
      }
      if (child instanceof Container) {
        T found = find((Container) child, cls, p);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
