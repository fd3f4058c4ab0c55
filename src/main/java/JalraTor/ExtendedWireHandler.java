/*
 * Declares the extra callbacks a wire handler implements on top of ParameterSink2. Each event
 * arrives as plain fields: file name, location and format, row counts and versions, option flags,
 * status text, or a progress row range with its data table.
 */
package JalraTor;

/**
 * Adds directory, list entry, option, status and progress callbacks to ParameterSink2.
 */
public interface ExtendedWireHandler extends ParameterSink2 {
  void onDirectory(String fileName, String location, String format, long size);

  /**
   * The two version numbers and the two flag strings are handed through as received.
   */
  void onListEntry(String fileName, String location, String format, long rows, String owner, long schemaVersion, long fileVersion, String flag1, String flag2);

  void onOption(int optionFlag, int num, boolean[] flags);

  void onStatus(String catalog, String columnName, String displayName, String description);

  void onProgress(int typeId, String segmentOfData, long startRowNumber, long endRowNumber, String dataTempTableName);
}
