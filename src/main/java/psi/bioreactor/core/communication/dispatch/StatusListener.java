package psi.bioreactor.core.communication.dispatch;

/**
 * Told about status changes of a connection or a device.
 */
public interface StatusListener {

  void statusChanged(StatusEvent ev);
}
