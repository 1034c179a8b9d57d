package psi.bioreactor.core.utils;

/**
 * Parses numbers typed by users or read from settings. Surrounding spaces are ignored; bad input
 * throws NumberFormatException.
 */
public class NumberParser {

  /**
   * Accepts either a dot or a comma as the decimal separator, so "1,5" and "1.5" both give 1.5.
   */
  public static double parseDouble(String s) {
    return Double.parseDouble(s.trim().replace(',', '.'));
  }

  /**
   * Only a dot is the decimal separator, as in en-US, and there is no grouping.
   */
  public static double parseDoubleEnUs(String s) {
    return Double.parseDouble(s.trim());
  }

  public static long parseLong(String s) {
    return Long.parseLong(s.trim());
  }

  public static int parseInt(String s) {
    return Integer.parseInt(s.trim());
  }
}
