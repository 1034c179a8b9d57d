/*
 * Serializes a Protocol that holds a name, creation time, user id and the default stages of a
 * regulator accessory. It zips the encoded bytes into memory, unzips them, deserializes into a
 * fresh Protocol and compares the string form of both serializations.
 */
package psi.bioreactor.core.protocol;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.awt.Color;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.communication.message.ParBaseProcessor;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.experiment.ExpAccessory;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;

class ProtocolTest {

  /** The way the server stores a protocol in proto_table and reads it back. */
  @Test
  void survivesZippedRoundTrip() throws Exception {
    Protocol proto = new Protocol();
    proto.name = "day";
    proto.createdTimeMs = 1700000000123L;
    proto.userId = 3;
    proto.stages.addAll(new ExpAccessory("0.tin", "T", "C", "0.0", Color.RED, 1, 0,
            EAccessoryType.REGULATOR).defaultStages(false, false));
    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
    ParBase.saveZipToStream(ParBaseProcessor.toBuffer(proto.serialize()), zipped);

    Protocol back = new Protocol();
    back.deserialize(ParBase.loadZipFromStream(new ByteArrayInputStream(zipped.toByteArray())));
    // Comparing the serialized forms covers every field the serializer writes without listing them
    // one by one.
    assertEquals(proto.serialize().toString(), back.serialize().toString());
  }
}
