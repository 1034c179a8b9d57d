package psi.bioreactor.core.communication.message;

/**
 * A message sent to a device.
 */
public interface DeviceOutgoingMessage {

  /**
   * When the message was handed to the transport, 0 if not yet sent.
   */
  long getSentTimeMs();
}
