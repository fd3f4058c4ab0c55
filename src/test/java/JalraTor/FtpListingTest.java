package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class FtpListingTest {

	private static final FileInfoSource DEFAULTS = new FileInfoSource() {
		public String getFileMode() { return "-rw-r--r--"; }
		public String getDirMode() { return "drwxr-xr-x"; }
		public String getOwner() { return "ftp"; }
		public String getOwnerGroup() { return "users"; }
	};

	@Test
	void pathsAndPermissions() {
		assertEquals("/pub/b", FtpListing.normalizePath("/pub/a", "../b"));
		assertEquals("/pub/a/c/", FtpListing.normalizePath("/pub/a/", "./c/"));
		assertEquals("/pub/a/x", FtpListing.normalizePath("/pub/a", "x"));
		assertEquals("/abs", FtpListing.normalizePath("/pub", "/abs"));
		assertEquals("rw-r--r--", FtpListing.permissionString(644));
		assertNull(FtpListing.permissionString(689));
		assertNull(FtpListing.parseTimestamp("2024010112000"));
	}

	@Test
	void longListingFiltersAndTakesFacts() throws Exception {
		Vector<String> entries = new Vector<>(Arrays.asList(
				"a.txt", "12", "20240101120000", "true", "644", "",
				"b.log", "7", "20240101120000", "true", "600", "",
				"link.txt", "3", "20240101120000", "true", "777", "UNIX.owner=root;linkname=a.txt;",
				"bad.txt", "1", "20240101120000", "true", "9", ""));
		List<String> logged = new ArrayList<>();
		String listing = FtpListing.formatListing("LIST", "/pub/*.txt", "\n", DEFAULTS, entries, 30, (code, message) -> logged.add(code + " " + message));
		String[] lines = listing.split("\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0].startsWith("-rw-r--r-- 1 ftp users"), lines[0]);
		assertTrue(lines[0].endsWith(" a.txt"), lines[0]);
		assertTrue(lines[1].startsWith("lrwxrwxrwx"), lines[1]);
		assertTrue(lines[1].endsWith(" link.txt -> a.txt"), lines[1]);
		assertEquals(1, logged.size());
		assertTrue(logged.get(0).startsWith("202 The DirEntry \"bad.txt\""), logged.get(0));
	}
}
