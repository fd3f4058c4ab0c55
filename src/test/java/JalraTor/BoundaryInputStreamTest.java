package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class BoundaryInputStreamTest {

    private static BoundaryInputStream stream(String text, String delimiter) {
        return new BoundaryInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)),
                delimiter.getBytes(StandardCharsets.US_ASCII));
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    @Test
    void headersThenPartsAreCutAtTheirDelimitersWhichAreConsumed() throws IOException {
        BoundaryInputStream bis = stream("A: 1\r\n\r\npreamble\r\n--b\r\nB: 2\r\n\r\nbody\r\n--b--\r\n", "\r\n\r\n");
        assertEquals("A: 1", text(bis.readToken()));
        assertEquals(8, bis.getPosition());
        bis.setIncludeDelimiter(true);
        bis.setDelimiter("--b".getBytes(StandardCharsets.US_ASCII));
        assertTrue(bis.findDelimiter());
        bis.setIncludeDelimiter(false);
        bis.setDelimiter("\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        assertEquals("\r\nB: 2", text(bis.readToken()));
        long start = bis.getPosition();
        bis.setIncludeDelimiter(true);
        bis.setDelimiter("\r\n--b".getBytes(StandardCharsets.US_ASCII));
        byte[] body = bis.readToken();
        assertEquals("body\r\n--b", text(body));
        assertEquals(start + body.length, bis.getPosition());
        assertEquals('-', bis.read());
    }

    @Test
    void aPartialMatchIsGivenBackAsData() throws IOException {
        BoundaryInputStream bis = stream("aaab", "aab");
        assertEquals("a", text(bis.readToken()));
        assertEquals(-1, bis.read());
    }

    @Test
    void theEndOfInputEndsTheTokenWithoutADelimiter() {
        BoundaryInputStream bis = stream("x-y-", "--");
        assertNull(stream("x-y-", "--").readHeaders());
        assertArrayEquals("x-y-".getBytes(StandardCharsets.US_ASCII), bis.readToken());
        assertFalse(bis.findDelimiter());
        assertEquals(4, bis.getConsumed());
    }
}
