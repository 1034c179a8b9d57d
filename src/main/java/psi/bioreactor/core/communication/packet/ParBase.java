/*
 * Base of the typed value tree that packets are made of: each node writes a one-byte type id
 * followed by its own payload. deserializeObj reads that byte, creates an empty node of the
 * matching kind and lets the node fill itself. The expected field records how many more bytes a
 * partly read node needs, with zero meaning complete, so decoding can stop on a short buffer and
 * continue on a later call. Static helpers store a serialized tree as a single zip entry, read it
 * back (also accepting unzipped bytes), and unwrap a tree into plain Java values, arrays and maps.
 */
package psi.bioreactor.core.communication.packet;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import psi.bioreactor.core.communication.message.MessageException;

public abstract class ParBase {
	public static final int TYPE_NULL = 0;
	public static final int TYPE_BOOL = 1;
	public static final int TYPE_INT = 2;
	public static final int TYPE_LONG = 3;
	public static final int TYPE_DOUBLE = 4;
	public static final int TYPE_STRING = 5;

	public static final int TYPE_SEQUENCE = 7;

	public static final int TYPE_MAP = 8;

	protected int typeId;
	/**
	 * Bytes still needed before this node is complete. It starts at 1, subclasses update it while
	 * decoding, and 0 means fully deserialized.
	 */
	protected int expected = 1;

	public ParBase(final int typeId) {
		this.typeId = typeId;
	}

	@Override
	public abstract String toString();

	public abstract String toString(String pad);

	public abstract Object getValue();

	/**
	 * Serialized size in bytes. The base counts only the type byte and subclasses add their
	 * payload; saveToZipFile sizes its buffer from this value.
	 */
	public int length() {
		return 1;
	}

	public boolean isDeserialized() {
		return expected == 0;
	}

	public int getExpected() {
		return expected;
	}

	/**
	 * Only valid on a ParMap; any other node fails the cast with ClassCastException.
	 */
	public ParBase get(String key) {
		return ((ParMap) this).get(key);
	}
	
	public boolean isNumber() {
		return typeId == TYPE_DOUBLE || typeId == TYPE_INT || typeId == TYPE_LONG;
	}

	public Boolean getBool() {
		return (Boolean) getValue();
	}

	public Number getNumber() {
		return (Number) getValue();
	}

	public short getShort() {
		return getNumber().shortValue();
	}

	public int getInt() {
		return getNumber().intValue();
	}

	public long getLong() {
		return getNumber().longValue();
	}

	/**
	 * Unlike the other numeric getters, which throw NullPointerException on a null value, this one
	 * returns NaN.
	 */
	public double getDouble() {
		if (getValue() == null) {
			return Double.NaN;
		} else {
			return getNumber().doubleValue();
		}
	}

	public String getString() {
		return (String) getValue();
	}

	public ParBase[] getArray() {
		return (ParBase[]) getValue();
	}

	/**
	 * Returns null for an index at or past the end or when the value is null. A node whose value
	 * is not a ParBase[] fails the cast.
	 */
	public ParBase getItem(int idx) {
		ParBase[] arr = (ParBase[]) this.getValue();
		if (arr != null && idx < arr.length) {
			return arr[idx];
		}
		return null;
	}

	/**
	 * Returns null for the shared null node; any other node must be a ParMap.
	 */
	public Set<String> getKeys() {
		if (this.isNull()) {
			return null;
		} else {
			return ((ParMap) this).getKeys();
		}
	}

	/**
	 * Nulls built by toSerialized and deserializeObj both use ParNull.NULL, and this test relies
	 * on identity with that instance.
	 */
	public boolean isNull() {
		return this == ParNull.NULL;
	}

	public abstract void deserialize(ByteBuffer bb) throws MessageException;

	/**
	 * Returns null on an empty buffer without consuming anything. Otherwise it consumes the type
	 * byte, builds a placeholder of that kind and hands the remaining bytes to its deserialize. An
	 * unknown id throws IllegalArgumentException. The returned node can still be incomplete if the
	 * buffer ran out, which callers check with isDeserialized.
	 */
	public static ParBase deserializeObj(ByteBuffer bb) throws MessageException {
		if (bb.remaining() < 1) {
			return null;
		}
		final int newTypeId = bb.get();
		ParBase obj;
		switch (newTypeId) {
		case TYPE_NULL:
			obj = ParNull.NULL;
			break;
		case TYPE_BOOL:
			obj = new ParBool(false);
			break;
		case TYPE_INT:
			obj = new ParInt(0);
			break;
		case TYPE_LONG:
			obj = new ParLong(0L);
			break;
		case TYPE_DOUBLE:
			obj = new ParDouble(0);
			break;
		case TYPE_STRING:
			obj = new ParString(null);
			break;

		case TYPE_SEQUENCE:
			obj = new ParSequence();
			break;

		case TYPE_MAP:
			obj = new ParMap();
			break;

		default:
			throw new IllegalArgumentException("Invalid obj type: " + newTypeId);
		}

		obj.deserialize(bb);
		return obj;
	}

