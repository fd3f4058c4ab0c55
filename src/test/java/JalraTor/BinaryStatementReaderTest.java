package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BinaryStatementReaderTest {

    @TempDir
    Path dir;

    private static void string(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    private static void node(DataOutputStream out, String name, String select, String column, int children) throws IOException {
        string(out, name);
        string(out, "urn:owner");
        string(out, select);
        out.writeInt(1);
        string(out, column);
        string(out, "urn:owner");
        string(out, "v");
        out.writeInt(children);
    }

    @Test
    void readsTheTreeAndSharesOneNamePerQualifiedNameAndOwner() throws Exception {
        Path file = dir.resolve("tree.bin");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file.toFile()))) {
            out.write(new byte[] { 7, 2 });
            node(out, "q:root", "SELECT 1", "q:col", 1);
            node(out, "q:child", "SELECT 2", "q:col", 0);
        }
        ReaderContext context = new ReaderContext();
        new BinaryStatementReader().loadFile(context, file.toString());

        assertEquals("root", context.root.name.name);
        assertEquals("q", context.root.name.prefix);
        assertEquals("SELECT 1", context.root.queryText.toString());
        StatementNode child = context.root.children.get(0);
        assertSame(context.root, child.parent);
        assertEquals("SELECT 2", child.queryText.toString());
        ColumnEntry rootColumn = (ColumnEntry) context.root.values.get(0);
        assertEquals("col", rootColumn.localName);
        assertSame(context.createQualifiedName("q:col", "q", "col", "urn:owner"),
                context.createQualifiedName("q:col", "q", "col", "urn:owner"));
    }

    @Test
    void aBadSignatureLeavesTheContextAsItWas() throws Exception {
        Path file = dir.resolve("bad.bin");
        Files.write(file, new byte[] { 7, 3, 0, 0 });
        ReaderContext context = new ReaderContext();
        StatementNode before = new StatementNode(null, new QualifiedName("x"), null, null, 0, 0, context, -1);
        context.root = before;
        assertThrows(ExceptionText.class, () -> new BinaryStatementReader().loadFile(context, file.toString()));
        assertSame(before, context.root);
    }
}
