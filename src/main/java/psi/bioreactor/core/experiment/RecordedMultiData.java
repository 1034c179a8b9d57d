package psi.bioreactor.core.experiment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;

/**
 * One packet of table rows for a multi-column export, at most capacity of them. On the wire: a
 * sequence of rows, each [timeTenths, {accKey: value}] (a null value is a missing one).
 */
public class RecordedMultiData implements PacketSerializable {

  /**
   * The values of several accessories at one time.
   */
  public static class Row {

    public int timeTenths;
    private final Map<String, Number> values = new LinkedHashMap<>();

    public void put(String accKey, Number value) {
      values.put(accKey, value);
    }

    public boolean isEmpty() {
      return values.isEmpty();
    }
  }

  private final int capacity;
  private final List<Row> rows = new ArrayList<>();

  public RecordedMultiData(int capacity) {
    this.capacity = capacity;
  }

  public int getCapacity() {
    return capacity;
  }

  public void clear() {
    rows.clear();
  }

  public void add(Row row) {
    rows.add(row);
  }

  public boolean isEmpty() {
    return rows.isEmpty();
  }

  @Override
  public ParBase serialize() {
    ParBase[] arr = new ParBase[rows.size()];
    for (int i = 0; i < arr.length; i++) {
      arr[i] = ParSequence.newVA(rows.get(i).timeTenths, rows.get(i).values);
    }
    return new ParSequence(arr);
  }

  @Override
  public void deserialize(ParBase o) {
    clear();
    for (ParBase item : o.getArray()) {
      Row row = new Row();
      row.timeTenths = item.getItem(0).getInt();
      ParBase vals = item.getItem(1);
      for (String key : vals.getKeys()) {
        row.put(key, vals.get(key).isNull() ? null : vals.get(key).getNumber());
      }
      add(row);
    }
  }
}
