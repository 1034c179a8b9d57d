package psi.bioreactor.server.scripting.accessories;

import psi.bioreactor.core.scripting.accessories.IAccessory;

/** Accessory as server-side scripts see it */
public interface IServerAccessory extends IAccessory {
}
