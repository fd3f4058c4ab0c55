package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ConnectorRegistryTest {
    @Test
    void productNamesFindTheirPropertyTables() {
        String[] jdbc = ConnectorRegistry.create("JDBC").getProperties();
        assertEquals(0, jdbc.length % 19);
        assertEquals("Driver", jdbc[0]);
        assertEquals("DSN", jdbc[19]);
        assertEquals(0, ConnectorRegistry.create("alation").getProperties().length % 19);
        assertNull(ConnectorRegistry.create("nosuchproduct"));
    }
}
