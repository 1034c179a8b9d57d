package psi.bioreactor.core.watchdog;

/**
 * Severity of a watchdog notice or an experiment event.
 */
public enum WatchDogEventType {
  INFO, SEVERE, CRITICAL
}
