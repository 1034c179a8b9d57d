package psi.bioreactor.core.communication.packet;

import java.nio.ByteBuffer;

/**
 * A 4-byte int after the type byte, in the buffer's byte order.
 */
public class ParInt extends ParBase {

	private int value;

	public ParInt(final int value) {
		super(ParBase.TYPE_INT);
		this.value = value;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void serialize(final ByteBuffer bb) {
		super.serialize(bb);
		bb.putInt(value);
	}

	/**
	 * Waits, without consuming, until all 4 bytes are there.
	 */
	@Override
	public void deserialize(final ByteBuffer bb) {
		if (bb.remaining() < 4) {
			expected = 4;
			return;
		}
		value = bb.getInt();
		expected = 0;
	}

	@Override
	public int length() {
		return super.length() + 4;
	}

	@Override
	public String toString(final String pad) {
		return Integer.toString(value);
	}

	@Override
	public String toString() {
		return toString("");
	}
}
