/*
 * Holds the user-editable experiment fields and converts them to and from a seven-item packet
 * sequence. deserialize reads items at the same positions serialize writes them, so the two
 * methods must change together.
 */
package psi.bioreactor.core.experiment;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;

/**
 * The part of an experiment that users may edit. On the wire:
 * [name, plannedDurationSec, notes, inoculum, organism, medium, gassing].
 */
public class EditableExperimentInfo implements PacketSerializable {

  public String name;
  public String notes;
  public String inoculum;
  public String organism;
  public String medium;
  public String gassing;
  /**
   * Package-private so that Experiment.loadFromDb, in the same package, can set it from the
   * planned_duration column.
   */
  int plannedDurationSec;

  public int getPlannedDurationSec() {
    return plannedDurationSec;
  }

  @Override
  public ParBase serialize() {
    return ParSequence.newVA(name, plannedDurationSec, notes, inoculum, organism, medium, gassing);
  }

  @Override
  public void deserialize(ParBase o) {
    // Index 1 is the duration, between name and notes, as serialize writes it.
    name = o.getItem(0).getString();
    plannedDurationSec = o.getItem(1).getInt();
    notes = o.getItem(2).getString();
    inoculum = o.getItem(3).getString();
    organism = o.getItem(4).getString();
    medium = o.getItem(5).getString();
    gassing = o.getItem(6).getString();
  }
}
