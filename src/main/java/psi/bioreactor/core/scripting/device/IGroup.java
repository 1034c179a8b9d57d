package psi.bioreactor.core.scripting.device;

/**
 * A group of devices that shares settings under its key.
 */
public interface IGroup {

  String getKey();
}
