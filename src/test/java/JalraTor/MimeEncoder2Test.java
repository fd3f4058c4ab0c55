package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MimeEncoder2Test {

    private static String readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[3];
        int n;
        while ((n = is.read(b)) > 0) {
            out.write(b, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    void aStreamTakenBeforeRewindReadsFromTheSharedPosition() throws IOException {
        MimeEncoder2 buffer = new MimeEncoder2("UTF-8", "");
        assertTrue(buffer.isEmpty());
        buffer.append("hello ".getBytes(StandardCharsets.UTF_8));
        buffer.getWriter().write("w\u00f6rld");
        buffer.finish();
        InputStream is = buffer.getInputStream();
        assertEquals("hello w\u00f6rld", readAll(is));
        buffer.rewind();
        assertEquals("hello w\u00f6rld", readAll(is));
        assertEquals(12, buffer.getLength());
        buffer.truncate();
        assertTrue(buffer.isEmpty());
    }

    @Test
    void aFileBackedBufferAppendsToTheFile(@TempDir Path dir) throws IOException {
        File file = dir.resolve("content.bin").toFile();
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));
        MimeEncoder2 buffer = new MimeEncoder2(file.getPath());
        buffer.getOutputStream().write("def".getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        buffer.copyTo(copy);
        buffer.close();
        assertEquals("abcdef", copy.toString("US-ASCII"));
        assertEquals("abcdef", new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII));
    }
}
