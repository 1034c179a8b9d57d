/*
 * Describes one experiment as scripts use it: its name, timing and starting user, a query of one
 * accessory's data between two times, and export of its accessories to a file in one of the
 * ExportFileFormat kinds.
 */
package psi.bioreactor.core.scripting.experiment;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.Collection;

/**
 * An experiment as scripts see it.
 */
public interface IExperiment {

  String getName();

  int getDurationSec();

  /** Start time in ms since the epoch. */
  long getStart();

  int getStartedById();

  ResultSet queryData(String accKey, int timeFrom, int timeTo);

  void export(String file, ExportFileFormat format) throws IOException;

  void export(String file, Collection<String> accKeys, ExportFileFormat format) throws IOException;

  /**
   * Same export, limited to the span from fromTimeSec to toTimeSec.
   */
  void export(String file, Collection<String> accKeys, int fromTimeSec, int toTimeSec,
      ExportFileFormat format) throws IOException;

  boolean isRecording();
}
