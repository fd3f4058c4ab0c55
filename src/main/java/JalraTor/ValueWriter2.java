/*
 * Declares writer callbacks that each take a name and record bytes, a string, flags or a bare
 * entry.
 */
package JalraTor;

public interface ValueWriter2 {

  public void writeBytes(String name, String key, String qualifier, byte[] data);

  public void writeString(String name, String key, String qualifier, String data);

  public void writeFlags(String name, String[] tableNames, String key, boolean[] qualifiers);

  public void writeEntry(String name, String qualifier);
}
