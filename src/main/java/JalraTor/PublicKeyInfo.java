package JalraTor;

import java.io.ByteArrayOutputStream;

/**
 * A SubjectPublicKeyInfo: the algorithm's object identifier, without parameters, and the key
 * bytes, encoded in DER.
 */
class PublicKeyInfo
{
	public String algorithm;
	public byte[] keyData;

	public byte[] encode()
	{
		byte[] oid = encodeOid(algorithm);
		byte[] algorithmId = element(0x30, element(0x06, oid));
		byte[] bits = new byte[keyData.length + 1];
		System.arraycopy(keyData, 0, bits, 1, keyData.length);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(algorithmId, 0, algorithmId.length);
		byte[] bitString = element(0x03, bits);
		body.write(bitString, 0, bitString.length);
		return element(0x30, body.toByteArray());
	}

	private static byte[] encodeOid(String oid)
	{
		String[] arcs = oid.split("\\.");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeArc(out, Long.parseLong(arcs[0]) * 40 + Long.parseLong(arcs[1]));
		for (int i = 2; i < arcs.length; i++)
			writeArc(out, Long.parseLong(arcs[i]));
		return out.toByteArray();
	}

	private static void writeArc(ByteArrayOutputStream out, long arc)
	{
		int groups = 1;
		while ((arc >>> (7 * groups)) != 0)
			groups++;
		for (int g = groups - 1; g >= 0; g--)
			out.write((int)((arc >>> (7 * g)) & 0x7F) | (g > 0 ? 0x80 : 0));
	}

	private static byte[] element(int tag, byte[] content)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int length = content.length;
		if (length < 0x80) {
			out.write(length);
		}
		else {
			int count = length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
			out.write(0x80 | count);
			for (int i = count - 1; i >= 0; i--)
				out.write(length >>> (8 * i));
		}
		out.write(content, 0, content.length);
		return out.toByteArray();
	}
}
