/*
 * Writes flags and byte runs of a given length, with an explicit flush.
 */
package JalraTor;

interface ProtocolWriter3
{
    void writeFlag(boolean data) throws DriverException2;
    void flush() throws DriverException2;
    void writeBytes(byte[] bytes, int dataLength) throws DriverException2;
}
