package psi.bioreactor.server.accessories;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.scripting.device.IDevice;
import psi.bioreactor.server.scripting.accessories.IServerAccessory;

/**
 * Accessory of a device connected to the server.
 *
 * @param <X> type of the messages the device sends
 * @param <Y> type of the messages sent to the device
 */
public abstract class ServerAccessoryBase<X, Y> extends AccessoryBase implements IServerAccessory {

  public abstract IDevice getDevice();
}
