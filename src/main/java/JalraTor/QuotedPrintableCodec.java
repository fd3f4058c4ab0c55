/*
 * Decodes quoted-printable bytes across calls. Each call prepends the bytes held back last time,
 * turns =XX escapes into bytes, drops "=" CRLF breaks and copies other bytes through. Input ending
 * mid-escape stays in pending, so calls must follow stream order.
 */
package JalraTor;

public class QuotedPrintableCodec {
	byte[] pending = new byte[0];

	public byte[] decode(byte[] b, int offset, int len) throws DriverException2 {
		byte[] temp = new byte[1];
		byte[] bb = new byte[pending.length + len];

		System.arraycopy(pending, 0, bb, 0, pending.length);
		System.arraycopy(b, offset, bb, pending.length, len);

		ByteArrayBuffer out = new ByteArrayBuffer();
		int inoffset = 0;
		byte[] hex = new byte[2];
		byte b1;
		byte b2;
		byte b3;

		while (inoffset < bb.length) {
			// read ahead from the last complete position; an incomplete escape is kept as pending
			int pos = inoffset;
			b1 = bb[pos++];

			if (b1 == '=') {
				// Breaking out leaves this escape at inoffset, so it is saved in pending for the
				// next call.
				if (pos >= bb.length) break;

				b2 = bb[pos++];

				if (b2 == '=') {
					// Stops unless CR, LF and the byte after them are all present, which leaves
					// the escape pending.
					if (pos + 2 >= bb.length) break;
					if (bb[pos++] != '\r' || bb[pos++] != '\n') {
						throw new DriverException2(1, "Protocol error.");
					}

					b2 = bb[pos++];
				}
				hex[0] = b2;

				if (pos >= bb.length) break;
				hex[1] = bb[pos++];

				if (hex[0] == '\r' && hex[1] == '\n') {
					// Jump to next
					inoffset = pos;
					continue;
				}

				if (   ((hex[0] < '0' || hex[0] > '9') && (hex[0] < 'A' || hex[0] > 'F') && (hex[0] < 'a' || hex[0] > 'f'))
						|| ((hex[1] < '0' || hex[1] > '9') && (hex[1] < 'A' || hex[1] > 'F') && (hex[1] < 'a' || hex[1] > 'f'))) {
					throw new DriverException2(1, "Protocol error.");
				}

				// Example "=3D": '3' (0x33) minus 0x30 gives 3, shifted to 0x30; 'D' (0x44) minus
				// 0x37 gives 13; combined, 0x3D. Lowercase letters subtract 0x57.
				b2 = (byte) ((hex[0] - (hex[0] > 0x60 ? 0x57 : (hex[0] > 0x40 ? 0x37 : 0x30))) << 4);
				b2 &= 0xf0;

				b3 = ((byte) (hex[1] - (hex[1] > 0x60 ? 0x57 : (hex[1] > 0x40 ? 0x37 : 0x30))));
				b3 &= 0x0f;

				b1 = (byte) (b2 | b3);

				b1 &= 0xff;

				temp[0] = b1;
				out.appendRange(temp, 0, 1);
			} else {
				out.append(b1);
			}
			inoffset = pos;
		}

		pending = StringUtils3.copyOfRange(bb, inoffset, bb.length - inoffset);
		return out.toByteArray();
	}

}
