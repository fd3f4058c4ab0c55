package JalraTor;

import java.util.Vector;

/**
 * QPACK (RFC 9204) for an HTTP/3 connection. Field sections sent are coded from the static table
 * and literals only, so they never wait on the encoder stream. Field sections received may refer
 * to the dynamic table that the peer builds through its encoder stream; a section that refers to
 * entries not yet received is refused.
 */
class QpackCodec {

	private static final String[][] STATIC_TABLE = {
		{ ":authority", "" }, { ":path", "/" }, { "age", "0" }, { "content-disposition", "" },
		{ "content-length", "0" }, { "cookie", "" }, { "date", "" }, { "etag", "" },
		{ "if-modified-since", "" }, { "if-none-match", "" }, { "last-modified", "" }, { "link", "" },
		{ "location", "" }, { "referer", "" }, { "set-cookie", "" }, { ":method", "CONNECT" },
		{ ":method", "DELETE" }, { ":method", "GET" }, { ":method", "HEAD" }, { ":method", "OPTIONS" },
		{ ":method", "POST" }, { ":method", "PUT" }, { ":scheme", "http" }, { ":scheme", "https" },
		{ ":status", "103" }, { ":status", "200" }, { ":status", "304" }, { ":status", "404" },
		{ ":status", "503" }, { "accept", "*/*" }, { "accept", "application/dns-message" },
		{ "accept-encoding", "gzip, deflate, br" }, { "accept-ranges", "bytes" },
		{ "access-control-allow-headers", "cache-control" }, { "access-control-allow-headers", "content-type" },
		{ "access-control-allow-origin", "*" }, { "cache-control", "max-age=0" },
		{ "cache-control", "max-age=2592000" }, { "cache-control", "max-age=604800" },
		{ "cache-control", "no-cache" }, { "cache-control", "no-store" },
		{ "cache-control", "public, max-age=31536000" }, { "content-encoding", "br" },
		{ "content-encoding", "gzip" }, { "content-type", "application/dns-message" },
		{ "content-type", "application/javascript" }, { "content-type", "application/json" },
		{ "content-type", "application/x-www-form-urlencoded" }, { "content-type", "image/gif" },
		{ "content-type", "image/jpeg" }, { "content-type", "image/png" }, { "content-type", "text/css" },
		{ "content-type", "text/html; charset=utf-8" }, { "content-type", "text/plain" },
		{ "content-type", "text/plain;charset=utf-8" }, { "range", "bytes=0-" },
		{ "strict-transport-security", "max-age=31536000" },
		{ "strict-transport-security", "max-age=31536000; includesubdomains" },
		{ "strict-transport-security", "max-age=31536000; includesubdomains; preload" },
		{ "vary", "accept-encoding" }, { "vary", "origin" }, { "x-content-type-options", "nosniff" },
		{ "x-xss-protection", "1; mode=block" }, { ":status", "100" }, { ":status", "204" },
		{ ":status", "206" }, { ":status", "302" }, { ":status", "400" }, { ":status", "403" },
		{ ":status", "421" }, { ":status", "425" }, { ":status", "500" }, { "accept-language", "" },
		{ "access-control-allow-credentials", "FALSE" }, { "access-control-allow-credentials", "TRUE" },
		{ "access-control-allow-headers", "*" }, { "access-control-allow-methods", "get" },
		{ "access-control-allow-methods", "get, post, options" }, { "access-control-allow-methods", "options" },
		{ "access-control-expose-headers", "content-length" }, { "access-control-request-headers", "content-type" },
		{ "access-control-request-method", "get" }, { "access-control-request-method", "post" },
		{ "alt-svc", "clear" }, { "authorization", "" },
		{ "content-security-policy", "script-src 'none'; object-src 'none'; base-uri 'none'" },
		{ "early-data", "1" }, { "expect-ct", "" }, { "forwarded", "" }, { "if-range", "" }, { "origin", "" },
		{ "purpose", "prefetch" }, { "server", "" }, { "timing-allow-origin", "*" },
		{ "upgrade-insecure-requests", "1" }, { "user-agent", "" }, { "x-forwarded-for", "" },
		{ "x-frame-options", "deny" }, { "x-frame-options", "sameorigin" },
	};

