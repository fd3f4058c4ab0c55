package JalraTor;

public class PlatformKeyedHashEngine implements KeyedHashEngine
  {
  private KeyedHashAlgorithm util;
  private byte out[] = new byte[0];
  private String providerName = null;
  
  public void setProviderName(String providerName)
    {
    this.providerName = providerName;
    }
  
  
  @Override
  public void init(String alg, byte[] binary) throws CryptoException
    {
    // init must run before update or reset, because util is null until then.
    this.util = new KeyedHashAlgorithm(alg, providerName);
    this.util.setContent(binary);
    this.util.initialize();        
    }
  
  
  @Override
  public void update(byte[] buffer, int offset, int len, boolean encrypt) throws CryptoException
    {
    if (encrypt)
      {
      this.util.transformFinalBlock(buffer, offset, len);
      // Only the encrypt path refreshes out, so getMac returns the last encrypted output and
      // decrypting leaves it untouched.
      this.out = this.util.getOutput();
      }
    else
      {
      this.util.transformBlock(buffer, offset, len, null, 0);
      }
    }
  
  
  @Override
  public void reset() throws CryptoException
    {
    this.util.reset();
    // After a reset, getMac returns an empty array until the next encrypt.
    this.out = new byte[0];
    }
  
  
  @Override
  public byte[] getMac()
    {
    return(this.out);
    }
  
  }
