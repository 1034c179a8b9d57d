package psi.bioreactor.core.module;

/**
 * A Module failed to start, stop or change a setting.
 */
public class ModuleException extends Exception {

  private static final long serialVersionUID = 1L;

  public ModuleException(String message) {
    super(message);
  }

  public ModuleException(String message, Throwable cause) {
    super(message, cause);
  }
}
