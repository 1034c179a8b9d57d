package psi.bioreactor.message.command;

/**
 * The command name or id is not in the loaded command definitions.
 */
public class CommandUnsupportedException extends Exception {

  private static final long serialVersionUID = 1L;

  public CommandUnsupportedException(String message) {
    super(message);
  }
}
