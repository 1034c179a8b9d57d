package psi.bioreactor.core.scripting.device;

/**
 * A device as the settings see it: a numeric id and a key.
 */
public interface IDevice {

  int getId();

  String getKey();
}
