/*
 * Appends each of the first getBytesLength() bytes to the output buffer as hex, each preceded by a
 * comma and space.
 */
package JalraTor;

class ByteListPrinter extends AbstractEncryptedPacket {

	@Override
	public String toString() {
		super.toString();

		final byte[] raw 		= getBytes();
		for (int i=0; i<getBytesLength(); i++) {
			output.append(", ");
			output.append(PgpUtil.toHex(raw[i]));
		}

		return output.getText();
	}

	public ByteListPrinter() {
		initWithFlag(22, 4, false);
		depth = 3;
	}
}
