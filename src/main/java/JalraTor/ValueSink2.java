/*
 * Accepts values keyed by line number or name, as text or named byte arrays.
 */
package JalraTor;

public interface ValueSink2 {
    void write(int line, String value);

    void write(int line, String description, String value);

    void write(String name, String title, String description, String value);

    void write(String name, String title, String description, byte [] value);
}
