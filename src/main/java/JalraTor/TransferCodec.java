/*
 * Declares a resettable decoder fed by setInput and decode, read through getOutput.
 */
package JalraTor;

abstract interface TransferCodec
{
  public abstract void reset();
  
  public abstract int decode(byte[] data, int count, boolean last);
  
  public abstract byte[] getOutput();
  
  public abstract void setInput(byte[] data);
}
