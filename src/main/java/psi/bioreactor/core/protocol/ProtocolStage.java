package psi.bioreactor.core.protocol;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

/** Stage of a protocol: one accessory runs one phase for a duration */
public class ProtocolStage implements PacketSerializable {

  private String accKey;
  private int durationSec;
  private AbstractPhase<?> phase;

  ProtocolStage() {
  }

  /**
   * Takes the first of the accessory's supported phases, skipping config phases unless allowed.
   *
   * @throws EmptyProtocolException if no phase is left
   */
  public ProtocolStage(IAccessory acc, boolean allowConfig) throws EmptyProtocolException {
    accKey = acc.getKey();
    for (AbstractPhase<?> p : acc.supportedPhaseTypes()) {
      if (allowConfig || !p.isConfig()) {
        phase = p;
        return;
      }
    }
    throw new EmptyProtocolException("No phase for " + accKey);
  }

  public void setDuration(int durationSec) {
    this.durationSec = durationSec;
  }

  /** Layout: [accKey, durationSec, phase class simple name, phase setting] */
  @Override
  public ParBase serialize() {
    return ParSequence.newVA(accKey, durationSec, phase.getClass().getSimpleName(), phase.getValue());
  }

  @Override
  public void deserialize(ParBase o) {
    accKey = o.getItem(0).getString();
    durationSec = o.getItem(1).getInt();
    ParBase v = o.getItem(3);
    String kind = o.getItem(2).getString();
    switch (kind) {
      case "ActionPeriodPhase":
        phase = new ActionPeriodPhase(v.getInt());
        break;
      case "OffPhase":
        phase = new OffPhase(v.getBool());
        break;
      case "ScriptActionPeriodPhase":
        phase = new ScriptActionPeriodPhase(v.getString());
        break;
      default:
        throw new IllegalArgumentException("Unknown phase: " + kind);
    }
  }
}
