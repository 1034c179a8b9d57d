/*
 * Checks the packet encoding. nested builds a packet whose map holds a list, non-ASCII text,
 * nulls, a long, a double, a boolean and an empty map, and bytes encodes a value and checks its
 * size against length(). The tests feed two encoded copies to a ParBaseProcessor in chunks of 1 to
 * 9 bytes and then unwrap the decoded map. They also round-trip a packet through a zip file,
 * serialize an enum constant, and expect malformed input to throw.
 */
package psi.bioreactor.core.communication.packet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import psi.bioreactor.core.communication.message.ParBaseProcessor;

class WireFormatTest {

	static ParBase nested() {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("seq", Arrays.asList(1, "žluťoučký", new double[] { 2.5 }));
		m.put("null", null);
		// A ParString holding null must decode to a null map value, just like the plain null entry
		// above, as asserted below.
		m.put("nullStr", new ParString(null));
		m.put("long", 1L << 40);
		m.put("double", -0.125);
		m.put("bool", true);
		m.put("empty", new LinkedHashMap<String, Object>());
		return PacketBuilder.createA(new String[] { "experiments", "7" }, "list", new Object[] { m, 3 });
	}

	static ByteBuffer bytes(ParBase v) {
		ByteBuffer bb = ParBaseProcessor.toBuffer(v);
		// length() must equal the exact number of encoded bytes.
		assertEquals(v.length(), bb.remaining());
		return bb;
	}

	@Test
	void roundTripInSplitBuffers() throws Exception {
		ParBase v = nested();
		ByteBuffer one = bytes(v);
		// Chunk sizes 1 to 9 place the splits at different points of each packet. The processor
		// must keep partial data across calls and emit exactly two packets.
		for (int chunk = 1; chunk <= 9; chunk++) {
			// two packets back to back, fed as a transport reads them: each chunk a buffer of its own
			ByteBuffer all = ByteBuffer.allocate(2 * one.remaining());
			all.put(one.duplicate()).put(one.duplicate()).flip();
			List<ParBase> got = new ArrayList<>();
			ParBaseProcessor proc = new ParBaseProcessor(got::add);
			while (all.hasRemaining()) {
				int n = Math.min(chunk, all.remaining());
				// Each chunk is copied into its own array, so no call sees bytes beyond its chunk.
				proc.processData(ByteBuffer.wrap(Arrays.copyOfRange(all.array(), all.position(), all.position() + n)));
				all.position(all.position() + n);
			}
			assertEquals(2, got.size(), "chunk " + chunk);
			// Re-encoding each decoded packet and comparing bytes checks that both are identical
			// to the one that was sent.
			assertEquals(one, bytes(got.get(0)));
			assertEquals(one, bytes(got.get(1)));
		}

		ParBase back = ParBase.deserializeObj(one.duplicate());
		assertEquals("list", back.getItem(0).getItem(1).getString());
		assertEquals(3, back.getItem(1).getItem(1).getInt());
		@SuppressWarnings("unchecked")
		Map<String, Object> m = (Map<String, Object>) ParBase.unwrap(back.getItem(1).getItem(0));
		assertEquals("žluťoučký", ((Object[]) m.get("seq"))[1]);
		assertTrue(m.containsKey("null") && m.get("null") == null && m.get("nullStr") == null);
		assertEquals(1L << 40, m.get("long"));
		assertEquals(-0.125, m.get("double"));
		assertEquals(true, m.get("bool"));
		// The empty map must come back as an empty map, not as null.
		assertEquals(Map.of(), m.get("empty"));
		// The insertion order of the source LinkedHashMap must survive decoding.
		assertEquals(Arrays.asList("seq", "null", "nullStr", "long", "double", "bool", "empty"),
				new ArrayList<>(back.getItem(1).getItem(0).getKeys()));
	}

	@Test
	void zipFileRoundTrip(@TempDir File dir) throws Exception {
		File f = new File(dir, "v.zip");
		nested().saveToZipFile(f);
		assertEquals(bytes(nested()), bytes(ParBase.loadZipFromFile(f)));
	}

	enum Kind {
		/**
		 * Because the constant has a body, its runtime class is an anonymous subclass of Kind; the
		 * test checks that the constant's name is still what gets serialized.
		 */
		WITH_BODY {
		}
	}

	@Test
	void enumsTravelAsTheirNames() {
		assertEquals("WITH_BODY", PacketBuilder.toSerialized(Kind.WITH_BODY).getString());
	}

	@Test
	void badLengthsAreRefused() {
		for (byte[] b : new byte[][] { { 5, -1, -1, -1, -2 }, { 8, -1, -1, -1, -1 }, { 8, 0, 0, 0, 1, 2, 0, 0, 0, 1 } }) {
			assertThrows(IllegalArgumentException.class, () -> ParBase.deserializeObj(ByteBuffer.wrap(b)));
		}
	}
}
