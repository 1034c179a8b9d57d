/*
 * Loads command definitions from a temporary folder of manifest files. It checks the parsed names,
 * parameter types and quoted or bare descriptions, that faulty lines yield no definition, and how
 * many definitions load. CommandDefs holds static state, so afterwards it is reinitialized from
 * "commands" for the other test classes.
 */
package psi.bioreactor.message.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import psi.bioreactor.core.command.CommandDef;
import psi.bioreactor.core.command.CommandParamType;

class CommandDefsTest {

  @AfterAll
  static void restore() {
    CommandDefs.initialize("commands", true);
  }

  /** Every file of the folder is read; comments and faulty lines are skipped. */
  @Test
  void loadsManifestLines(@TempDir Path dir) throws Exception {
    // A line is an id, a name, then name:TYPE:description parameters, with "#" starting a comment.
    // The entries with ids 6 and 7 have an unknown type or no type, and "x nan" has no numeric id.
    Files.writeString(dir.resolve("a"), "# comment\n\n5 set-x v:FLOAT:\"in degrees C\" on:BOOL # tail\n"
            + "6 bad v:NOPE\n7 worse v\nx nan\n");
    Files.writeString(dir.resolve("b"), "8 x-name name:STRING:word\n");
    CommandDefs.initialize(dir.toString(), true);

    CommandDef def = CommandDefs.get((short) 5);
    assertEquals("set-x", def.getName());
    assertEquals(2, def.paramCount());
    assertEquals(CommandParamType.FLOAT, def.getParam(0).getType());
    assertEquals("in degrees C", def.getParam(0).getDescription());
    assertNull(def.getParam(1).getDescription());
    assertEquals("word", CommandDefs.get("x-name").getParam(0).getDescription());
    // Only ids 5 and 8 load, one from each file.
    assertEquals(2, CommandDefs.definitions().size());
    assertNull(CommandDefs.get("bad"));
  }
}
