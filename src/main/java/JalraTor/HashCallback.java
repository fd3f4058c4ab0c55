/*
 * Callback interface with five methods that receive flags, a mode, entries, file names and data
 * blocks from the code driving it.
 */
package JalraTor;

public interface HashCallback {
  public void setFlags(int attrib, boolean[] isDate);

  public void setMode(int mode);

  public void addEntry(String searchable, int type, int length,
      String description, boolean[] isEdf);

  public void addNames(String[] filenames, boolean[] doOverwrite);

  public void addBlock(byte[] zipBuf, String zipName, long zipLength,
      int comp);
}
