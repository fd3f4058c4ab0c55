/*
 * Declares callbacks with no body here, so when and in what order they fire is set by the code
 * that calls them. Values arrive as plain strings, ints, a long, boolean arrays and a byte array,
 * and an implementer must supply every method.
 */
package JalraTor;

public abstract interface EdiEventHandler
{
  public abstract void onErrorCode(int code, String message);
  
  public abstract void onSegmentStart(String name, int index, String text);
  
  public abstract void onWarning(int code, String message);
  
  public abstract void onTransactionStart(int index);
  
  public abstract void onSegmentValue(int index, String value);
  
  public abstract void onElement(String name, String value);
  
  public abstract void onEnvelopeEnd(int index, String name, String value);
  
  public abstract void onFlag(String name, boolean[] flags);
  
  public abstract void onInterchangeHeader(String first, String second, String third, String fourth, String fifth, boolean flag);
  
  public abstract void onBinaryPart(byte[] data, String first, String second, String third, boolean[] flags);
  
  public abstract void onMessageStart(String name);
  
  public abstract void onGroupEnd(int index);
  
  public abstract void onSegmentEnd(String name, int index, String text);
  
  public abstract void onCount(int index, long count, int total);
}
