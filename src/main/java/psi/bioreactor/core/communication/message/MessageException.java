package psi.bioreactor.core.communication.message;

/**
 * A message could not be read, sent or answered.
 */
public class MessageException extends Exception {

  private static final long serialVersionUID = 1L;

  public MessageException(String message) {
    super(message);
  }

  public MessageException(String message, Throwable cause) {
    super(message, cause);
  }
}
