package psi.bioreactor.core.experiment;

import java.util.ArrayList;
import java.util.List;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.scripting.experiment.ExportFileFormat;

/**
 * What a client asks to export. On the wire: [file, format, fromSec, toSec, [accessory keys]];
 * toSec -1 means up to the end, and a null key list means every accessory.
 */
public class ExpExporterConfig {

  public String file;
  public ExportFileFormat exportFormat;
  public int fromSec;
  public int toSec = -1;
  public List<String> selectedAccessoryKeys;
  private final boolean allAccessories;

  /**
   * @param allAccessories export every accessory, whatever keys the request names
   */
  public ExpExporterConfig(boolean allAccessories) {
    this.allAccessories = allAccessories;
  }

  public void deserialize(ParBase o) {
    file = o.getItem(0).getString();
    exportFormat = ExportFileFormat.valueOf(o.getItem(1).getString());
    fromSec = o.getItem(2).getInt();
    toSec = o.getItem(3).getInt();
    ParBase keys = o.getItem(4);
    selectedAccessoryKeys = null;
    if (!allAccessories && keys != null && !keys.isNull()) {
      selectedAccessoryKeys = new ArrayList<>();
      for (ParBase key : keys.getArray()) {
        selectedAccessoryKeys.add(key.getString());
      }
    }
  }
}
