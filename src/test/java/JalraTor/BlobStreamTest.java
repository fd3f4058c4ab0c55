package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import javax.sql.rowset.serial.SerialBlob;

import org.junit.jupiter.api.Test;

class BlobStreamTest {

	@Test
	void readsNoMoreThanTheLimit() throws Exception {
		BlobStream stream = new BlobStream(new SerialBlob(new byte[] { 1, 2, 3, 4, 5 }), 3);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[2];
		int n;
		while ((n = stream.read(buffer, 0, buffer.length)) != -1) {
			out.write(buffer, 0, n);
		}
		assertArrayEquals(new byte[] { 1, 2, 3 }, out.toByteArray());
		assertEquals(-1, stream.read());
		stream.close();
	}
}
