package psi.bioreactor.core.license;

/**
 * Features that need a licence.
 */
public enum Feature {
  /** Events that the server adds to experiments by itself. */
  EXP_EVENTS
}
