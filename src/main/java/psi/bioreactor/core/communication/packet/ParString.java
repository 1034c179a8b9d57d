package psi.bioreactor.core.communication.packet;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A string: a 4-byte byte count, then that many UTF-8 bytes. A null string has count -1 and no
 * bytes.
 */
public class ParString extends ParBase {

	private String value;

	/**
	 * The UTF-8 form of value; while deserializing, the bytes received so far.
	 */
	private byte[] bytes;
	private int filled;

	public ParString(final String value) {
		super(ParBase.TYPE_STRING);
		this.value = value;
		this.bytes = value == null ? null : value.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void serialize(final ByteBuffer bb) {
		super.serialize(bb);
		if (bytes == null) {
			bb.putInt(-1);
		} else {
			bb.putInt(bytes.length);
			bb.put(bytes);
		}
	}

	/**
	 * The count is read only when all 4 bytes are there; the text bytes are taken as they come,
	 * so a long string may arrive over many calls.
	 */
	@Override
	public void deserialize(final ByteBuffer bb) {
		if (bytes == null) {
			if (bb.remaining() < 4) {
				expected = 4;
				return;
			}
			final int count = bb.getInt();
			if (count == -1) {
				value = null;
				expected = 0;
				return;
			} else if (count < 0) {
				throw new IllegalArgumentException("Invalid string length: " + count);
			}
			bytes = new byte[count];
			filled = 0;
		}
		final int n = Math.min(bb.remaining(), bytes.length - filled);
		bb.get(bytes, filled, n);
		filled += n;
		expected = bytes.length - filled;
		if (expected == 0) {
			value = new String(bytes, StandardCharsets.UTF_8);
		}
	}

	@Override
	public int length() {
		return super.length() + 4 + (bytes == null ? 0 : bytes.length);
	}

	@Override
	public String toString(final String pad) {
		return value == null ? "null" : "\"" + value + "\"";
	}

	@Override
	public String toString() {
		return toString("");
	}
}
