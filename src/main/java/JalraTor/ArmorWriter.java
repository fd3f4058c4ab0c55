package JalraTor;

import java.util.Base64;

/**
 * The ASCII armor of RFC 4880 (section 6.2): the data in Base64 lines of 64 characters between
 * a header and a footer line, with its CRC-24 as a checksum line. Type 1 armors a public key
 * block, 2 a private key block.
 */
class ArmorWriter {
	private static final String CRLF = "\r\n";

	private ArmorWriter() {
	}

	public static void armor(TextBuffer out, byte[] data, int length, int type) {
		String label;
		if (type == 1)
			label = "PGP PUBLIC KEY BLOCK";
		else if (type == 2)
			label = "PGP PRIVATE KEY BLOCK";
		else
			throw new ProtocolException(101, "Unsupported armor type: " + type);
		byte[] body = ByteUtil.copyRange(data, 0, length);
		String encoded = Base64.getEncoder().encodeToString(body);
		out.append("-----BEGIN " + label + "-----" + CRLF + CRLF);
		for (int i = 0; i < encoded.length(); i += 64)
			out.append(encoded.substring(i, Math.min(i + 64, encoded.length())) + CRLF);
		int crc = crc24(body);
		byte[] checksum = { (byte)(crc >> 16), (byte)(crc >> 8), (byte)crc };
		out.append("=" + Base64.getEncoder().encodeToString(checksum) + CRLF);
		out.append("-----END " + label + "-----" + CRLF);
	}

	/**
	 * CRC-24 with the generator 0x864CFB and the initial value 0xB704CE.
	 */
	static int crc24(byte[] data) {
		int crc = 0xB704CE;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 16;
			for (int i = 0; i < 8; i++) {
				crc <<= 1;
				if ((crc & 0x1000000) != 0)
					crc ^= 0x864CFB;
			}
		}
		return crc & 0xFFFFFF;
	}
}
