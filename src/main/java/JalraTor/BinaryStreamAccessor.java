/*
 * Declares an abstract pair of operations: write bytes at a position, and read bytes into a
 * buffer.
 */
package JalraTor;

abstract class BinaryStreamAccessor
{
   public abstract void writeBytes(long pos, byte[] bytes, int offset, int length);
   public abstract long readBytes(byte[] destBuff, int offset, int length);
}
