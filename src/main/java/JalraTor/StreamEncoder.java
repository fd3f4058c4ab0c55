package JalraTor;

public class StreamEncoder implements KeyedHashEngine
  {
  private KeyedHashAlgorithm util;
  private byte out[] = new byte[0];
  private String name = null;
  
  public void setEncoding(String name)
    {
    this.name = name;
    }
  
  
  @Override
  public void writeNamed(String alg, byte[] binary) throws CryptoException
    {
    // writeNamed must run before writeBytes or flush, because util is null until then.
    this.util = new KeyedHashAlgorithm(alg, name);
    this.util.setContent(binary);
    this.util.initialize();        
    }
  
  
  @Override
  public void writeBytes(byte[] buffer, int offset, int len, boolean encrypt) throws CryptoException
    {
    if (encrypt)
      {
      this.util.transformFinalBlock(buffer, offset, len);
      // Only the encrypt path refreshes out, so toBytes returns the last encrypted output and
      // decrypting leaves it untouched.
      this.out = this.util.getOutput();
      }
    else
      {
      this.util.transformBlock(buffer, offset, len, null, 0);
      }
    }
  
  
  @Override
  public void flush() throws CryptoException
    {
    this.util.reset();
    // After a flush, toBytes returns an empty array until the next encrypt.
    this.out = new byte[0];
    }
  
  
  @Override
  public byte[] toBytes()
    {
    return(this.out);
    }
  
  }
