package psi.bioreactor.core.protocol;

import psi.bioreactor.core.scripting.protocol.AbstractPhase;

/** Phase that acts (records) every given number of seconds */
public class ActionPeriodPhase extends AbstractPhase<Integer> {

  public ActionPeriodPhase(int actionPeriodSec) {
    super(actionPeriodSec);
  }
}
