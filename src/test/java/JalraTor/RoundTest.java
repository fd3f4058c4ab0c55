package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class RoundTest {
    @Test
    void roundsOrTruncatesAndKeepsTheInputsDecimalPlaces() throws ConnectorException {
        assertEquals("3.14000", new Round().format3(new String[] { "3.14159", "2" }).replace(',', '.'));
        assertEquals("2.500", new Round().format3(new String[] { "2.567", "1", "1" }).replace(',', '.'));
        assertEquals("4.0", new Round().format3(new String[] { "3.6", "0" }).replace(',', '.'));
        assertThrows(ConnectorException.class, () -> new Round().format3(new String[] { "3.1" }));
    }
}
