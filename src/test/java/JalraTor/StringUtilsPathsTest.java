package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StringUtilsPathsTest {
    @Test
    void schemesAreReadAndDriveLettersAreNotSchemes() {
        assertEquals("file", StringUtils.getScheme("file:///tmp/x.db"));
        assertEquals("", StringUtils.getScheme("C:\\data\\x.db"));
        assertTrue(StringUtils.isRemote("https://host/x"));
        assertFalse(StringUtils.isRemote("file:/tmp/x"));
        assertEquals("/tmp/x.db", StringUtils.getPathPart("file:///tmp/x.db"));
        assertEquals("", StringUtils.getPathPart("jdbc:jdbcodbc:DSN=x"));
        assertTrue(StringUtils.isAbsolutePath("C:/data"));
        assertFalse(StringUtils.isAbsolutePath("data/x"));
    }

    @Test
    void folderPathsGetTheDefaultName(@TempDir Path dir) throws Exception {
        assertEquals(new File(dir.toFile(), "cache.db").getPath(), StringUtils.withDefaultName(dir.toString(), "cache.db"));
        Path file = Files.createFile(dir.resolve("my.db"));
        assertEquals(file.toString(), StringUtils.withDefaultName(file.toString(), "cache.db"));
    }

    @Test
    void locationsResolveToTheirFolder(@TempDir Path dir) throws Exception {
        Path file = Files.createFile(dir.resolve("schema.rsd"));
        assertEquals(dir.toString(), StringUtils.resolveFolder("file://" + dir, false));
        assertEquals(dir.toString(), StringUtils.resolveFolder(file.toString(), false));
        assertEquals("https://host/x", StringUtils.resolveFolder("https://host/x", false));
        Path missing = dir.resolve("new/sub");
        assertEquals(missing.toString(), StringUtils.resolveFolder(missing.toString(), true));
        assertTrue(Files.isDirectory(missing));
    }

    @Test
    void namesAndSizesAreNormalized() {
        assertEquals("my_driver.v2", StringUtils.sanitize("my driver.v2", true));
        assertEquals("a_b_c", StringUtils.sanitize("a.b:c", false));
        assertEquals(20L * 1024 * 1024, StringUtils.parseSize("20MB"));
        assertEquals(4096L, StringUtils.parseSize("4096"));
        assertEquals(System.getProperty("user.home") + "/logs", StringUtils.expandLocation("~/logs"));
    }

    @Test
    void commandLineOptionsAreMatchedWithOrWithoutDashes() throws Exception {
        CommandParameter file = new CommandParameter("file", "f", 1, "The file.");
        CommandParameter verbose = new CommandParameter("verbose", "v", 0, "More output.");
        CommandOptions options = new CommandOptions(file, verbose);
        ContentTypeRegistry result = new CommandLineParser().parse(options, new String[] { "--file", "\"a b.txt\"", "-v" });
        assertEquals("a b.txt", result.firstValue("file"));
        assertTrue(result.contains("-v"));
    }
}
