package psi.bioreactor.commander;

import java.awt.EventQueue;
import java.io.IOException;
import java.net.InetSocketAddress;

import javax.swing.JFrame;

import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.utils.DialogUtils;
import psi.bioreactor.transport.tcp.TcpSelector;

/**
 * The commander program: a command console on a hub device reached over TCP.
 */
public class CommanderApp {

  private static TcpSelector tcpSelector;

  /**
   * The one TCP selector of the program, created and started on the first call.
   */
  public TcpSelector getTcpSelector() throws ModuleException {
    synchronized (CommanderApp.class) {
      if (tcpSelector == null) {
        TcpSelector selector = new TcpSelector();
        selector.startup();
        tcpSelector = selector;
      }
      return tcpSelector;
    }
  }

  /**
   * Arguments: config file, device host, device port.
   */
  public static void main(String[] args) throws InterruptedException {
    String host = args[1];
    int port = Integer.parseInt(args[2]);
    CommanderConnector connector = new CommanderConnector(args[0], new InetSocketAddress(host, port));
    try {
      connector.connect(10000);
    } catch (IOException e) {
      DialogUtils.showErrorMessage("Cannot connect to " + host + ":" + port + ": " + e.getMessage());
      System.exit(1);
    }
    EventQueue.invokeLater(() -> {
      JFrame frame = new JFrame("Commander - " + connector.getType() + " at " + host + ":" + port);
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.add(new CommanderPanel(connector, Role.DEVELOPER));
      frame.pack();
      frame.setVisible(true);
    });
  }
}
