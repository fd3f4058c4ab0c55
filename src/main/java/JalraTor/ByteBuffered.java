/*
 * Adds get and set access to a byte array on top of BlockCipher3.
 */
package JalraTor;

public interface ByteBuffered extends BlockCipher3
{

    byte[] getBytes();

    void setBytes(byte[] buf);

}
