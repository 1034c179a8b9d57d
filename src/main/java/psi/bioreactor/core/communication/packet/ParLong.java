package psi.bioreactor.core.communication.packet;

import java.nio.ByteBuffer;

/**
 * An 8-byte long after the type byte, in the buffer's byte order.
 */
public class ParLong extends ParBase {

	private long value;

	public ParLong(final long value) {
		super(ParBase.TYPE_LONG);
		this.value = value;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void serialize(final ByteBuffer bb) {
		super.serialize(bb);
		bb.putLong(value);
	}

	/**
	 * Waits, without consuming, until all 8 bytes are there.
	 */
	@Override
	public void deserialize(final ByteBuffer bb) {
		if (bb.remaining() < 8) {
			expected = 8;
			return;
		}
		value = bb.getLong();
		expected = 0;
	}

	@Override
	public int length() {
		return super.length() + 8;
	}

	@Override
	public String toString(final String pad) {
		return Long.toString(value);
	}

	@Override
	public String toString() {
		return toString("");
	}
}
