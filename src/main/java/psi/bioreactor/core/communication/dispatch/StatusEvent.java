package psi.bioreactor.core.communication.dispatch;

/**
 * A named status change ("connected", "disconnected", "error", "handshaked", "activated")
 * of the connection connId.
 */
public class StatusEvent {

  private final Object connId;
  private final String name;
  private final String message;

  public StatusEvent(Object connId, String name, String message) {
    this.connId = connId;
    this.name = name;
    this.message = message;
  }

  public Object getConnId() {
    return connId;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name + (message == null ? "" : ": " + message);
  }
}