	/**
	 * Writes only the type byte; subclasses call this first and then append their payload.
	 */
	public void serialize(ByteBuffer bb) {
		bb.put((byte) typeId);
	}

	public boolean isType(final int typeIdPar) {
		return typeId == typeIdPar;
	}

	public void saveToZipFile(String fileName) throws IOException {
		saveToZipFile(new File(fileName));
	}

	/**
	 * The buffer is sized by length(), so length() must cover every byte that serialize writes, or
	 * the put throws BufferOverflowException. The flip sets position to zero and limit to the
	 * number of bytes written before the buffer is copied out.
	 */
	public void saveToZipFile(File f) throws IOException {
		int len = this.length();
		ByteBuffer bb = ByteBuffer.allocate(len);
		this.serialize(bb);
		bb.flip();

		try (OutputStream fos = new FileOutputStream(f);) {
			saveZipToStream(bb, fos);
		}
	}

	public static ParBase loadZipFromFile(String fileName) throws IOException, MessageException {
		return loadZipFromFile(new File(fileName));
	}

	public static ParBase loadZipFromFile(File f) throws IOException, MessageException {
		if(!f.exists()) {
			throw new FileNotFoundException(f.getAbsolutePath());
		}
		
		long len = f.length();
		// The length is rejected early because larger contents could not fit in a single
		// array-backed buffer.
		if (len > Integer.MAX_VALUE) {
			throw new IOException("File too long: " + f.getAbsolutePath());
		}

		try (final InputStream is = new FileInputStream(f);) {
			return loadZipFromStream(is);
		}
	}

	/**
	 * Callers pass a freshly flipped buffer whose position is 0, so the limit also works as the
	 * byte count for write.
	 */
	private static void saveToStream(ByteBuffer bb, OutputStream os) throws IOException {
		os.write(bb.array(), bb.position(), bb.limit());
	}

	/**
	 * Stores the bytes as one entry named data; closing the zip stream also closes os.
	 */
	public static void saveZipToStream(ByteBuffer bb, OutputStream os) throws IOException {
		try (final ZipOutputStream zos = new ZipOutputStream(os);) {
			String filename = "data";

			ZipEntry entry = new ZipEntry(filename);
			zos.putNextEntry(entry);

			saveToStream(bb, zos);

			zos.closeEntry();
		}
	}

	/**
	 * Reads the stream to its end into memory and decodes exactly one node from the start.
	 * Trailing bytes are ignored, and an empty stream gives null.
	 */
	public static ParBase loadFromStream(InputStream is) throws IOException, MessageException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(10000);
		byte arr[] = new byte[1024];
		int r = 0;
		while( (r = is.read(arr)) > 0) {
			baos.write(arr,0,r);
		}
		byte ba[] = baos.toByteArray();
		ByteBuffer bb = ByteBuffer.wrap(ba);
		return ParBase.deserializeObj(bb);
	}
	
	public static ParBase loadZipFromStream(InputStream is) throws IOException, ZipException, MessageException {
		try (final BufferedInputStream bis = new BufferedInputStream(is);) {
			// allows falling back to plain (non-zipped) data
			bis.mark(1000);
			
			
			try (final ZipInputStream zis = new ZipInputStream(bis); ) {
				ParBase o = null;
				
				// When no zip entry header is found, getNextEntry returns null and the stream is
				// rewound to the mark so the raw bytes decode directly. The reset works only if no
				// more than the 1000-byte mark limit has been read since mark.
				ZipEntry entry = zis.getNextEntry();
				if(entry == null ) {
					bis.reset();
					o = loadFromStream(bis);					
				} else {
					// The size is -1 when the entry header does not record it, and that value
					// passes this check.
					long len = entry.getSize();

					if (len > Integer.MAX_VALUE)
						throw new IllegalArgumentException("Zip entry too long: " + len);

					o = loadFromStream(zis);
					zis.closeEntry();
				}
				return o;
			}
		}
		
		
	}

	/**
	 * Numbers, booleans and strings give their boxed value, sequences become Object[] and maps
	 * become HashMap, with each item unwrapped recursively. Null input or the null node gives
	 * null, and any other node type is returned unchanged.
	 */
	public static Object unwrap(ParBase o) {
		if(o != null && !o.isNull()) {
			if(o.isNumber() || o.isType(TYPE_BOOL) || o.isType(TYPE_STRING)) {
				return o.getValue();
			} else if(o.isType(TYPE_SEQUENCE)) {
				ParBase[] items = o.getArray();
				Object ret[] = new Object[items.length];
				for(int i = 0; i < items.length; i++) {
					ret[i] = unwrap(items[i]);
				}
				return ret;
			} else if(o.isType(TYPE_MAP)) {
				Map<String,Object> map = new HashMap<>();
				for(String key : o.getKeys()) {
					map.put(key, unwrap(o.get(key)));
				}
				return map;
			} else {
				return o;
			}
		} else {
			return null;
		}
	}
	
}
