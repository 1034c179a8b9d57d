package psi.bioreactor.core.protocol;

import psi.bioreactor.core.scripting.protocol.AbstractPhase;

/** Phase that switches the accessory off while its flag is true */
public class OffPhase extends AbstractPhase<Boolean> {

  public OffPhase(boolean off) {
    super(off);
  }
}
