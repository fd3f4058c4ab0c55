package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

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
        assertTrue(reader.setPath("$.ITEMS.[0]['id']"));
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

    @Test
    void writtenPiecesSendEventsWithTheNameStackStillOpenAtEachEnd() {
        List<String> events = new ArrayList<>();
        JsonReader reader = new JsonReader();
        reader.setHandler(new MessageSink2() {
            public void reset() { }
            public void writeDebug(String name) { events.add("<" + name + "@" + reader.getDepth()); }
            public void appendText(String text) {
                events.add(text + ":" + reader.getTokenType() + "#" + reader.getIndexAt(reader.getDepth() - 1));
            }
            public void appendLine(String name) { events.add(">" + name + "@" + reader.tokenAt(reader.getDepth() - 1)); }
            public void setLevelText(int level, String text) { }
            public void writeWarning(String text) { }
            public void writeError(String text) { }
            public void flush() { }
        });
        reader.setOption("FireEventsOnBrackets=True");
        reader.setOption("FireEndElementBeforeStackUpdate=True");
        String json = "{\"a\": [1, {\"b\": \"x]\"}]}";
        reader.write(json.toCharArray(), 0, 10);
        assertTrue(events.isEmpty());
        reader.write(json.toCharArray(), 10, json.length() - 10);
        assertEquals(List.of("<json@1", "<{@2", "<a@3", "<[@4", "1:3#0", ">@[", "<{@5", "<b@6", "\"x]\":2#0",
                ">b@b", ">}@{", ">]@[", ">a@a", ">}@{", ">json@json"), events);
    }
}
