package psi.bioreactor.core.protocol;

/** Thrown when a protocol stage would have no phase */
public class EmptyProtocolException extends Exception {

  public EmptyProtocolException(String message) {
    super(message);
  }
}
