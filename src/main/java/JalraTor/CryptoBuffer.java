package JalraTor;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * Puts the CRYPTO frames of one packet number space back in order: data is handed out only once
 * it joins what was handed out before.
 */
class CryptoBuffer {
	private final TreeMap<Long, byte[]> chunks = new TreeMap<Long, byte[]>();
	private long readOffset = 0L;

	/**
	 * Returns -1 when the data was all seen before, 1 when it is kept until the gap before it is
	 * filled, and 0 when it follows what was read, so that read returns it.
	 */
	public int add(long offset, byte[] data) {
		long end = offset + data.length;
		if (end <= readOffset) {
			return -1;
		}
		byte[] kept = chunks.get(offset);
		if (kept != null && kept.length >= data.length) {
			return -1;
		}
		chunks.put(offset, data);
		return offset <= readOffset ? 0 : 1;
	}

	/**
	 * The bytes that now follow on from the last read, joined; overlaps are taken once.
	 */
	public byte[] read() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (!chunks.isEmpty()) {
			Map.Entry<Long, byte[]> first = chunks.firstEntry();
			long offset = first.getKey();
			byte[] data = first.getValue();
			if (offset > readOffset) {
				break;
			}
			chunks.remove(offset);
			long end = offset + data.length;
			if (end > readOffset) {
				int skip = (int) (readOffset - offset);
				out.write(data, skip, data.length - skip);
				readOffset = end;
			}
		}
		return out.toByteArray();
	}

	/**
	 * How many bytes were read so far.
	 */
	public long getTotalLength() {
		return readOffset;
	}

	public void clear() {
		chunks.clear();
		readOffset = 0L;
	}
}
