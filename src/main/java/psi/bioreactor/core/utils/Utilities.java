package psi.bioreactor.core.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Small static helpers for logs, file names and resources.
 */
public class Utilities {

  private static final DateTimeFormatter TIME_MS = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
  // Sorts by name in time order and holds no characters that file systems refuse.
  private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

  /**
   * The text of a connection id after its last '/', e.g. "/127.0.0.1:52100" gives
   * "127.0.0.1:52100". A null id gives "null".
   */
  public static String shortConnId(Object connId) {
    String s = String.valueOf(connId);
    return s.substring(s.lastIndexOf('/') + 1);
  }

  /**
   * Reads a classpath resource, such as "/scripts/default/accessorybase.js", as UTF-8 text.
   */
  public static String readResourceFile(String name) throws IOException {
    try (InputStream is = Utilities.class.getResourceAsStream(name)) {
      if (is == null) {
        throw new FileNotFoundException("Resource not found: " + name);
      }
      return new String(is.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Local time for file names, e.g. "20240131-235959".
   */
  public static String formatFileTime(long timeMs) {
    return FILE_TIME.format(Instant.ofEpochMilli(timeMs).atZone(ZoneId.systemDefault()));
  }

  /**
   * Local time of day with milliseconds, e.g. "23:59:59.123".
   */
  public static String formatTimeMs(long timeMs) {
    return TIME_MS.format(Instant.ofEpochMilli(timeMs).atZone(ZoneId.systemDefault()));
  }
}
