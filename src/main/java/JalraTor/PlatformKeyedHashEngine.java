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
  public void update(byte[] buffer, int offset, int len, boolean last) throws CryptoException
    {
    if (last)
      {
      this.util.transformFinalBlock(buffer, offset, len);
      // Only the last write refreshes out, so getMac returns the MAC it finished and
      // earlier writes leave it untouched.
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
    // After a reset, getMac returns an empty array until the next last write.
    this.out = new byte[0];
    }
  
  
  @Override
  public byte[] getMac()
    {
    return(this.out);
    }
  
  }
