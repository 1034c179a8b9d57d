/*
 * Runs a manual check against a device on a serial port at 115200 baud, using "device.config" for
 * the command definitions. main connects, waits for activation, asks the device for its name and
 * id ten times, prints both, and disconnects. A status listener is registered before connecting,
 * so the connection events are printed as they happen.
 */
package psi.bioreactor.commander;

import psi.bioreactor.core.communication.dispatch.StatusEvent;
import psi.bioreactor.core.communication.dispatch.StatusListener;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.message.command.CommandUnsupportedException;

/** Testing class
 */
@SuppressWarnings("CallToThreadDumpStack")
public class Matlab {

  private CommanderConnector connect() throws Exception {
    CommanderConnector device = new CommanderConnector("device.config", "/dev/bus/usb/001/004", 115200);    // USB interface
    // Registered before connect so the events raised during startup, including "activated", are
    // printed too.
    device.addListener(new TestStatusListener());
    try {
      // Waits up to 10 s in 100 ms steps for activation; on timeout the connector disconnects
      // itself and throws IOException, which is printed and rethrown.
      device.connect(10000);
      return device;
    } catch (Exception e) {
      System.err.println(e.getMessage());
      throw e;
    }
  }

  private void disconnect(CommanderConnector device) {
    try {
      device.disconnect();
    } catch (Exception e) {
      System.err.println(e.getMessage());
    }
  }

  public static void main(String[] args) throws Exception {
    Matlab matlab = new Matlab();
    CommanderConnector device = matlab.connect();

    for (int i = 0; i < 10; i++) {
      try {
        // Works only after a successful connect, because each send goes through the wrapper that
        // the "activated" event creates.
        DeviceIncomingMessage msg = device.send("get-device-name");
        System.out.println(msg.getStringParam(0));
        msg = device.send("get-device-id");
        System.out.println(msg.getIntParam(0));
      } catch (MessageException | CommandUnsupportedException e) {
        e.printStackTrace();
      }
    }

    matlab.disconnect(device);
  }

  private static class TestStatusListener implements StatusListener {

    @Override
    public void statusChanged(StatusEvent e) {
      System.out.println("status changed: " + e.getName());
      switch (e.getName()) {
        case "activated":
          break;
        case "connected":
          break;
        case "handshaked":
          break;
        case "error":
          break;
        case "disconnected":
          break;
      }
    }

  }
}
