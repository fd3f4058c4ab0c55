package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OftpCodesTest {

	@Test
	void maskPasswordHidesOnlyTheSsidPassword() {
		String ssid = "\u0010\u0000\u0000\u003dX5" + String.format("%-25s", "O0013000000ACME") + "SECRET12"
				+ "99999BNYN999N    USERDATA\r";
		byte[] masked = ControlCodes.maskPassword(ssid.getBytes(StandardCharsets.US_ASCII));
		String text = new String(masked, StandardCharsets.US_ASCII);
		assertEquals(ssid.replace("SECRET12", "********"), text);
		assertEquals("...=X5", new String(ControlCodes.replaceControlChars(masked), StandardCharsets.US_ASCII).substring(0, 6));
	}

	@Test
	void recordSizeIsKeptOnlyForPlainFixedAndVariableFiles() {
		assertEquals(512, FileTypeTable.getRecordSize(2, false, 512));
		assertEquals(512, FileTypeTable.getRecordSize(3, false, 512));
		assertEquals(0, FileTypeTable.getRecordSize(2, true, 512));
		assertEquals(0, FileTypeTable.getRecordSize(0, false, 512));
	}

	@Test
	void tempFileNeverReusesATakenName(@TempDir Path dir) {
		Object lock = new Object();
		String first = FileTypeTable.createTempFile(dir.toString(), "in/file.tmp", lock);
		String second = FileTypeTable.createTempFile(dir.toString(), "in/file.tmp", lock);
		assertEquals(new File(dir.toFile(), "file.tmp").getPath(), first);
		assertNotEquals(first, second);
		assertTrue(new File(second).exists());
	}
}
