package psi.bioreactor.core.communication.packet;

import java.nio.ByteBuffer;

/**
 * An 8-byte IEEE 754 double after the type byte, in the buffer's byte order.
 */
public class ParDouble extends ParBase {

	private double value;

	public ParDouble(final double value) {
		super(ParBase.TYPE_DOUBLE);
		this.value = value;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void serialize(final ByteBuffer bb) {
		super.serialize(bb);
		bb.putDouble(value);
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
		value = bb.getDouble();
		expected = 0;
	}

	@Override
	public int length() {
		return super.length() + 8;
	}

	@Override
	public String toString(final String pad) {
		return Double.toString(value);
	}

	@Override
	public String toString() {
		return toString("");
	}
}
