/*
 * A TarEntry subtype that adds no members; each of its constructors passes its arguments unchanged
 * to the matching superclass constructor.
 */
package JalraTor;

import java.io.InputStream;

public class MimeData extends TarEntry {
    public MimeData() {
    }

    public MimeData(String name) {
        super(name);
    }

    public MimeData(String name, String encoding) {
        super(name, encoding);
    }

    public MimeData(String name, InputStream data) {
        super(name, data);
    }
}
