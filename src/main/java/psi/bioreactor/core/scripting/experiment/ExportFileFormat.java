package psi.bioreactor.core.scripting.experiment;

/**
 * File formats of an experiment export. The multi-column ones hold all chosen accessories in one
 * table; the others are written one accessory after another.
 */
public enum ExportFileFormat {
  CSV, XML_IMPORTABLE, CSV_MULTI_COLUMN, XML_MULTI_COLUMN, EXCEL
}
