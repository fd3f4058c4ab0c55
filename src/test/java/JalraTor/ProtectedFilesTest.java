package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProtectedFilesTest {

	@TempDir
	Path folder;

	@Test
	void aPathThatIsResolvedElsewhereIsCheckedWhereItIsRead() throws Exception {
		Files.write(folder.resolve("a.txt"), "plain".getBytes("UTF-8"));
		RequestContext request = new RequestContext(null, null, null);
		request.runtime.rootPath = folder.toString();
		assertEquals("plain", new String(ProtectedFiles.readBytes(new ExecutionContext2(request), "a.txt", ProtectedFiles.LEVEL_PLAIN), "UTF-8"));

		String home = System.getProperty("user.home");
		System.setProperty("user.home", folder.toString());
		try {
			assertEquals("plain", new String(ProtectedFiles.readBytes(FileUtilSecret.DEFAULT, "~" + File.separator + "a.txt", ProtectedFiles.LEVEL_PLAIN), "UTF-8"));
		} finally {
			System.setProperty("user.home", home);
		}
	}
}
