package psi.bioreactor.core.module;

/**
 * A part of the program that is started and stopped as a whole.
 */
public interface Module {

  void startup() throws ModuleException;

  void shutdown() throws ModuleException;

  String getKey();

  ModuleState state();
}
