/*
 * Sends device commands through the dispatcher of a device stub, looking each command's definition
 * up in CommandDefs by name or by id. A name or id with no definition fails with
 * CommandUnsupportedException before anything reaches the dispatcher. The send methods pass the
 * built command to request with ANSWER_TIMEOUT_MS and return its answer, while sendNoWait hands it
 * to send and returns. setSpeed first sends "set-speed" to the device and only then changes the
 * transport's speed property.
 */
package psi.bioreactor.commander;

import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.command.CommandDef;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandClientDispatcher;
import psi.bioreactor.message.command.CommandDefs;
import psi.bioreactor.message.command.CommandUnsupportedException;
import psi.bioreactor.server.live.DeviceStub;

/**
 * Sends commands straight to an activated device stub; send waits for the answer.
 */
public class DirectDeviceWrapper implements ICommandScripter {

  private static final Logger logger = Logger.getLogger(DirectDeviceWrapper.class.getName());
  /** How long send waits for the answer. */
  private static final long ANSWER_TIMEOUT_MS = 5000;
  private final DeviceStub<Command, Command> stub;
  private final CommandClientDispatcher disp;

  public DirectDeviceWrapper(DeviceStub<Command, Command> stub) {
    this.stub = stub;
    // The dispatcher is taken once here, and every send and setSpeed call goes through this same
    // one.
    disp = stub.getDispatcher();
  }

  /**
   * @throws MessageException no answer in time, or the device answered {@code error}
   */
  @Override
  public DeviceIncomingMessage send(String cmdName, Object... pars) throws CommandUnsupportedException, MessageException {
    // CommandDefs.get returns null for an unknown name, and definition turns that null into the
    // exception.
    return disp.request(new Command(definition(CommandDefs.get(cmdName), cmdName), pars), ANSWER_TIMEOUT_MS);
  }

  @Override
  public void sendNoWait(String cmdName, Object... pars) throws CommandUnsupportedException, MessageException {
    disp.send(new Command(definition(CommandDefs.get(cmdName), cmdName), pars));
  }

  @Override
  public DeviceIncomingMessage send(short cmdId, Object... pars) throws CommandUnsupportedException, MessageException {
    return disp.request(new Command(definition(CommandDefs.get(cmdId), cmdId), pars), ANSWER_TIMEOUT_MS);
  }

  @Override
  public void sendNoWait(short cmdId, Object... pars) throws CommandUnsupportedException, MessageException {
    disp.send(new Command(definition(CommandDefs.get(cmdId), cmdId), pars));
  }

  /**
   * Turns a failed lookup into CommandUnsupportedException that names the command as the caller
   * gave it, e.g. "Unsupported command: foo" or "Unsupported command: 42".
   */
  private static CommandDef definition(CommandDef def, Object nameOrId) throws CommandUnsupportedException {
    if (def == null) {
      throw new CommandUnsupportedException("Unsupported command: " + nameOrId);
    }
    return def;
  }

  @Override
  public boolean isIdSupported(short cmdId) {
    // Uses the same lookup as the send methods, so true here means sending by this id raises no
    // CommandUnsupportedException.
    return CommandDefs.get(cmdId) != null;
  }

  @Override
  public boolean isNameSupported(String cmdName) {
    return CommandDefs.get(cmdName) != null;
  }

  public String getType() {
    return stub.getType();
  }

  /**
   * Asks the device to change its line speed and, once it has acknowledged, changes the
   * transport's. A failure is logged and the speed stays.
   */
  public void setSpeed(int speed) {
    try {
      Command answer = disp.request(new Command(definition(CommandDefs.get("set-speed"), "set-speed"), speed),
              ANSWER_TIMEOUT_MS);
      // Only an answer named "ok" counts as acknowledgement; any other answer, such as "error",
      // becomes a MessageException and skips the transport change below.
      if (!"ok".equals(answer.getName())) {
        throw new MessageException("Unexpected answer to set-speed: " + answer);
      }
      // Runs only after the device's "ok", so a refused or unanswered request leaves the transport
      // speed as it was.
      disp.getTransport().setProperty(disp.getConnId(), "speed", speed);
    } catch (CommandUnsupportedException | MessageException | ModuleException e) {
      // The caller gets no result or exception; a failure shows only in this log entry.
      logger.log(Level.SEVERE, "Cannot set speed " + speed, e);
    }
  }
}
