/*
 * A callback interface with twelve void methods for protocol events. They cover codes, text, flag
 * arrays, string pairs, records, numeric ranges, blobs, messages, counts and byte payloads, all
 * passed as plain positional parameters.
 */
package JalraTor;

public abstract interface ProtocolSink2
{
  public abstract void onCode(int paramInt);
  
  public abstract void onText(int paramInt, String paramString);
  
  public abstract void onFlags(int paramInt1, int paramInt2, boolean[] paramArrayOfBoolean);
  
  public abstract void onPair(String paramString1, String paramString2);
  
  public abstract void onTextPair(int paramInt, String paramString1, String paramString2);
  
  public abstract void onRecord(String paramString1, String paramString2, int paramInt, String paramString3, String paramString4, String paramString5);
  
  public abstract void onRange(int paramInt1, long paramLong1, long paramLong2, int paramInt2);
  
  /**
   * Carries twelve positional values; callers and implementers must agree on their order, since
   * several neighbouring parameters share the type String.
   */
  public abstract void onFullRecord(String paramString1, String paramString2, String paramString3, int paramInt, String paramString4, String paramString5, long paramLong, String paramString6, String paramString7, String paramString8, boolean paramBoolean, String paramString9);
  
  /**
   * Takes the same parameter shape as the block callback that DnsRequestChannel forwards: bytes,
   * three strings and a flag array.
   */
  public abstract void onBlob(byte[] paramArrayOfByte, String paramString1, String paramString2, String paramString3, boolean[] paramArrayOfBoolean);
  
  public abstract void onMessage(String paramString);
  
  public abstract void onCount(int paramInt);
  
  public abstract void onBytes(int paramInt1, long paramLong, int paramInt2, byte[] paramArrayOfByte);
}