	private final Http3Connection connection;

	/**
	 * The dynamic table the peer's encoder builds: entry i has absolute index i + dropped.
	 */
	private final Vector dynamicTable = new Vector();
	private long dropped = 0;
	private long tableSize = 0;
	private long tableCapacity = 0;
	private long maxTableCapacity = 0;

	public QpackCodec(Http3Connection connection) {
		this.connection = connection;
	}

	/**
	 * Our own SETTINGS (local) bound the table the peer may build. The peer's only matter to an
	 * encoder that inserts, which this one does not, so they are just logged.
	 */
	public void applySettings(boolean local, long maxTableCapacity, long blockedStreams) {
		if (local) {
			this.maxTableCapacity = maxTableCapacity;
		} else {
			connection.log(3, "QPACK peer settings: table capacity " + maxTableCapacity + ", blocked streams "
					+ blockedStreams + "; field sections are sent without the dynamic table", "Info");
		}
	}

	// ---------------- prefixed integers and strings (RFC 7541, section 5) ----------------

	private static void writeInt(PacketBuffer3 out, int firstByte, int prefixBits, long value) {
		int max = (1 << prefixBits) - 1;
		if (value < max) {
			out.writeByte(firstByte | (int) value);
			return;
		}
		out.writeByte(firstByte | max);
		value -= max;
		while (value >= 128) {
			out.writeByte((int) (value & 0x7F) | 0x80);
			value >>>= 7;
		}
		out.writeByte((int) value);
	}

	private static void writeString(PacketBuffer3 out, int firstByte, int prefixBits, String text) {
		byte[] plain = ByteUtil.toBytes(text);
		byte[] coded = HuffmanCoder.encode(text);
		if (coded.length < plain.length) {
			writeInt(out, firstByte | (1 << prefixBits), prefixBits, coded.length);
			out.writeBytes(coded);
		} else {
			writeInt(out, firstByte, prefixBits, plain.length);
			out.writeBytes(plain);
		}
	}

	/**
	 * Reads from a byte array; a value that runs past the end throws Incomplete.
	 */
	private static class Reader {
		final byte[] data;
		int pos;

		Reader(byte[] data) {
			this.data = data;
		}

		int peek() {
			if (pos >= data.length) {
				throw new Incomplete();
			}
			return data[pos] & 0xFF;
		}

		long readInt(int prefixBits) {
			int max = (1 << prefixBits) - 1;
			long value = peek() & max;
			pos++;
			if (value < max) {
				return value;
			}
			int shift = 0;
			int b;
			do {
				b = peek();
				pos++;
				value += (long) (b & 0x7F) << shift;
				shift += 7;
				if (shift > 56) {
					throw new ProtocolException(-1, "QPACK integer too large");
				}
			} while ((b & 0x80) != 0);
			return value;
		}

		String readString(int prefixBits) {
			boolean huffman = (peek() & (1 << prefixBits)) != 0;
			long length = readInt(prefixBits);
			if (length > data.length - pos) {
				throw new Incomplete();
			}
			byte[] bytes = ByteUtil.slice(data, pos, (int) length);
			pos += (int) length;
			return huffman ? HuffmanCoder.decode(bytes) : ByteUtil.fromBytes(bytes);
		}
	}

	private static class Incomplete extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	// ---------------- encoding ----------------

