package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DefFunctionTest {
    private static String def(String value, String... args) throws ConnectorException {
        return new DefFunction().format2(new String[] { value }, args);
    }

    @Test
    void defGivesTheFallbackForAMissingValueAndTheSecondArgumentForAPresentOne() throws ConnectorException {
        assertEquals("x", def(null, "x"));
        assertEquals("", def(null));
        assertEquals("v", def("v", "x"));
        assertEquals("y", def("v", "x", "y"));
    }
}
