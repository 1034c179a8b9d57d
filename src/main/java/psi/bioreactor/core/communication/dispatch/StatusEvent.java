package psi.bioreactor.core.communication.dispatch;

/**
 * A named status change ("connected", "disconnected", "error", "handshaked", "activated")
 * of the connection connId reported by source.
 */
public class StatusEvent {

  private final Object source;
  private final Object connId;
  private final String name;
  private final String message;

  public StatusEvent(Object source, Object connId, String name, String message) {
    this.source = source;
    this.connId = connId;
    this.name = name;
    this.message = message;
  }

  public Object getSource() {
    return source;
  }

  public Object getConnId() {
    return connId;
  }

  public String getName() {
    return name;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return name + (message == null ? "" : ": " + message);
  }
}
