package psi.bioreactor.core.scripting.protocol;

/**
 * Kind of phase of a protocol stage, holding its setting.
 *
 * @param <T> type of the setting
 */
public abstract class AbstractPhase<T> {

  private final T value;

  protected AbstractPhase(T value) {
    this.value = value;
  }

  public T getValue() {
    return value;
  }

  /** True for a phase that configures the accessory rather than runs it */
  public boolean isConfig() {
    return false;
  }
}
