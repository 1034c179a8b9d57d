/*
 * Builds an AccessoryConfig with six entries of different value types and pushes it through
 * serialize, the byte-buffer encoding and deserialize. It checks that the float entry is dropped
 * while the other five come back with the same value, type, bounds, name and description.
 */
package psi.bioreactor.core.accessories;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.communication.message.ParBaseProcessor;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.config.UserConfig;

class AccessoryConfigTest {

  @Test
  void roundTripKeepsTheFiveValueTypes() throws Exception {
    // Only the int entry carries a name and a description; the long and double entries carry
    // bounds, and the string, boolean and float entries carry only their value.
    AccessoryConfig ac = new AccessoryConfig()
        .addUConfig("i", 5, 0, 10, "Count", "how many")
        .addUConfig("l", 1L << 40, 0L, Long.MAX_VALUE)
        .addUConfig("d", 1.5, 0.0, 2.0)
        .addUConfig("s", "text")
        .addUConfig("b", true)
        .addUConfig("f", 1.5f, 0f, 2f);
    AccessoryConfig back = new AccessoryConfig();
    // Going through toBuffer and deserializeObj exercises the wire encoding, not just the
    // in-memory ParBase tree.
    back.deserialize(ParBase.deserializeObj(ParBaseProcessor.toBuffer(ac.serialize())));

    assertNull(back.get("f"), "types other than the five are skipped");
    assertEquals(5, back.size());
    for (UserConfig<?> u : back) {
      // Each decoded entry is compared with the original entry of the same key.
      UserConfig<?> orig = ac.get(u.getKey());
      assertEquals(orig.getValue(), u.getValue());
      assertEquals(orig.getType(), u.getType());
      assertEquals(orig.getMin(), u.getMin());
      assertEquals(orig.getMax(), u.getMax());
      assertEquals(orig.getName(), u.getName());
      assertEquals(orig.getDescription(), u.getDescription());
    }
  }
}
