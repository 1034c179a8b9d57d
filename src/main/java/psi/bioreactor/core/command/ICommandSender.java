package psi.bioreactor.core.command;

import java.util.Collection;

/**
 * What the command console needs from a device connection: the command definitions and a way
 * to send a command without waiting for its answer.
 */
public interface ICommandSender {

  /**
   * The listener runs whenever the device on the other side may have changed (on each activation).
   */
  void addWhoChangedListener(Runnable listener);

  /**
   * @param sorted true sorts by name
   */
  Collection<CommandDef> commandDefinitions(boolean sorted);

  /**
   * Runs the callback once the definitions are available through commandDefinitions.
   */
  void requestCommandDefinitions(Runnable callback);

  /**
   * The definition with the id, or null if there is none.
   */
  CommandDef getDefinitionNoThrow(short id, boolean logMissing);

  void sendCommand(short id, Object... pars);
}
