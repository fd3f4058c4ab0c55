/*
 * Declares eleven output callbacks that take results piece by piece: single strings or byte
 * arrays, strings tagged with an integer, string rows, an index description with a flag, and a
 * column definition with a boolean array. Implementations choose the destination and format, and
 * the interface fixes no order of calls.
 */
package JalraTor;

public abstract interface ResultWriter4
{
  public abstract void writeString(int paramInt, String paramString);
  
  public abstract void writeTypedValue(String paramString1, int paramInt, String paramString2);
  
  public abstract void writeLabel(int paramInt, String paramString);
  
  public abstract void writeHeader(int paramInt, String paramString);
  
  public abstract void writeTriple(int paramInt, String paramString1, String paramString2);
  
  public abstract void writeRow(String[] paramArrayOfString);
  
  public abstract void writeIndex(String paramString1, String paramString2, String paramString3, String[] paramArrayOfString, boolean paramBoolean);
  
  public abstract void writeColumnDefinition(byte[] paramArrayOfByte, String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, boolean[] paramArrayOfBoolean);
  
  public abstract void writeText(String paramString);
  
  public abstract void writeBytes(byte[] paramArrayOfByte);
  
  public abstract void writeBlob(byte[] paramArrayOfByte);
}
