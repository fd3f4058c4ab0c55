package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class BatchNodeTest {
    @Test
    void elementsNestByPathAndColumnsAreTypedByShape() {
        BatchNode root = new BatchNode(true);
        BatchNode row = root.startChild("/r/row", "row");
        assertSame(root, row.getParent());
        row.addElement("/r/row/a", "a");
        row.setText("/r/row/a", "1");
        row.addElement("/r/row/m", "m");
        row.addAttribute("id", "7");
        row.setText("/r/row/m", "x");
        row.addElement("/r/row/m", "m");
        row.setText("/r/row/m", "y");
        row.addElement("/r/row/c", "c");
        row.addElement("/r/row/c/d", "d");
        row.setText("/r/row/c/d", "2");
        row.setText("/r/row/c", "");

        Hashtable<String, Integer> schema = row.getSchema();
        assertEquals(BatchNode.VALUE, (int) schema.get("/r/row/a"));
        assertEquals(BatchNode.REPEATED, (int) schema.get("/r/row/m"));
        assertEquals(BatchNode.COMPLEX, (int) schema.get("/r/row/c"));
        assertEquals(BatchNode.VALUE, (int) schema.get("/r/row/c/d"));
        assertEquals(4, row.getNodeCount());
        assertEquals("2", row.getNode(3).getChildren().get(0).getText());
        assertEquals("7", row.getNode(1).getAttributeValues().get(0));

        root.clear();
        assertFalse(root.hasChildren());
    }

    @Test
    void severalTextsOfOneElementJoinByTheLineMode() {
        ValueNode lines = new ValueNode("/r/a", "a", true);
        lines.addValue("x");
        lines.addValue("y");
        assertEquals("x\r\ny", lines.getText());
        ValueNode flat = new ValueNode("/r/a", "a", false);
        flat.addValue("x");
        flat.addValue("y");
        assertEquals("x y", flat.getText());
    }
}
