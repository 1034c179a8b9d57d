package psi.bioreactor.core.communication.dispatch;

/**
 * Sends messages of type O over one connection of a transport and hands on the received
 * messages of type I.
 */
public interface Dispatcher<I, O> extends ListenerRegistry<StatusListener> {

  Object getConnId();

  String getProtocol();
}
