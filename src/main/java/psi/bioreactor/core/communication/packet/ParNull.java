package psi.bioreactor.core.communication.packet;

import java.nio.ByteBuffer;

/**
 * The null value: only the type byte. There is one instance, NULL, complete from the start.
 */
public class ParNull extends ParBase {

	public static final ParNull NULL = new ParNull();

	private ParNull() {
		super(ParBase.TYPE_NULL);
		expected = 0;
	}

	@Override
	public Object getValue() {
		return null;
	}

	/**
	 * Nothing follows the type byte.
	 */
	@Override
	public void deserialize(final ByteBuffer bb) {
	}

	@Override
	public String toString(final String pad) {
		return "null";
	}

	@Override
	public String toString() {
		return toString("");
	}
}
