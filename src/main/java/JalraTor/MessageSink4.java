/*
 * Declares five callbacks that receive pairs of strings, three of them with an integer as well;
 * implementations decide how each kind of record is stored or shown.
 */
package JalraTor;

public abstract interface MessageSink4
{
  public abstract void recordEntry(String paramString1, String paramString2, int paramInt);
  
  public abstract void recordCode(int paramInt, String paramString);
  
  public abstract void recordWarning(String paramString1, String paramString2, int paramInt);
  
  public abstract void recordPair(String paramString1, String paramString2);
  
  public abstract void recordMessage(String paramString1, String paramString2);
}
