package psi.bioreactor.core.communication.packet;

import java.nio.ByteBuffer;

/**
 * A boolean: one byte after the type byte, 1 for true and 0 for false.
 */
public class ParBool extends ParBase {

	private boolean value;

	public ParBool(final boolean value) {
		super(ParBase.TYPE_BOOL);
		this.value = value;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void serialize(final ByteBuffer bb) {
		super.serialize(bb);
		bb.put((byte) (value ? 1 : 0));
	}

	/**
	 * Waits, without consuming, until the byte is there.
	 */
	@Override
	public void deserialize(final ByteBuffer bb) {
		if (bb.remaining() < 1) {
			expected = 1;
			return;
		}
		value = bb.get() != 0;
		expected = 0;
	}

	@Override
	public int length() {
		return super.length() + 1;
	}

	@Override
	public String toString(final String pad) {
		return Boolean.toString(value);
	}

	@Override
	public String toString() {
		return toString("");
	}
}
