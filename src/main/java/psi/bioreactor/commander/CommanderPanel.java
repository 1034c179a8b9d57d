package psi.bioreactor.commander;

import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.gui.commander.CommanderPanelBase;
import psi.bioreactor.message.command.Command;

/**
 * Command console on a CommanderConnector: shows each received command as an answer, and for
 * developers the sent and received times.
 */
public class CommanderPanel extends CommanderPanelBase {

  public CommanderPanel(CommanderConnector connector, Role role) {
    initialize(connector, role);
    connector.setCommandListener(this::showCommand);
  }

  /**
   * One of sent and received is null.
   */
  private void showCommand(Command sent, Command received) {
    StringBuilder bld = new StringBuilder();
    addCmdTime(bld, sent);
    addAnswerTime(bld, received);
    if (bld.length() > 0) {
      addResult(bld.toString());
    }
    if (received != null) {
      addResponseResult(received.serialize(), "error".equals(received.getName()));
    }
  }
}
