/*
 * Feeds each update into both an MD5 and a SHA-1 digest. On finish it places the 16-byte MD5 value
 * before the 20-byte SHA-1 value.
 */
package JalraTor;

/**
 *  Combines an MD5 and a SHA-1 digest into one result.
 */

public class CombinedDigest extends ByteTransform
{
private ByteTransform md5Digest;
private ByteTransform sha1Digest; 
    
public CombinedDigest() throws CryptoException
  {
  // size is in bits: 36 bytes times eight is 288, and finishBytes divides it back to 36.
  size=288; // 16 + 20 bytes
  reset();
  }

  
protected void update(byte[] buf,int off,int len) throws CryptoException
  {
  if (buf==null)
    throw new NullParameterException("data");

  md5Digest.transformInto(buf,off,len,buf,off);
  sha1Digest.transformInto(buf,off,len,buf,off);
  }
 
  
protected byte[] finishBytes() throws CryptoException
  {
  byte[] value=new byte[0];
  // An empty final block goes through each digest before its value is read.
  md5Digest.transform(value,0,value.length);
  sha1Digest.transform(value,0,value.length);
  value=CryptoUtils.getDigest(md5Digest);
  byte[] sha1Bytes=CryptoUtils.getDigest(sha1Digest);
  output=new byte[size/8];
  System.arraycopy(value,0,output,0,value.length);
  System.arraycopy(sha1Bytes,0,output,value.length,sha1Bytes.length);
  return output;
  }
 

public void reset() throws CryptoException 
  {
  // Replacing both digests with new instances discards any data fed earlier.
  md5Digest=new Md5Digest2();
  sha1Digest=new Sha1Digest2();
  }


}
