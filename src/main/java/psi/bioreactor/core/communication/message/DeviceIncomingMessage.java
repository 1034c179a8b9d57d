package psi.bioreactor.core.communication.message;

/**
 * A message received from a device; parameters are read by index.
 */
public interface DeviceIncomingMessage {

  long getReceivedTimeMs();

  String getStringParam(int idx);

  int getIntParam(int idx);
}
