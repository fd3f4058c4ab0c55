package JalraTor;

import java.nio.charset.StandardCharsets;

/**
 * The body of an OpenPGP User ID packet: the user's name and address as UTF-8 bytes.
 */
class UserIdData {
	private byte[] data = new byte[0];

	public void setData(byte[] data, int length) {
		this.data = ByteUtil.copyRange(data, 0, length);
	}

	public byte[] getData() {
		return data;
	}

	public int getLength() {
		return data.length;
	}

	public String getName() {
		return new String(data, StandardCharsets.UTF_8);
	}
}
