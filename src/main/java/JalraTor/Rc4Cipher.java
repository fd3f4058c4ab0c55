/*
 * Generates an RC4 keystream. initKey runs the key schedule over the 256-entry permutation x, and
 * nextBytes draws bytes from it. The two indices are kept in y between calls, so output continues
 * across calls.
 */
package JalraTor;

public class Rc4Cipher extends RandomEngine
{
  private int[] x;
  private int[] y;
  
  public Rc4Cipher()
  {
    this.x = new int[256];
    this.y = new int[2];
    this.y[0] = (this.y[1] = 0);
  }
  
  public void initKey(byte[] key)
  {
    this.y[0] = (this.y[1] = 0);
    // A null or empty key only resets the indices and leaves the permutation unchanged.
    if ((key == null) || (key.length == 0)) {
      return;
    }
    for (int i = 0; i < 256; i++) {
      this.x[i] = i;
    }
    int keyIndex = 0;
    int tmp = 0;
    for (int j = 0; j < 256; j++)
    {
      keyIndex = keyIndex + this.x[j] + key[(j % key.length)] & 0xFF;
      
      tmp = this.x[j];
      this.x[j] = this.x[keyIndex];
      this.x[keyIndex] = tmp;
    }
  }
  
  public int[] getSBox()
  {
    return this.x;
  }
  
  public void processBytes(byte[] data)
  {
    nextBytes(data);
  }
  
  @Override
  public void nextBytes(byte[] data)
  {
    if ((data == null) || (data.length <= 0)) {
      return;
    }
    int i = this.y[0];
    int j = this.y[1];
    int tmp = 0;
    for (int k = 0; k < data.length; k++)
    {
      i = i + 1 & 0xFF;
      j = j + this.x[i] & 0xFF;
      tmp = this.x[i];
      this.x[i] = this.x[j];
      this.x[j] = tmp;
      // Each byte is replaced by keystream rather than combined with its old value, so
      // processBytes also overwrites its input.
      data[k] =
        ((byte)(this.x[((this.x[i] + this.x[j]) & 0xFF)] & 0xFF));
    }
    this.y[0] = i;
    this.y[1] = j;
  }
}
