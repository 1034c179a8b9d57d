package psi.bioreactor.commander;

import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.message.command.CommandUnsupportedException;

/**
 * Sends device commands by name or id, for scripts and test programs.
 */
public interface ICommandScripter {

  /**
   * Sends the command and returns the device's answer.
   */
  DeviceIncomingMessage send(String cmdName, Object... pars) throws CommandUnsupportedException, MessageException;

  void sendNoWait(String cmdName, Object... pars) throws CommandUnsupportedException, MessageException;

  DeviceIncomingMessage send(short cmdId, Object... pars) throws CommandUnsupportedException, MessageException;

  void sendNoWait(short cmdId, Object... pars) throws CommandUnsupportedException, MessageException;

  boolean isIdSupported(short cmdId);

  boolean isNameSupported(String cmdName);
}
