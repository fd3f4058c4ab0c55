/*
 * Forwards DsaEngine calls to the DsaSigner2 held in codec; setKey swaps in a fresh codec
 * configured from the key and records that key for getKey.
 */
package JalraTor;

/**
 * Adapts DsaSigner2 to DsaEngine: sign produces a signature and verify checks one.
 */
public class DsaSignerAdapter
  implements DsaEngine
{
  DsaSigner2 codec;
  DsaKey data;

  public DsaSignerAdapter()
  {
    codec = new DsaSigner2();
    data = new DsaKey();
  }

  @Override
  public void setKey(DsaKey data)
    throws CryptoException
  {
    codec = new DsaSigner2();
    codec.setParameters(data);
    this.data = data;
  }

  @Override
  public DsaKey getKey()
  {
    return data;
  }

  public DsaKey generateKey(int keysize)
    throws CryptoException
  {
    codec.setKeySize(keysize);
    // The generated parameters are returned but not stored in data, so getKey still reports the
    // earlier key.
    return codec.getParameters(true, false);
  }

  @Override
  public void reset()
  {
    codec.reset();
  }

  @Override
  public byte[] sign(byte b[], String algorithm, int format)
    throws CryptoException
  {
    codec.setSignatureFormat(format);
    return codec.signWithAlgorithm(b, algorithm);
  }

  @Override
  public boolean verify(byte sig[], byte hash[], String algorithm)
    throws CryptoException
  {
    // codec takes the hash before the signature, the reverse of this method's argument order.
    return codec.verifyWithAlgorithm(hash, algorithm, sig);
  }
}
