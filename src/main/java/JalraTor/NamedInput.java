/*
 * A TarEntry subclass whose constructors only pass a name, string value or input stream through to
 * TarEntry.
 */
package JalraTor;

import java.io.InputStream;

public class NamedInput extends TarEntry {
    public NamedInput() {
    }

    public NamedInput(String name) {
        super(name);
    }

    public NamedInput(String name, String value) {
        super(name, value);
    }

    public NamedInput(String name, InputStream stream) {
        super(name, stream);
    }
}
