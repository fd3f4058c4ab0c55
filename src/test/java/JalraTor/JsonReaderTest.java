package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class JsonReaderTest {
    private static JsonReader read(String json) {
        JsonReader reader = new JsonReader();
        reader.setInput(json);
        reader.parse();
        return reader;
    }

    @Test
    void slashPathsCountItemsFromOneAndDollarPathsFromZero() {
        JsonReader reader = read("{\"items\": [{\"id\": 7}, {\"id\": 8, \"name\": \"b\\\"c\"}]}");
        assertTrue(reader.setPath("/json/items/[2]"));
        assertEquals("/json/items/[2]", reader.getPath());
        assertEquals(2, reader.getChildCount());
        assertEquals("name", reader.getChildName(1));
        assertEquals("\"b\\\"c\"", reader.getValue(1));
        assertTrue(reader.setPath("$.items[0]['id']"));
        assertEquals("7", reader.getText());
        assertEquals(JsonReader.TYPE_NUMBER, reader.getNodeType());
        assertFalse(reader.hasPath("/json/items/[3]"));
        assertFalse(reader.setPath("$.items[2]"));
        assertEquals("7", reader.getText());
    }

    @Test
    void stringProcessingOptionUnquotesAndUnescapes() {
        JsonReader reader = new JsonReader();
        reader.setOption("StringProcessingOptions=1");
        reader.setInput("{\"Token\": \"a\\\"b\\u0041\"}");
        reader.parse();
        reader.setPath("/json/Token");
        assertEquals("a\"bA", reader.getText());
    }

    @Test
    void strictModeRefusesWhatLenientModeReads() {
        assertThrows(IllegalArgumentException.class, () -> read("{\"a\": 1} x"));
        assertThrows(IllegalArgumentException.class, () -> read("{\"a\": [1,}"));
        assertThrows(IllegalArgumentException.class, () -> read("{a: 'b'}"));
        JsonReader reader = new JsonReader();
        reader.setStrict(false);
        reader.setInput("{a: 'b'}");
        reader.parse();
        assertTrue(reader.setPath("/json/a"));
        assertEquals(JsonReader.TYPE_STRING, reader.getNodeType());
    }
}
