package psi.bioreactor.core.scripting.device;

/**
 * A part of a device, with its own key, that has settings of its own.
 */
public interface IDeviceSubSystem {

  String getKey();

  IDevice getDevice();
}
