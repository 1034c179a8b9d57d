package psi.bioreactor.core.communication.dispatch;

/**
 * Something that listeners of type L can be registered with.
 */
public interface ListenerRegistry<L> {

  void addListener(L listener);

  void removeListener(L listener);

  void removeAllListeners();
}
