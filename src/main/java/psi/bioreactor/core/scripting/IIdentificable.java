package psi.bioreactor.core.scripting;

/**
 * Something with a unique key and a name for display.
 */
public interface IIdentificable {

  String getKey();

  String getName();
}
