/*
 * Turns plain Java values into the Par* tree used as packet payloads, and wraps a target path, an
 * operation name and arguments into one request sequence. toSerialized chooses a wrapper by exact
 * boxed class first and then by instanceof, recursing into object arrays. createA calls it once
 * per argument and nests the results under a header sequence.
 */
package psi.bioreactor.core.communication.packet;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public class PacketBuilder {


	/**
	 * Boxed types match by exact class, so Float becomes a ParDouble and Short or Byte widen to
	 * ParInt. Branch order matters: an existing ParBase or PacketSerializable is returned or
	 * serialized before the array and collection tests run. Null maps to the shared ParNull.NULL,
	 * a Date is sent as its epoch milliseconds, and any unmatched class throws ClassCastException.
	 */
	public static ParBase toSerialized(final Object x) throws ClassCastException {
		if (x == null) {
			return ParNull.NULL;
		}

		Class<?> c = x.getClass();
		if (c == String.class) {
			return new ParString((String) x);
		} else if (c == Double.class) {
			return new ParDouble(((Double) x).doubleValue());
		} else if (c == Float.class) {
			return new ParDouble(((Float) x).floatValue());
		} else if (c == Integer.class) {
			return new ParInt((Integer) x);
		} else if (c == Long.class) {
			return new ParLong((Long) x);
		} else if (c == Boolean.class) {
			return new ParBool((Boolean) x);
		} else if (c == Short.class) {
			return new ParInt(((Short) x).intValue());
		} else if (c == Byte.class) {
			return new ParInt(((Byte) x).intValue());
		} else if (x instanceof Enum) {
			return new ParString(((Enum<?>) x).name());
		} else if (x instanceof ParBase) {
			return (ParBase) x;
		} else if (x instanceof PacketSerializable) {
			return ((PacketSerializable) x).serialize();
		} else if (x instanceof double[]) {
			return new ParSequence((double[]) x);
		} else if (x instanceof int[]) {
			return new ParSequence((int[]) x);
		} else if (x instanceof long[]) {
			return new ParSequence((long[]) x);
		} else if (c.isArray()) {
			Object objs[] = (Object[]) x;
			ParBase parObjs[] = new ParBase[objs.length];
			for (int i = 0; i < parObjs.length; i++) {
				parObjs[i] = toSerialized(objs[i]);
			}
			return new ParSequence(parObjs);
		} else if (x instanceof Collection) {
			return new ParSequence((Collection<?>) x);
		} else if (x instanceof Map<?, ?>) {
			Map<String, Object> map = (Map<String, Object>) x;
			return new ParMap(map);
		} else if (x instanceof Set) {
			Set<?> set = (Set<?>) x;
			ParBase parObjs[] = new ParBase[set.size()];
			int i = 0;
			for (Object item : set) {
				parObjs[i++] = toSerialized(item);
			}
			return new ParSequence(parObjs);
		} else if (x instanceof Date) {
			return new ParLong(((Date) x).getTime());
		} else {
			throw new ClassCastException("Unconvertible class: " + c.getName());
		}
	}

	public static ParSequence create(String path[], String operation, Object... args) {
		return createA(path, operation, args);
	}

	/**
	 * The result has the shape [[path, operation], params]. For example, path {"a","b"}, operation
	 * "set" and args {5} give [[["a","b"],"set"],5], while args {5,"x"} give [[...],[5,"x"]]. A
	 * single argument is not wrapped, so the receiver sees a bare value rather than a one-item
	 * list. Null or empty args produce just [header].
	 */
	public static ParSequence createA(String path[], String operation, Object[] args) {
		final int len = args == null ? 0 : args.length;

		ParSequence header = ParSequence.newVA(new ParSequence(path), new ParString(operation));

		ParBase params = null;
		if (len == 1) {
			params = toSerialized(args[0]);
		} else if (len > 0) {
			ParBase p[] = new ParBase[len];
			for (int i = 0; i < len; i++) {
				p[i] = toSerialized(args[i]);
			}
			params = new ParSequence(p);
		}

		if (params != null) {
			return ParSequence.newVA(header, params);
		} else {
			return ParSequence.newVA(header);
		}
	}

}
