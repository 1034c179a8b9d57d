package psi.bioreactor.core.communication.packet;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import psi.bioreactor.core.communication.message.MessageException;

/**
 * A map with string keys: a 4-byte entry count, then per entry the key as a STRING value and the
 * value. Entry order is kept.
 */
public class ParMap extends ParBase {

	/**
	 * This is null until the count has been read.
	 */
	private Map<String, ParBase> map;

	/**
	 * Entries still to read; a repeated key keeps the last value.
	 */
	private int left;

	/**
	 * The entry being read: its key and value, each null until its type byte has arrived.
	 */
	private ParBase key;
	private ParBase value;

	public ParMap() {
		super(ParBase.TYPE_MAP);
	}

	/**
	 * Each value goes through PacketBuilder.toSerialized.
	 */
	public ParMap(final Map<String, ?> values) {
		super(ParBase.TYPE_MAP);
		map = new LinkedHashMap<>();
		for (final Map.Entry<String, ?> e : values.entrySet()) {
			map.put(e.getKey(), PacketBuilder.toSerialized(e.getValue()));
		}
	}

	/**
	 * The entries as ParBase values.
	 */
	@Override
	public Object getValue() {
		return map;
	}

	/**
	 * Null for a missing key.
	 */
	@Override
	public ParBase get(final String k) {
		return map.get(k);
	}

	@Override
	public Set<String> getKeys() {
		return map.keySet();
	}

	@Override
	public void serialize(final ByteBuffer bb) {
		super.serialize(bb);
		bb.putInt(map.size());
		for (final Map.Entry<String, ParBase> e : map.entrySet()) {
			new ParString(e.getKey()).serialize(bb);
			e.getValue().serialize(bb);
		}
	}

	/**
	 * Resumable like ParSequence: when bytes run out it sets expected and returns, and a later
	 * call continues with the unfinished key or value.
	 */
	@Override
	public void deserialize(final ByteBuffer bb) throws MessageException {
		if (map == null) {
			if (bb.remaining() < 4) {
				expected = 4;
				return;
			}
			left = bb.getInt();
			if (left < 0) {
				throw new IllegalArgumentException("Invalid map size: " + left);
			}
			map = new LinkedHashMap<>();
		}
		while (left > 0) {
			if (key == null || !key.isDeserialized()) {
				key = part(key, bb);
				if (key == null || !key.isDeserialized()) {
					expected = key == null ? 1 : key.getExpected();
					return;
				}
				if (!key.isType(TYPE_STRING)) {
					throw new IllegalArgumentException("Invalid map key type: " + key.typeId);
				}
			}
			value = part(value, bb);
			if (value == null || !value.isDeserialized()) {
				expected = value == null ? 1 : value.getExpected();
				return;
			}
			map.put(key.getString(), value);
			key = null;
			value = null;
			left--;
		}
		expected = 0;
	}

	private static ParBase part(final ParBase p, final ByteBuffer bb) throws MessageException {
		if (p == null) {
			return deserializeObj(bb);
		}
		p.deserialize(bb);
		return p;
	}

	@Override
	public int length() {
		int len = super.length() + 4;
		for (final Map.Entry<String, ParBase> e : map.entrySet()) {
			len += new ParString(e.getKey()).length() + e.getValue().length();
		}
		return len;
	}

	@Override
	public String toString(final String pad) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\n");
		String pad2 = pad + "  ";
		for (final Map.Entry<String, ParBase> e : map.entrySet()) {
			sb.append(pad2).append(e.getKey()).append(": ").append(e.getValue().toString(pad2)).append("\n");
		}
		sb.append(pad).append("}");
		return sb.toString();
	}

	@Override
	public String toString() {
		return toString("");
	}
}
