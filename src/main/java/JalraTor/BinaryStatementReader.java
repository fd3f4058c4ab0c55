/*
 * Reads a binary file of nested statements into a tree that is stored in `context.root`.
 * `loadFile` opens the file, checks its signature, resets the context and marks it loaded, then
 * calls `readStatement`. `readStatement` reads each record in turn: a name and owner, select text,
 * a list of column entries, and a child count followed by that many child records, depth-first.
 * Every name passes through `resolveName`, which adds each new prefix/owner pair to the shared
 * `sources` vector that is handed to every node. All integers go through one reused 4-byte buffer.
 */
package JalraTor;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

class BinaryStatementReader {
    static final int INT_SIZE = 4;

    /**
     * Holds the prefix/owner pairs gathered from every name read; the same vector goes to every
     * `StatementNode` this instance builds and stays filled across `loadFile` calls.
     */
    private Vector sources = new Vector();
    /**
     * Scratch buffer that `readInt` reuses for each 4-byte integer.
     */
    private byte[] intBuffer = new byte[INT_SIZE];

    /**
     * Any failure, whether I/O, bad data or a bad signature, is rethrown wrapped in an
     * `ExceptionText`.
     */
    public void loadFile(ReaderContext context, String path) throws ExceptionText {
        InputStream input = null;

        try {
            input = new FileInputStream(new File(path));
            checkSignature(input);
            // The signature is checked before the reset, so a file with a bad signature leaves the
            // context untouched; a failure after this point leaves it reset and marked loaded,
            // with no new root.
            context.reset();
            context.setLoaded(true);
            context.root = readStatement(input, context, null);
        } catch (Exception error) {
            throw new ExceptionText(error);
        } finally {
            // Errors from `close` are ignored so they cannot replace the load result or an earlier
            // exception.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    // The file starts with the two signature bytes 7, 2.
    private void checkSignature(InputStream input) throws IOException {
        byte[] signature = new byte[2];
        boolean valid = input.read(signature, 0, signature.length) == signature.length;

        if (valid) {
            valid = signature[0] == 7 && signature[1] == 2;
        }

        if (!valid) {
            throw new ExceptionText(204, "Invalid signature found in file");
        }
    }

    private StatementNode readStatement(InputStream input, ReaderContext context, StatementNode parent) throws IOException {
        // Java evaluates arguments left to right, so the first string read is the qualified name
        // and the second is its owner.
        QualifiedName name = resolveName(context, readString(input), readString(input));
        String select = readString(input);
        Vector values = readList(input, context);

        StatementNode node = new StatementNode(parent, name, values, sources, 0, 0, context, -1);
        node.queryText.append(select);

        // Children follow their parent's fields directly; each child is read whole, with its own
        // children, before it is attached.
        int childCount = readInt(input);
        for (int i = 0; i < childCount; i++) {
            node.addChild(readStatement(input, context, node));
        }

        return node;
    }

    private Vector readList(InputStream input, ReaderContext context) throws IOException {
        int count = readInt(input);
        // A negative count is rejected here.
        if (count < 0) {
            throw new IOException("Invalid list size in file");
        }
        // The initial capacity is capped by the bytes available, so a huge count in the file does
        // not preallocate a huge vector; the loop still reads `count` entries.
        Vector list = new Vector(Math.min(count, input.available()));

        for (int i = 0; i < count; i++) {
            list.add(readEntry(input, context));
        }

        return list;
    }

    /**
     * An entry is stored as a qualified name, its owner and a value string.
     */
    private ColumnEntry readEntry(InputStream input, ReaderContext context) throws IOException {
        QualifiedName name = resolveName(context, readString(input), readString(input));
        String value = readString(input);
        return new ColumnEntry(name.qualified, name.prefix, name.name, value);
    }

    // Strings are stored as a 4-byte length followed by the encoded bytes.
    private String readString(InputStream input) throws IOException {
        int length = readInt(input);
        if (length == 0) {
            return "";
        }
        // A length greater than the bytes the stream reports as available is rejected before the
        // array is allocated.
        if (length < 0 || length > input.available()) {
            throw new IOException("Invalid string length in file");
        }

        byte[] bytes = new byte[length];
        int size = input.read(bytes, 0, length);
        // Only the `size` bytes actually read are decoded.
        return ByteCodec.toText(bytes, 0, size);
    }

    /**
     * The name is split at the first colon only when that colon is not the first character. For
     * example, `"t:col"` gives prefix `"t"` and name `"col"`, while `":col"` or `"col"` keep the
     * whole string as the name with an empty prefix.
     */
    private QualifiedName resolveName(ReaderContext context, String qualifiedName, String owner) throws IOException {
        String name = qualifiedName;
        String prefix = "";

        int separator = qualifiedName.indexOf(':');
        if (separator > 0) {
            prefix = qualifiedName.substring(0, separator);
            name = qualifiedName.substring(separator + 1);
        }

        registerSource(prefix, owner);
        return context.createQualifiedName(qualifiedName, prefix, name, owner);
    }

    private void registerSource(String key, String name) {
        // A linear scan returns early on a matching pair; otherwise a new pair is appended, which
        // keeps duplicates out.
        for (int i = 0; i < sources.size(); i++) {
            XmlAttribute2 source = (XmlAttribute2) sources.get(i);
            if (key.equals(source.getName()) && name.equals(source.getValue())) {
                return;
            }
        }

        sources.add(new XmlAttribute2(name, key));
    }

    private int readInt(InputStream input) throws IOException {
        int offset = 0;
        // The method loops because `read` may return fewer bytes than asked for; reaching end of
        // stream before four bytes throws `EOFException`.
        while (offset < INT_SIZE) {
            int count = input.read(intBuffer, offset, INT_SIZE - offset);
            if (count < 0) {
                throw new EOFException();
            }
            offset += count;
        }
        return ByteCodec.readInt(intBuffer, 0, INT_SIZE);
    }
}