	/**
	 * Codes headers (name, value, name, value, ...) as a field section with Required Insert Count
	 * 0: a static entry where one matches, else a literal. The encoder stream gets nothing.
	 */
	public void encodeHeaders(Vector headers, PacketBuffer3 encoderStream, PacketBuffer3 fieldSection) {
		fieldSection.writeByte(0);
		fieldSection.writeByte(0);
		for (int i = 0; i + 1 < headers.size(); i += 2) {
			String name = ((String) headers.get(i)).toLowerCase();
			String value = (String) headers.get(i + 1);
			int nameIndex = -1;
			int fullIndex = -1;
			for (int k = 0; k < STATIC_TABLE.length && fullIndex < 0; k++) {
				if (STATIC_TABLE[k][0].equals(name)) {
					if (nameIndex < 0) {
						nameIndex = k;
					}
					if (STATIC_TABLE[k][1].equals(value)) {
						fullIndex = k;
					}
				}
			}
			if (fullIndex >= 0) {
				writeInt(fieldSection, 0xC0, 6, fullIndex);
			} else if (nameIndex >= 0) {
				writeInt(fieldSection, 0x50, 4, nameIndex);
				writeString(fieldSection, 0x00, 7, value);
			} else {
				writeString(fieldSection, 0x20, 3, name);
				writeString(fieldSection, 0x00, 7, value);
			}
		}
	}

	// ---------------- decoding ----------------

	private long insertCount() {
		return dropped + dynamicTable.size();
	}

	private String[] dynamicEntry(long absoluteIndex) {
		if (absoluteIndex < dropped || absoluteIndex >= insertCount()) {
			throw new ProtocolException(-1, "QPACK_DECOMPRESSION_FAILED: no dynamic entry " + absoluteIndex);
		}
		return (String[]) dynamicTable.get((int) (absoluteIndex - dropped));
	}

	private static String[] staticEntry(long index) {
		if (index >= STATIC_TABLE.length) {
			throw new ProtocolException(-1, "QPACK_DECOMPRESSION_FAILED: no static entry " + index);
		}
		return STATIC_TABLE[(int) index];
	}

	/**
	 * Decodes a field section into headers (name, value, ...). A section that used the dynamic
	 * table is acknowledged on the decoder stream (decoderStream).
	 */
	public void decodeHeaders(byte[] fieldSection, Vector headers, long streamId, VarIntBuffer decoderStream) {
		Reader in = new Reader(fieldSection);
		try {
			long encoded = in.readInt(8);
			long requiredInsertCount = 0;
			if (encoded != 0) {
				long maxEntries = maxTableCapacity / 32;
				long fullRange = 2 * maxEntries;
				if (encoded > fullRange) {
					throw new ProtocolException(-1, "QPACK_DECOMPRESSION_FAILED: bad Required Insert Count");
				}
				long maxValue = insertCount() + maxEntries;
				requiredInsertCount = (maxValue / fullRange) * fullRange + encoded - 1;
				if (requiredInsertCount > maxValue) {
					if (requiredInsertCount <= fullRange) {
						throw new ProtocolException(-1, "QPACK_DECOMPRESSION_FAILED: bad Required Insert Count");
					}
					requiredInsertCount -= fullRange;
				}
			}
			boolean negative = (in.peek() & 0x80) != 0;
			long delta = in.readInt(7);
			long base = negative ? requiredInsertCount - delta - 1 : requiredInsertCount + delta;
			if (requiredInsertCount > insertCount()) {
				throw new ProtocolException(-1, "QPACK_DECOMPRESSION_FAILED: stream " + streamId
						+ " needs dynamic table entries that have not arrived");
			}

			while (in.pos < fieldSection.length) {
				int b = in.peek();
				String[] entry;
				if ((b & 0x80) != 0) {
					boolean isStatic = (b & 0x40) != 0;
					long index = in.readInt(6);
					entry = isStatic ? staticEntry(index) : dynamicEntry(base - 1 - index);
					headers.add(entry[0]);
					headers.add(entry[1]);
				} else if ((b & 0xF0) == 0x10) {
					entry = dynamicEntry(base + in.readInt(4));
					headers.add(entry[0]);
					headers.add(entry[1]);
				} else if ((b & 0xC0) == 0x40) {
					boolean isStatic = (b & 0x10) != 0;
					long index = in.readInt(4);
					entry = isStatic ? staticEntry(index) : dynamicEntry(base - 1 - index);
					headers.add(entry[0]);
					headers.add(in.readString(7));
				} else if ((b & 0xE0) == 0x20) {
					headers.add(in.readString(3));
					headers.add(in.readString(7));
				} else {
					entry = dynamicEntry(base + in.readInt(3));
					headers.add(entry[0]);
					headers.add(in.readString(7));
				}
			}
		} catch (Incomplete e) {
			throw new ProtocolException(-1, "QPACK_DECOMPRESSION_FAILED: truncated field section");
		}
		if (in.data.length > 0 && (fieldSection[0] & 0xFF) != 0) {
			PacketBuffer3 ack = new PacketBuffer3();
			writeInt(ack, 0x80, 7, streamId);
			decoderStream.writeBytes(ack.toArray());
		}
	}

