/*
 * Base for sinks that write a byte range given as buffer, offset and length.
 */
package JalraTor;

abstract class RawWriter {
    public abstract void writeBytes(byte[] buffer, int offset, int length) throws RuntimeException;
}
