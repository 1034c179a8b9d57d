/*
 * Makes a DeviceStub only for dispatchers whose protocol is "command", casting the dispatcher to
 * CommandClientDispatcher; for any other protocol it returns null, as ServerPlugin asks.
 */
package psi.bioreactor.server.plugin;

import psi.bioreactor.core.communication.dispatch.Dispatcher;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandClientDispatcher;
import psi.bioreactor.server.live.DeviceStub;

/**
 * Stubs for devices that speak the "command" protocol, such as the bioreactor hub.
 */
public class CommandDevicePlugin implements ServerPlugin {

  @Override
  public String getName() {
    return "command-device";
  }

  @Override
  public DeviceStub<Command, Command> createStub(Dispatcher<Command, Command> disp) {
    // Checked before the cast, so a dispatcher of another protocol returns null instead of
    // reaching the cast.
    if (!"command".equals(disp.getProtocol())) {
      return null;
    }
    return new DeviceStub<>((CommandClientDispatcher) disp);
  }
}
