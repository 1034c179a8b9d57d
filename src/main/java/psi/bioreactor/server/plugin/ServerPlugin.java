package psi.bioreactor.server.plugin;

import psi.bioreactor.core.communication.dispatch.Dispatcher;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.server.live.DeviceStub;

/**
 * Makes device stubs for the dispatcher protocols it knows.
 */
public interface ServerPlugin {

  String getName();

  /**
   * Returns null when the dispatcher's protocol is not this plugin's.
   */
  DeviceStub<Command, Command> createStub(Dispatcher<Command, Command> disp) throws Exception;
}
