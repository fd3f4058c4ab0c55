package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UserDefinedViewsTest {
    @TempDir
    Path folder;

    @Test
    void viewsWrittenAreReadBackInOrder() throws IOException {
        String path = this.folder.resolve("views/UserDefinedViews.json").toString();
        UserDefinedViewWriter writer = new UserDefinedViewWriter(path, null);
        writer.open();
        writer.writeEntry("Open", "SELECT * FROM [Orders] WHERE Status = 'open' AND Note = \"a\\b\"");
        writer.writeEntry("NoSql", null);
        writer.close();

        UserDefinedViewReader reader = new UserDefinedViewReader(path, null);
        reader.load();
        assertTrue(reader.advance());
        assertEquals("Open", reader.getName());
        assertEquals("SELECT * FROM [Orders] WHERE Status = 'open' AND Note = \"a\\b\"", reader.getQuery());
        assertTrue(reader.advance());
        assertEquals("NoSql", reader.getName());
        assertNull(reader.getQuery());
        assertFalse(reader.advance());
    }

    @Test
    void missingFileHasNoViewsAndAnArrayIsRefused() throws IOException {
        UserDefinedViewReader missing = new UserDefinedViewReader(new File(this.folder.toFile(), "none.json").getPath(), null);
        missing.load();
        assertFalse(missing.advance());

        Path array = this.folder.resolve("array.json");
        Files.write(array, "[{\"query\": \"SELECT 1\"}]".getBytes(StandardCharsets.UTF_8));
        assertThrows(IOException.class, () -> new UserDefinedViewReader(array.toString(), null).load());
    }
}
