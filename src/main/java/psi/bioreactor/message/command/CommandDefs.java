package psi.bioreactor.message.command;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psi.bioreactor.core.command.CommandDef;
import psi.bioreactor.core.command.CommandParam;
import psi.bioreactor.core.command.CommandParamType;

/**
 * The device command definitions, loaded from the manifest files of one folder and found by id
 * and by name. Manifest line: {@code <id> <name> [<param>:<TYPE>[:<description>] ...]}, where a
 * description with spaces is written in double quotes; {@code #} starts a comment.
 */
public final class CommandDefs {

  private static final Logger logger = Logger.getLogger(CommandDefs.class.getName());
  private static final Pattern PARAM = Pattern.compile("\\s*([^\\s:]+):(\\w+)(?::(?:\"([^\"]*)\"|(\\S+)))?");
  private static final Map<Short, CommandDef> byId = new LinkedHashMap<>();
  private static final Map<String, CommandDef> byName = new HashMap<>();
  private static boolean loaded;

  private CommandDefs() {
  }

  /**
   * Loads every file in dir, unless definitions are already loaded and reload is false.
   * Faulty lines and unreadable files are logged and skipped.
   */
  public static synchronized void initialize(String dir, boolean reload) {
    if (loaded && !reload) {
      return;
    }
    loaded = true;
    byId.clear();
    byName.clear();
    File[] files = new File(dir).listFiles(File::isFile);
    if (files == null) {
      logger.warning("Command manifests folder not found: " + dir);
      return;
    }
    Arrays.sort(files);
    for (File f : files) {
      try {
        List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
          try {
            addLine(lines.get(i));
          } catch (IllegalArgumentException e) {
            logger.warning(f + ":" + (i + 1) + ": " + e.getMessage());
          }
        }
      } catch (IOException e) {
        logger.severe("Cannot read command manifest " + f + ": " + e);
      }
    }
    logger.info("Command definitions loaded: " + byId.size());
  }

  private static void addLine(String line) {
    int hash = line.indexOf('#');
    line = (hash < 0 ? line : line.substring(0, hash)).trim();
    if (line.isEmpty()) {
      return;
    }
    String[] head = line.split("\\s+", 3);
    if (head.length < 2) {
      throw new IllegalArgumentException("Id and name expected");
    }
    short id = Short.parseShort(head[0]);
    List<CommandParam> params = new ArrayList<>();
    if (head.length > 2) {
      Matcher m = PARAM.matcher(head[2]);
      int end = 0;
      while (m.lookingAt()) {
        String descr = m.group(3) != null ? m.group(3) : m.group(4);
        params.add(new CommandParam(m.group(1), CommandParamType.valueOf(m.group(2)), descr));
        end = m.end();
        m.region(end, head[2].length());
      }
      if (end < head[2].length()) {
        throw new IllegalArgumentException("Bad parameter: " + head[2].substring(end).trim());
      }
    }
    CommandDef def = new CommandDef(id, head[1], params);
    byId.put(id, def);
    byName.put(def.getName(), def);
  }

  /**
   * Returns null when the id is not defined.
   */
  public static synchronized CommandDef get(short id) {
    return byId.get(id);
  }

  /**
   * Returns null when the name is not defined.
   */
  public static synchronized CommandDef get(String name) {
    return byName.get(name);
  }

  /**
   * All definitions in manifest order.
   */
  public static synchronized List<CommandDef> definitions() {
    return new ArrayList<>(byId.values());
  }
}
