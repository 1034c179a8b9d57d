package psi.bioreactor.core.module;

/**
 * Life cycle states of a Module.
 */
public enum ModuleState {
  UNKNOWN, CREATED, START_PENDING, STARTED, STOP_PENDING, STOPPED
}