	private void insert(String name, String value) {
		long size = name.length() + value.length() + 32;
		if (size > tableCapacity) {
			throw new ProtocolException(-1, "QPACK_ENCODER_STREAM_ERROR: entry larger than the table");
		}
		evictTo(tableCapacity - size);
		dynamicTable.add(new String[] { name, value });
		tableSize += size;
	}

	private void evictTo(long limit) {
		while (tableSize > limit && !dynamicTable.isEmpty()) {
			String[] oldest = (String[]) dynamicTable.remove(0);
			tableSize -= oldest[0].length() + oldest[1].length() + 32;
			dropped++;
		}
	}

	/**
	 * Applies the complete instructions of the peer's encoder stream, keeps an unfinished one for
	 * the next call, and answers with an Insert Count Increment on the decoder stream.
	 */
	public void handleEncoderStream(VarIntBuffer buffer, VarIntBuffer decoderStream) {
		Reader in = new Reader(buffer.getBytes(buffer.getPosition(), buffer.remaining()));
		int done = 0;
		long inserted = 0;
		try {
			while (in.pos < in.data.length) {
				int b = in.peek();
				if ((b & 0x80) != 0) {
					boolean isStatic = (b & 0x40) != 0;
					long index = in.readInt(6);
					String name = (isStatic ? staticEntry(index) : dynamicEntry(insertCount() - 1 - index))[0];
					insert(name, in.readString(7));
					inserted++;
				} else if ((b & 0x40) != 0) {
					String name = in.readString(5);
					insert(name, in.readString(7));
					inserted++;
				} else if ((b & 0x20) != 0) {
					long capacity = in.readInt(5);
					if (capacity > maxTableCapacity) {
						throw new ProtocolException(-1, "QPACK_ENCODER_STREAM_ERROR: table capacity " + capacity
								+ " over " + maxTableCapacity);
					}
					tableCapacity = capacity;
					evictTo(capacity);
				} else {
					String[] entry = dynamicEntry(insertCount() - 1 - in.readInt(5));
					insert(entry[0], entry[1]);
					inserted++;
				}
				done = in.pos;
			}
		} catch (Incomplete e) {
			// The rest of the instruction comes with the next data.
		}
		buffer.seek(buffer.getPosition() + done);
		buffer.discardRead();
		if (inserted > 0) {
			PacketBuffer3 increment = new PacketBuffer3();
			writeInt(increment, 0x00, 6, inserted);
			decoderStream.writeBytes(increment.toArray());
		}
	}

	/**
	 * Reads the peer's decoder stream. Our field sections never use the dynamic table, so a
	 * Section Acknowledgment or an Insert Count Increment is an error; Stream Cancellations are
	 * taken as they come.
	 */
	public void handleDecoderStream(VarIntBuffer buffer) {
		Reader in = new Reader(buffer.getBytes(buffer.getPosition(), buffer.remaining()));
		int done = 0;
		try {
			while (in.pos < in.data.length) {
				int b = in.peek();
				if ((b & 0xC0) == 0x40) {
					in.readInt(6);
				} else {
					throw new ProtocolException(-1, "QPACK_DECODER_STREAM_ERROR: unexpected "
							+ ((b & 0x80) != 0 ? "Section Acknowledgment" : "Insert Count Increment"));
				}
				done = in.pos;
			}
		} catch (Incomplete e) {
			// The rest of the instruction comes with the next data.
		}
		buffer.seek(buffer.getPosition() + done);
		buffer.discardRead();
	}
}
