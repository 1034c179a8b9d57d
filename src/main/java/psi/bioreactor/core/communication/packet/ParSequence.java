/*
 * Ordered list node of the packet tree, serialized as the type byte, a four-byte item count and
 * then each item. Decoding is incremental: deserialize reads the count and then items one by one.
 * If the buffer runs short, it stores the number of bytes it needs in expected and returns, and a
 * later call with more data resumes at the first incomplete item. Factory helpers build sequences
 * from varargs, primitive arrays, collections and newline-separated text.
 */
package psi.bioreactor.core.communication.packet;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;

import psi.bioreactor.core.communication.message.MessageException;

public class ParSequence extends ParBase {

	/**
	 * A ParBase[] becomes the backing array directly; any other array is converted element by
	 * element with PacketBuilder.toSerialized. Varargs calls with ParBase arguments arrive as
	 * Object[], so they take the conversion path, where each ParBase passes through unchanged.
	 */
	public static ParSequence newVA(final Object... objs) {
		if (objs == null) {
			return null;
		} else if(objs instanceof ParBase[]) {
			return new ParSequence((ParBase[])objs);
		} else {
			ParBase s[] = new ParBase[objs.length];
			int i = 0;
			for (final Object o : objs) {
				s[i++] = PacketBuilder.toSerialized(o);
			}
			return new ParSequence(s);
		}
	}
	
	/**
	 * String.split drops trailing empty strings, so "a\nb\n" gives two items.
	 */
	public static ParBase createLines(final String str) {
		if (str == null) {
			return ParNull.NULL;
		} else {
			return new ParSequence(str.split("\n"));
		}
	}

	/**
	 * Appends a newline after every item, including the last, so merging createLines("a\nb") gives
	 * "a\nb\n".
	 */
	public static String mergeLines(final ParBase o) {
		if (o == null || o.isNull()) {
			return null;
		} else {
			StringBuilder bld = new StringBuilder();
			for (ParBase item : o.getArray()) {
				bld.append(item.getString()).append("\n");
			}
			return bld.toString();
		}
	}

	/**
	 * Stays null until deserialize reads a count. During decoding it can be shorter than
	 * declaredCount and grows as items arrive.
	 */
	public ParBase seq[];

	/**
	 * Item count read from the stream; deserialize finishes once this many items are complete.
	 */
	private int declaredCount;

	public ParSequence() {
		super(ParBase.TYPE_SEQUENCE);
	}

	/**
	 * Keeps the given array itself rather than a copy.
	 */
	public ParSequence(final ParBase objs[]) {
		super(ParBase.TYPE_SEQUENCE);
		this.seq = objs;
	}

	public ParSequence(final ParBase objs[], int from, int to) {
		super(ParBase.TYPE_SEQUENCE);
		this.seq = Arrays.copyOfRange(objs, from, to);
	}

	public ParSequence(final Object objs[]) {
		super(ParBase.TYPE_SEQUENCE);
		final int len = objs == null ? 0 : objs.length;
		seq = new ParBase[len];
		int i = 0;
		if (len > 0) {
			for (final Object o : objs) {
				seq[i++] = PacketBuilder.toSerialized(o);
			}
		}
	}

	public ParSequence(final int objs[]) {
		super(ParBase.TYPE_SEQUENCE);
		final int len = objs == null ? 0 : objs.length;
		seq = new ParBase[len];
		int i = 0;
		if (len > 0) {
			for (final int o : objs) {
				seq[i++] = new ParInt(o);
			}
		}
	}

	public ParSequence(final double objs[]) {
		super(ParBase.TYPE_SEQUENCE);
		final int len = objs == null ? 0 : objs.length;
		seq = new ParBase[len];
		int i = 0;
		if (len > 0) {
			for (final double o : objs) {
				seq[i++] = new ParDouble(o);
			}
		}
	}

	public ParSequence(final long objs[]) {
		super(ParBase.TYPE_SEQUENCE);
		final int len = objs == null ? 0 : objs.length;
		seq = new ParBase[len];
		int i = 0;
		if (len > 0) {
			for (final long o : objs) {
				seq[i++] = new ParLong(o);
			}
		}
	}

	public ParSequence(final Collection<?> objs) {
		this(objs == null ? null : objs.toArray(new Object[objs.size()]));
	}

	@Override
	public Object getValue() {
		return seq;
	}

	public ParBase get(final int idx) {
		return seq[idx];
	}

	public int getCount() {
		return seq.length;
	}

	@Override
	public void serialize(final ByteBuffer bb) {
		super.serialize(bb);
		// The count is written before the items so the reader knows how many to expect before any
		// item arrives.
		bb.putInt(seq.length);
		for (final ParBase obj : seq) {
			if (obj != null) {
				obj.serialize(bb);
			}
		}
	}

	@Override
	public void deserialize(final ByteBuffer bb) throws MessageException {
		while (!isDeserialized()) {
			if (seq == null) {
				if (bb.remaining() < 4) {
					expected = 4;
					return;
				}
				int count = bb.getInt();
				if (count < 0) {
					throw new IllegalArgumentException("Invalid sequence length: " + count);
				}
				declaredCount = count;
				// every item takes at least one byte; grow the array as items arrive
				seq = new ParBase[Math.min(count, bb.remaining())];
				if (count == 0) {
					expected = 0;
					return;
				}
			}

			// find the first item that is not yet complete
			int i = 0;
			for (; i < seq.length; i++) {
				if (seq[i] == null || !seq[i].isDeserialized()) {
					break;
				}
			}

			// Every allocated slot is complete, so either the declared count has been reached or
			// the array grows. Example: with a count of 100 and 10 bytes left, decoding starts
			// with 10 slots; once those fill, the new size is max(20, 10 + remaining bytes),
			// capped at 100.
			if (i == seq.length) {
				if (seq.length >= declaredCount) {
					expected = 0;
					return;
				}
				long grown = Math.max(1L, Math.max((long) seq.length * 2L, (long) seq.length + bb.remaining()));
				seq = Arrays.copyOf(seq, (int) Math.min(declaredCount, grown));
			}

			// A null slot means the item's type byte has not been read yet; otherwise a partly
			// read item continues from where it stopped.
			if (seq[i] == null) {
				seq[i] = deserializeObj(bb);
			} else {
				seq[i].deserialize(bb);
			}

			// deserializeObj returns null only on an empty buffer, so at least one more byte is
			// needed.
			if (seq[i] == null) {
				expected = 1;
				return;
			} else if (!seq[i].isDeserialized()) {
				expected = seq[i].getExpected();
				return;
			} else if (i == declaredCount - 1 && (seq[i] != null && seq[i].isDeserialized())) {
				expected = 0;
			}
		}
	}

	@Override
	public String toString(final String pad) {
		StringBuilder sb = new StringBuilder();
		sb.append("[\n");
		String pad2 = pad + "  ";
		for (final ParBase o : seq) {
			if (o != null) {
				sb.append(pad2).append(o.toString(pad2));
			} else {
				sb.append(pad2).append("<null>");
			}
			sb.append("\n");
		}
		sb.append(pad).append("]");

		return sb.toString();
	}

	@Override
	public String toString() {
		return toString("");
	}

	@Override
	public int length() {
		// Counts the type byte, four count bytes and every non-null item. A sequence whose array
		// is still null counts only those five header bytes.
		int len = super.length() + 4;

		if (seq != null) {
			for (final ParBase o : seq) {
				if (o != null) {
					len += o.length();
				}
			}
		}

		return len;
	}

}
