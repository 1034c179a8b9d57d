package psi.bioreactor.core.experiment;

import java.util.Arrays;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;

/**
 * One packet of recorded points of one accessory, at most capacity of them. On the wire:
 * [accKey, [timeTenths...], [values...], [infos...]]; a NaN value stands for a missing one.
 */
public class RecordedSimpleData implements PacketSerializable {

  private String accKey;
  private int[] times;
  private double[] values;
  private String[] infos;
  private int size;

  public RecordedSimpleData(int capacity) {
    times = new int[capacity];
    values = new double[capacity];
    infos = new String[capacity];
  }

  public void setAccessoryKey(String accKey) {
    this.accKey = accKey;
  }

  public void clear() {
    size = 0;
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public boolean isFull() {
    return size == times.length;
  }

  /** Adds one point; info may be null. */
  public void add(int timeTenths, double value, String info) {
    times[size] = timeTenths;
    values[size] = value;
    infos[size++] = info;
  }

  @Override
  public ParBase serialize() {
    return ParSequence.newVA(accKey, Arrays.copyOf(times, size), Arrays.copyOf(values, size),
        Arrays.copyOf(infos, size));
  }

  @Override
  public void deserialize(ParBase o) {
    accKey = o.getItem(0).getString();
    ParBase[] t = o.getItem(1).getArray();
    ParBase[] v = o.getItem(2).getArray();
    ParBase[] n = o.getItem(3).getArray();
    size = 0;
    times = new int[Math.max(times.length, t.length)];
    values = new double[times.length];
    infos = new String[times.length];
    for (int i = 0; i < t.length; i++) {
      add(t[i].getInt(), v[i].getDouble(), n[i].getString());
    }
  }
}
