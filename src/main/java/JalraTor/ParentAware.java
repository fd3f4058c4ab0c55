/*
 * Extends ByteArrayWriter with a way to attach a parent writer.
 */
package JalraTor;

interface ParentAware extends ByteArrayWriter {
    void setParent(ByteArrayWriter parent);
}
